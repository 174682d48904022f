/*
 * Runs a podcast track-list screen. It shows a Playlist in a RecyclerView, controls playback
 * through a bound AudioService, and downloads, streams or deletes tracks through a bound
 * AudioCacheService. The playlist comes from one of two places: it is built directly from four
 * resource arrays, or, when those arrays mark it expandable, it is loaded or expanded by the
 * playlist manager service. That service's broadcasts hand back a new Playlist, which is synced
 * into the audio service and the adapter. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels the cache sync and undoes both steps.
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
 * The adapter is built with this activity passed as its three listener arguments. Row taps, row
 * context menus and ad callbacks therefore all land in the methods below.
 */
public class Podcast_1626919741_9014664e63 extends MivorioActivity implements View.OnClickListener,
        TrackViewHolder.ItemClickListener, TrackViewHolder.ContextMenuListener, PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Passed to AppUtils.getAppTitle when share text falls back to the app title. It starts at -1.
     */
    int colorIndex = -1;
    /**
     * The row layout handed to each PlaylistAdapter2 created in refreshAdapter.
     */
    protected final static int ROW_LAYOUT_RES_ID = R.layout.podcast_list_row_podcast_1626919741_9014664e63;

    /**
     * Set as the location of every playlist this activity builds, both the one built from
     * resources in onCreate and the template used by expandPlaylist.
     */
    private static final String CONTENT_LOCATION = "Podcast_1626919741_9014664e63/podcast_playlist_150";

    /**
     * These three request codes serve two purposes. They are the permission request codes, and
     * they are the pending codes that later choose the RingtoneManager type (1 ringtone, 2
     * notification, 3 alarm).
     */
    private static final int REQUEST_PERMISSION_WRITE_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_WRITE_FOR_ALARM = 3;
    /**
     * Used with startActivityForResult for the write-settings screen. onActivityResult matches on
     * it before resuming the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These two hold the ringtone request across the write-settings screen and the permission
     * dialog. -1 means nothing is pending, and every path that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bundle keys for the refresh-spinner, refresh-item, expandable-playlist and status-text state
     * that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Wraps the play intent in a service PendingIntent. The download-and-play action hands it to
     * the cache service. A distinct requestCode per call matters because PendingIntents that
     * differ only in extras are otherwise treated as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2
     * and the playlist manager's action prefix. The playlist id is added only when a playlist is
     * given, and the title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919741_9014664e63_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }

        // The play intent also carries a PendingIntent that, when sent, starts the playlist
        // manager loading the same JSON playlist file.
        Intent loadIntent = Podcast_1626919741_9014664e63_PlaylistManager.createLoadIntent(context,
                "Podcast_1626919741_9014664e63_playlist.json");
        // IdGenerator.nextId gives each load PendingIntent its own request code, so an earlier one
        // with the same intent is not reused.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds the share sentence for one item. Example: title "Ep 1", album "Show", artist "Ann",
     * no year, uri "a.mp3" gives "Ep 1 (Show, Ann) a.mp3", which is then wrapped in the
     * listening_to string. A null item wraps an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String txt = "";
        if (item != null) {
            txt = item.title;
            // With no title the text is just the uri, or empty when the uri is also null or empty.
            // No parenthesised details are added in that case.
            if (txt == null || txt.length() <= 0) {
                txt = item.uri;
                if (txt == null || txt.length() <= 0)
                    txt = "";
                else
                    txt = item.uri;
            } else {
                boolean bHaveAlbum = false;
                boolean bHaveArtist = false;
                boolean bHaveYear = false;

                String album = item.album;
                if (album != null && album.length() > 0)
                    bHaveAlbum = true;

                String artist = item.artist;
                if (artist != null && artist.length() > 0)
                    bHaveArtist = true;

                String year = item.year;
                if (year != null && year.length() > 0)
                    bHaveYear = true;

                // The parenthesised part appears only if at least one of album, artist or year is
                // non-empty, and its pieces are comma-separated in that order. Year alone gives
                // "(date)".
                if (bHaveAlbum || bHaveArtist || bHaveYear) {
                    txt += " (";
                    if (bHaveAlbum) {
                        txt += album;
                        if (bHaveArtist) {
                            txt += ", ";
                            txt += artist;
                        }
                        if (bHaveYear) {
                            txt += ", ";
                            // The year string is parsed by DateParser and shown as a
                            // locale-formatted, abbreviated date through DateUtils, not as the raw
                            // string.
                            Date date = DateParser.parse(year);
                            StringBuilder dateText = new StringBuilder();
                            dateText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            txt += dateText;
                        }
                    } else if (bHaveArtist) {
                        txt += artist;
                        if (bHaveYear) {
                            txt += ", ";
                            Date date = DateParser.parse(year);
                            StringBuilder dateText = new StringBuilder();
                            dateText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            txt += dateText;
                        }
                    } else {
                        if (bHaveYear) {
                            Date date = DateParser.parse(year);
                            StringBuilder dateText = new StringBuilder();
                            dateText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            txt += dateText;
                        }
                    }
                    txt += ")";
                }

                if (txt.length() > 0)
                    txt += " ";
                // After the title and details, a space and the item's uri are appended.
                txt += item.uri;
            }
        }
        // The result is inserted into the listening_to resource string, so the final wording comes
        // from resources.
        txt = getString(R.string.listening_to, txt);

        return txt;
    }

    /**
     * Shared by every instance. isParentReachable asks it whether the parent is reachable for the
     * "material" theme.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * These guard the cache-service bind. onStart binds only when neither is set, and onStop
     * clears both after unbinding.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;

    /**
     * The cache service sends this action on a status change, and the cache receiver redraws the
     * list when it arrives.
     */
    private static final String STATUS_CHANGE_BROADCAST = "com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE";
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync task. Starting a new one overwrites the reference,
     * so onStop cancels only that last task.
     */
    private Podcast_1626919741_9014664e63_CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;

    /**
     * A request to start track 0 once both the service and the playlist are ready. The
     * service-connection handler and refreshAdapter consume it and then reset it.
     */
    private boolean playRequested;

    private MenuItem refreshMenuItem;

    /**
     * Replaced by the service's own instance on connect when both hold the same content. It is
     * also replaced by the manager's current playlist on the load and expand broadcasts.
     */
    private Playlist playlist;
    private CacheStatusProvider selection;

    /**
     * First stores the request so the permission callback can finish it. If WRITE_EXTERNAL_STORAGE
     * is already granted, the ringtone is set at once; otherwise the permission is requested,
     * after a confirm dialog when the platform asks for a rationale. The grant arrives in
     * onRequestPermissionsResult, which uses the stored track index.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Uses the pendingRequestCode field rather than the parameter. The field still
                // holds the same value while the dialog is open.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _which) {
                                switch (_which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1626919741_9014664e63.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The negative button, or any other button, abandons the
                                    // request by resetting both pending fields, and back or
                                    // outside-touch cancel does the same. A later permission
                                    // result then has no track to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface _dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // With no rationale needed, the request goes straight out. The pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the request code is mapped to the RingtoneManager
            // type and the ringtone is set now. The pending fields are then reset, as no callback
            // will arrive.
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_FOR_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_WRITE_FOR_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_WRITE_FOR_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The max-age value is
     * passed on to it: onCreate sends one day or 0, and onRestart sends one day. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.action.LOAD",
                null, this, Podcast_1626919741_9014664e63_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919741_9014664e63_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Inflated anew each time the info dialog is created. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * These fields hold the text the info dialog shows. They are saved into and restored from the
     * bundle so the dialog can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog to start the lookup, and
     * saved as a Parcelable so a lookup resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background lookup. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by hasNewBadHtml. Stream info is fetched only for a uri
     * that differs from this value. It is volatile because it may be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The lookup state is cleared on the calling thread. The UI work is posted to the handler
     * built with the activity, so a background lookup can call this safely. The posted block swaps
     * the progress dialog for the info dialog, filled from the item and any stream data.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String extraInfo = "";
                    // Identity comparison with TrackInfo2.empty() marks the case where there is no
                    // stream data. Only the item title is used then, and the extra section stays
                    // empty and hidden.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. Example: "Morning show" and "Song A" give
                        // "Morning show", a blank line, "Song A".
                        if (trackInfo.getSongTitle().length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        }

                        // Status 0 reads as offline and any other value as online. The listener,
                        // peak, max and bitrate lines follow, each ending in the platform line
                        // separator except the last.
                        String statusString = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        extraInfo += statusString + newline;
                        extraInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
                        extraInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
                        extraInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
                        extraInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // This path has no artist, album or year, so those are blanked and
                    // onPrepareDialog hides their sections. The description comes from the item,
                    // and the scroll starts at the top.
                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_VIEW_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    static void showTrackInfo(Podcast_1626919741_9014664e63 screen, AudioItem item, TrackInfo2 trackInfo) {
        // Static entry point so the listener classes can reach the private instance method through
        // a screen reference.
        screen.showTrackInfo(item, trackInfo);
    }

    // infoTask and pendingTrackItem are cleared, so a later save or cancel does not restart or
    // cancel a lookup that has finished.
    static void endTrackInfoLookup(Podcast_1626919741_9014664e63 screen) {
        screen.infoTask = null;
        screen.pendingTrackItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void dropTrackInfoDialog(Podcast_1626919741_9014664e63 screen) {
        screen.removeDialog(DIALOG_VIEW_TRACK_INFO);
    }

    // A new lookup opens at the top.
    static void resetTrackInfoScroll(Podcast_1626919741_9014664e63 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null url counts as new, and a null url never does.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Checks that the file behind a cache entry still exists.
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        // A null service or a null or empty name gives false before any file check. Otherwise the
        // name is resolved through the service's getFullPath and tested with File.exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFullPath(fileName)).exists();
    }

    /**
     * One listener serves both buttons, so callers switch on which. The separate cancel listener
     * covers back-press and outside-touch dismissal, which produce no button click.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Starts the ringtone flow when the app cannot yet write system settings. After confirmation
     * it opens the platform screen for this app, and onActivityResult re-checks canWriteSettings.
     * If the check passes, the stored request continues into requestStoragePermissionThenSet.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        switch (_which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings screen on this app's
                                // own entry instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface _dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused for shuffle and repeat messages, so rapid taps replace its text instead
     * of queuing more toasts.
     */
    private Toast toast = null;

    /**
     * Kept so onSaveInstanceState can store the last status line and onCreate can show it again.
     */
    private String statusText;

    /**
     * The title view is looked up lazily and cached. onStop and playTrack null the cache, so the
     * next call looks it up again.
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
     * Marks the track current, then fetches the item through the adapter. Nothing is played if the
     * adapter, the item or the service is missing. Otherwise the playlist is pushed to the service
     * and a PLAY intent is sent; if the service is not bound, it is bound with that same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // setForceUpdate(true) is set on the service whenever this activity changes what it
            // plays, here and in the pause, stop and rewind paths.
            audioService.setForceUpdate(true);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resumes from the cache service's stored progress. A value of 0 or more is sent
                // as SEEK_TO, so 0 restarts explicitly, while -1 sends no seek at all.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
            }
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, item found, not a live
     * stream, and telephony present when a ringtone is wanted. Each failure shows its own toast
     * and stops. On success, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused for all
                    // three types.
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // This telephony check applies only to TYPE_RINGTONE. Notification and alarm
                    // sounds can be set on devices without telephony.
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toast messages. Callers pass only the three RingtoneManager
     * constants, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private int sentinelA = 0xDFFFFFFF;

    private int sentinelB = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Nearly
     * every use checks it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBinding is raised before bindService so onStart does not bind a second time while a
     * connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, the activity and the service are reconciled. A non-empty service playlist with
     * the same content replaces the local one, so index and state match the player. An empty or
     * missing one receives the local playlist instead. A different non-empty playlist is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // Now that we have a service connection, we need to get
                // the service's playlist in sync with our own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's own object so that later index and
                        // state changes from either side are seen by both. The adapter then shows
                        // it.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setForceUpdate(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setForceUpdate(true);
                }

                // The cache states can now be checked against the real player, so a new sync task
                // runs.
                cacheSyncTask = new Podcast_1626919741_9014664e63_CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // The launch intent's auto-play index takes priority over playRequested, and both
                // are reset so playback starts once. Unlike refreshAdapter, this path plays
                // without first checking whether the service is stopped.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playRequested = false;
                } else if (playRequested) {
                    playTrack(0);
                    playRequested = false;
                }
            }

            // Rebuilds the menu so goto_current_track's visibility reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference stays as it was.
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected and then this podcast's cache file is merged
     * into it, the same pair onStart runs when already connected. The adapter gets the service as
     * its cache provider, and a sync task reconciles the entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919741_9014664e63_cache.dat");

            // Forces an update on the player only if it is playing this activity's playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setForceUpdate(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
                playlistAdapter.setCacheProvider(audioCacheService);
            }

            cacheSyncTask = new Podcast_1626919741_9014664e63_CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache provider so it stops querying a service that has gone.
            cacheConnected = false;
            selection = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
                playlistAdapter.setCacheProvider(null);
            }
        }
    };

    private TextView currentTimeView;
    /**
     * The blink runnable flips visibility on each run. blinkOn starts false, so the first run
     * hides the time, the second shows it, and so on.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the main thread. The track-info code uses it to
     * run UI work from background callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position to the seek bar and the time label. A position of -1 shows
     * "0:00". The runnable re-posts itself every 1000 ms while playing, and stops once playback
     * stops or the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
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
     * These two keys store the player state name and the current index, written by saveListState
     * into the activity's own preferences.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Scrolls to the saved first row, or row 0 when none is saved. refreshAdapter calls it after
     * each playlist change, so a reload keeps the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            final int k_kDefaultPosition = 0;
            int listIndex = p.getInt(PREF_INDEX, k_kDefaultPosition);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private static final String PREF_INDEX = "listIndex";

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, for instance when no row is
     * fully visible, becomes 0. With a playlist it also stores the player state name and current
     * index. commit writes synchronously; onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt(PREF_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;


    /**
     * True only when the service exists, a playlist is loaded and the service holds the same
     * content. It decides whether prev/next go to the service, and whether the audio receiver
     * reacts at all.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Read from the launch intent only on a fresh start, so a rotation does not start playback
     * again. -1 means no track is waiting.
     */
    private int autoPlayIndex = -1;

    /**
     * Before API 23 there is no runtime gate on writing system settings, so this returns true.
     * From API 23 the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we can write SYSTEM settings,
            // this is required for setting ringtones.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * These gate the set-ringtone, notification and alarm context actions; an action whose flag is
     * false does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * Static switch that decides whether download entries appear in the track context menu.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * A device counts as having telephony unless it reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as available.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount reports a different state and counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * shareEnabled gates the context-menu share entry and its action. shareOptionVisible decides
     * whether the toolbar keeps a share item.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Updated only by onToolbarSwatchReady, and only when the reported colour is not -1.
     */
    private int toolbarColor;

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is inflated,
     * progressWhenReady is raised instead and onCreateOptionsMenu calls this again. Example:
     * onCreate during an expansion runs before any menu exists, so the spinner starts once the
     * menu does.
     */
    private void startRefreshAnimation() {
        boolean tryAgain = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            tryAgain = false;
        }
        progressWhenReady = tryAgain;
    }

    /**
     * Clearing progressWhenReady matters: without it, a menu rebuilt later would start the spinner
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores a template playlist with the manager, then sends EXPAND with the four resource array
     * ids, asking for a save afterwards. The result is read back through getCurrentPlaylist when
     * PLAYLIST_EXPANDED arrives, and that handler also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1626919741_9014664e63_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.location = CONTENT_LOCATION;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63_Episode";

        // The template has no tracks yet; it carries the location, manual source, shuffle and
        // repeat modes and the detail activity class the expanded playlist should keep.
        Podcast_1626919741_9014664e63_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919741_9014664e63_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919741_9014664e63_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919741_9014664e63_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919741_9014664e63_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919741_9014664e63_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager, then asks it to write the JSON file. The manager
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919741_9014664e63_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919741_9014664e63_playlist.json");
        Podcast_1626919741_9014664e63_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter, with the cache provider possibly still null. Later calls
     * swap in the new playlist, and a cache provider when one is bound. The saved scroll is then
     * restored and any pending auto-play is consumed.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, audioCacheService, ROW_LAYOUT_RES_ID);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheProvider(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: the service is playing another podcast, so nothing starts,
                // but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                playRequested = false;
            } else if (playRequested) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                playRequested = false;
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is handed over directly. If the service holds
        // different content, it is left untouched. Otherwise the service's index is kept while it
        // still points at its current item; if not, that item is found in the new list by indexOf,
        // then by uri. Example: index -1 with "b.mp3" playing and found at 5 selects 5.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepareComparison();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = playerPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.same(playerPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state into the new playlist so the row states
                // match what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service receives the new list, with player type 2.
            audioService.playerType = 2;
        }
    }

    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the managed dialogs. They are passed to showDialog and removeDialog and switched on
     * in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_VIEW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private PlayerType preferredPlayerType() {
        // The player type comes from PodcastPreferences each time it is asked for.
        return PodcastPreferences.getPlayerType(this);
    }

    /**
     * The recycler is dereferenced straight after super.onCreate, so the base class must have set
     * the content view by then. Saved state is restored before the playlist is chosen because it
     * affects the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919741_9014664e63_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;

        // A lookup that was pending when the activity was saved counts as showing info. The saved
        // status text is shown again straight away.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                showStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // A recreated activity keeps its autoPlayIndex at -1, so rotating does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playRequested = false;

        // A load or expansion already running, for example across a rotation, is not started
        // again. Only a fresh start recomputes the expandable flags, and the spinner is restored
        // if an expansion is running.
        if (Podcast_1626919741_9014664e63_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919741_9014664e63_track_types, R.array.Podcast_1626919741_9014664e63_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1626919741_9014664e63_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            // Otherwise an expandable playlist is loaded from the manager. A fixed one is built
            // here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919741_9014664e63_track_types, R.array.Podcast_1626919741_9014664e63_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. An open or pending info dialog
                // lowers it to 0.
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || savedShowingTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.location = CONTENT_LOCATION;
                builder = builder.fromResources(this,
                        R.array.Podcast_1626919741_9014664e63_track_files,
                        R.array.Podcast_1626919741_9014664e63_track_titles,
                        R.array.Podcast_1626919741_9014664e63_track_descriptions,
                        R.array.Podcast_1626919741_9014664e63_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63_Episode";

                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs; text and the lookup itself are set up in onPrepareDialog.
     * The info dialog inflates a new infoView, and its OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so a later
     * showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_VIEW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface _dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on every showDialog. For the info dialog, the title falls back to track_has_no_title.
     * For each of the artist, album, year, stream and description sections, an empty value hides
     * the heading, divider and text together, and a value shows all three.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_VIEW_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    TextView infoText = (TextView) infoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        infoText
                                .setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    infoText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    infoText = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    infoText = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    infoText = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after the dialog
                            // is laid out. Scrolling earlier would have no content height to
                            // scroll within.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // The lookup starts here rather than in onContextItemSelected. This way a
            // pendingTrackItem restored after recreation starts its lookup again when the dialog
            // reappears.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    String path = item.uri;
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise the empty marker goes straight to showTrackInfo, which shows the
                    // title and description alone.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Podcast_1626919741_9014664e63$TrackInfoDownloadListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener callback = new Podcast_1626919741_9014664e63$TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // Assets sit under the playlist folder. Example: folder "podcast"
                                // and uri "ep1.mp3" open "podcast/ep1.mp3"; a null or empty folder
                                // uses the uri alone.
                                String contentDirectory = playlist.folder;
                                if (contentDirectory != null && !"".equals(contentDirectory)) {
                                    String prefix = contentDirectory + "/";
                                    path = prefix + path;
                                }
                                // openFd throws for a missing or compressed asset. The catch then
                                // clears the lookup and posts the fallback runnable.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1626919741_9014664e63$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read remotely
                            // from its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending: the progress dialog goes and a toast says so. Removal is
                    // posted so it runs after showDialog has finished showing the dialog.
                    if (handler != null) {
                        handler.post(new Podcast_1626919741_9014664e63$TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" theme name.
        return themeHelper.check(this, "material");
    }

    /**
     * The request code chooses the ringtone type, and the stored pendingTrackIndex chooses the
     * track. An empty or denied result sets nothing. Unknown codes go to the base class. Both
     * pending fields are reset after every result, so a stale index cannot carry over into the
     * next request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
     * only when needRefreshAction is set; its reference is stored, and a spinner requested before
     * the menu existed starts now. Otherwise the reference is nulled and the item removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu inflateIntoMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, inflateIntoMenu);

        if (shareOptionVisible) {
            MenuItem shareItem = inflateIntoMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            inflateIntoMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = inflateIntoMenu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            inflateIntoMenu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater, the menu and a flag of true to finish building the
        // menu.
        return super.onCreateOptionsMenu(inflater, inflateIntoMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when a delayed ad load is signalled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START intent unless it is bound or binding. The cache service
     * is started and then bound; if it is already connected, its two cache files are selected and
     * merged again. Each of the four local receivers is registered only while its field is null,
     * and onStop clears those fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = preferredPlayerType();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps the service running after
            // onStop unbinds it. Downloads can therefore go on while the screen is hidden.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheConnected && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919741_9014664e63_cache.dat");
        }

        if (audioCacheReceiver == null) {
            // The cache receiver hears download, status, already-cached, delete, load, cancel and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(STATUS_CHANGE_BROADCAST);
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            // The ringtone receiver hears the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // The playlist receiver hears load, not-loaded, save, expand and error broadcasts from
            // this podcast's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * On return from the write-settings screen, the decision rests on canWriteSettings, not on
     * resultCode. If writing is now allowed and both pending values are set, the flow moves on to
     * the storage permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can return to it after
        // the next reload.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Applies only to expandable playlists. The manager's stored status decides the step: EXPANDED
     * runs the expansion again, and SAVED reloads with a one-day (86,400,000 ms) max age. Any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1626919741_9014664e63_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task and unbinds the audio service. The adapter loses its cache provider
     * before the cache is saved and the cache service unbound. After that, receivers are
     * unregistered and nulled so onStart registers them afresh, cached views are cleared, and the
     * spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1626919741_9014664e63_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
            playlistAdapter.setCacheProvider(null);
        }

        // The cache is saved while the service reference is still held, since the reference is
        // nulled just below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info lookup and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play sends PLAY with the playlist's current index, or 0 with no playlist. Pause and stop go
     * straight to the service. Prev and next go to the service only when it is playing this
     * playlist; otherwise they move the local playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919741_9014664e63");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                String modeName;
                // Shuffle toggles between two modes. SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL, each with its own toast text.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    modeName = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    modeName = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, modeName);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                String modeName;
                // A missing playlist or repeat mode counts as OFF. The cycle runs OFF → ONE_TRACK
                // → ALL_TRACKS → OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        modeName = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, modeName);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        modeName = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, modeName);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        modeName = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, modeName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a named preferences file. A toast appears only for a non-empty name. The load and expand
     * handlers set repeatMode to OFF on each playlist they take in.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(modeName);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty modeName changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeName) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist is changed only when it is a separate object. When it is the same
        // instance, it was already updated above, and shuffling it a second time would reorder it
        // again.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(modeName);
                toast.show();
            }
        }
    }


    @Override
    public void onEpisodeSelected(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        // Opens the episode screen for the tapped index. CLEAR_TOP reuses an existing instance,
        // and the playlist is handed over through the manager's static current playlist rather
        // than the intent. The launch goes through AdManager.
        Intent intent = new Intent(this, Podcast_1626919741_9014664e63_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919741_9014664e63_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    /**
     * Keys for the track-info state written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is done here; all saved state is read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when a lookup is running. The scroll offset is read live
     * from the dialog and saved only while the info dialog is showing; otherwise no value is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            handled = true;
            break;

            // The share text prefers the active service's now-playing text, ignoring the no_track
            // placeholder, followed by its current item's uri. Without an active service, the
            // local current item goes through buildListeningText. If both give nothing, the app
            // title is used.
            case R.id.share: {
                String txt = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (txt.length() > 0)
                            txt += " ";
                        txt += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    txt = buildListeningText(item);
                }

                if (txt.length() == 0) {
                    String title = AppUtils.getAppTitle(this, colorIndex);
                    txt = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            // The list position is saved before expanding, so the reload can scroll back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919741_9014664e63");
                handled = true;
            }
            break;

            // The jump works only when the service holds this playlist and a track is current. The
            // episode screen gets that index, and the playlist is passed through the manager.
            // Otherwise a no_current_track toast appears.
            case R.id.goto_current_track: {
                boolean canJump = false;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    canJump = playlist.isSamePlaylist(servicePlaylist);

                    int currentTrackIndex = playlist.getCurrentIndex();
                    canJump = (canJump && currentTrackIndex != -1);
                    if (canJump) {
                        Intent intent = new Intent(this, Podcast_1626919741_9014664e63_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        Podcast_1626919741_9014664e63_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!canJump) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            handled = true;
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Menu changes to shuffle and repeat pass a null name, so no toast appears. The repeat
            // entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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

            default:
                handled = false;
                break;
        }

        // The base class sees the item only when no case here handled it.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto_current_track item is visible under the same test the action uses: same content
        // in the service and a current index other than -1.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean canJump = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                canJump = playlist.isSamePlaylist(servicePlaylist);

                int currentTrackIndex = playlist.getCurrentIndex();
                canJump = (canJump && currentTrackIndex != -1);
            }
            gotoCurrentTrack.setVisible(canJump);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * index from the item id.
     */
    private static final int CATEGORY_SET_RINGTONE = 1;
    private static final int CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int CATEGORY_SET_ALARM_SOUND = 3;
    private static final int CATEGORY_SHARE = 4;
    private static final int CATEGORY_TRACK_INFO = 6;
    private static final int CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CATEGORY_DOWNLOAD = 12;
    private static final int CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_STREAM = 14;
    private static final int CATEGORY_PLAY = 15;
    private static final int CATEGORY_PAUSE = 16;
    private static final int CATEGORY_STOP = 17;
    private static final int CATEGORY_REWIND = 18;
    private static final int CATEGORY_DELETE = 19;

    /**
     * Builds entries only for a valid index. Every entry except share needs the bound cache
     * service. A remote, non-local track not yet downloaded gets entries driven by its cache
     * state. Any other track gets entries driven by the playlist's player state.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (track != null && track.isRemote() && !track.isLocalFile()
                        && !audioCacheService.isDownloaded(track.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. Download-and-play is also left out while streaming. Example:
                        // STREAMING offers only Download, while NONE offers both.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(CATEGORY_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(CATEGORY_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the track is DOWNLOADING.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(CATEGORY_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(CATEGORY_STREAM, index, 0, R.string.audio_context_menu_stream);
                    // A track is current only if the service holds this playlist and the track is
                    // its current index.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (isCurrent && audioService.isPlaying())
                        menu.add(CATEGORY_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    // For the current track, stop appears while playing or paused, and rewind when
                    // the player position is above 0. For other tracks, rewind depends on the
                    // stored progress being above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CATEGORY_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CATEGORY_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(CATEGORY_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded tracks, play, pause and stop follow the playlist's
                    // stored playerState rather than the service's live state.
                    boolean isCurrent = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        if (playlist.isCurrent(index)) {
                            isCurrent = true;
                        }
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    // Play is offered unless this track is current and Playing. Pause appears for
                    // a current track while Playing or Preparing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(CATEGORY_PLAY, index, 0, R.string.audio_context_menu_play);
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CATEGORY_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrent) {
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CATEGORY_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CATEGORY_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(CATEGORY_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a track whose file the cache service reports as
                    // downloaded.
                    if (track != null && audioCacheService.isDownloaded(track.uri))
                        menu.add(CATEGORY_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(CATEGORY_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index. -1 marks an item added elsewhere, which goes to the
        // base class.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CATEGORY_PLAY:
            // Play and stream share one path: playTrack, followed by an analytics event.
            case CATEGORY_STREAM:
                playTrack(index);
                {
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919741_9014664e63");
                }
                break;

            case CATEGORY_PAUSE:
                // Pause and stop act only on the current track of the playlist the service holds.
                // For any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setForceUpdate(true);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CATEGORY_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setForceUpdate(true);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track, the player seeks to 0 and the stored cache progress is reset.
            // For another track, only the stored progress is reset, which needs the cache service.
            // The list is redrawn only when something changed.
            case CATEGORY_REWIND: {
                boolean statusChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setForceUpdate(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        statusChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        statusChanged = true;
                    }

                    if (statusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CATEGORY_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // When bound, the service deletes the file directly. Otherwise a DELETE
                        // intent starts the cache service with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CATEGORY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only remote tracks that are not live streams can be downloaded. The direct
                    // call and the intent fallback both pass autoplay false.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CATEGORY_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent separate from earlier
                        // ones. The cache service gets it either through downloadWithOptions or as
                        // the AUTOPLAY_INTENT extra, and an analytics event is logged.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                playlist,
                                index,
                                item.title,
                                requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1626919741_9014664e63");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CATEGORY_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CATEGORY_SET_RINGTONE:
                // Each of the three sound actions asks for write-settings access first when it is
                // missing, then the storage permission. With write access already held, only the
                // storage step runs.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_FOR_RINGTONE, index);
                    }
                }
                break;

            case CATEGORY_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_FOR_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_FOR_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CATEGORY_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_FOR_ALARM, index);
                    }
                }
                break;

            case CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the lookup.
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CATEGORY_SHARE: {
                Intent intent = null;
                // Shares buildListeningText for the chosen row, falling back to the app title. A
                // missing item or playlist shows an error toast and nothing is sent.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String txt = buildListeningText(item);

                            if (txt.length() == 0) {
                                String title = AppUtils.getAppTitle(this, colorIndex);
                                txt = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            default:
                // An unknown group goes to the base class. Every handled group returns true.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorIndex) {
        // A colour of -1 is ignored and the previous toolbarColor kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        // Every screen of this type uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919741_9014664e63_activity_title);
    }

    /**
     * Lower-cases the type and appends a suffix: "Podcast" becomes "podcast_event".
     */
    private static String buildEventName() {
        String eventType = "Podcast";
        String event = eventType;
        event = event.toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Registered through LocalBroadcastManager, so onReceive runs on the main thread. A status
     * change redraws the list. A delete of a track in this playlist shows a toast. A load of
     * either cache file starts a new sync task and redraws. An error with a non-empty message is
     * shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (STATUS_CHANGE_BROADCAST.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(
                                    Podcast_1626919741_9014664e63.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the shared cache file and this podcast's cache file matter; loads of any
                // other file are ignored.
                if (fileName != null
                        && (fileName
                        .equals("audio_cache.dat") || fileName
                        .equals("Podcast_1626919741_9014664e63_cache.dat"))) {
                    cacheSyncTask = new Podcast_1626919741_9014664e63_CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1626919741_9014664e63.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A state change
     * redraws the rows. A position update moves the seek bar and time label, starting from 0 when
     * the extra is missing. An error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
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
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Both LOADED and EXPANDED replace the playlist with the manager's current one. They set
     * repeat OFF and the current shuffle mode, sync the service, refresh the adapter and update
     * the menu. Only LOADED saves, since expansion was asked to save itself. NOT_LOADED starts an
     * expansion, and EXPANDED stops the spinner even when no playlist came back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no playlist or already
                // held this content.
                boolean playerHasPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Podcast_1626919741_9014664e63_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // The service is handed the new playlist again only when it had none or held
                    // this content. A service playing something else keeps its own.
                    if (playerHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerHasPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Podcast_1626919741_9014664e63_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (playerHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a PlaylistStatus with valueOf, which throws for
                // a name that is not a constant. Only ERROR_EXPANDING is acted on, by stopping the
                // spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Reconciles the cache service's entries with the files on disk and with what the player is
     * doing, on a background thread. It returns whether anything changed, and onPostExecute
     * redraws the list only if so and the task was not cancelled.
     */
    final class Podcast_1626919741_9014664e63_CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public Podcast_1626919741_9014664e63_CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            // A local copy is taken so that onStop nulling the field on the main thread does not
            // affect this run.
            AudioCacheService audioCacheService = Podcast_1626919741_9014664e63.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Queued downloads are restarted only when the network state allows mobile data.
                boolean allowMobileData = NetworkState.isMobileDataAllowed();

                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.none() stands in for its
                    // current item in the isSameAs comparison.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem()
                            : AudioItem.none();
                    int cnt = playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isPlayingItem = item.isSameAs(currentItem);

                        if (audioCacheService.contains(fromUri)) {
                            // We have some kind of existing cached data.
                            CacheItem cachedData = audioCacheService
                                    .getEntry(fromUri);

                            // A retained entry stays retained only while its file still exists.
                            // Otherwise retention is dropped.
                            if (cachedData.retained) {
                                if (!isCachedFileAvailable(audioCacheService, cachedData.fileName)) {
                                    audioCacheService.setRetained(fromUri, false);
                                    dirty = true;
                                }
                            } else if (cachedData.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachedFileAvailable(audioCacheService, cachedData.fileName)) {
                                    audioCacheService.setRetained(fromUri, true);
                                } else {
                                    audioCacheService
                                            .setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            // Restart any deferred downloads.
                            // Stop any orphaned downloads or streams.
                            CacheItem.CacheState status = cachedData.state;
                            // Queued remote, non-live tracks are downloaded again. A track marked
                            // playing or streaming that is not the one actually playing is set to
                            // STOPPED.
                            if (allowMobileData
                                    && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isPlayingItem)) {
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The track the player is on takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. In any other state it is
                        // skipped without marking a change.
                        if (isCurrent && isPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            dirty = true;
                        }
                    }
                } else {
                    // Without a service, only retention and file checks run and no playback state
                    // is touched. Each continue skips an entry that needs no change.
                    int cnt = playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        if (audioCacheService.contains(fromUri)) {
                            // We have some kind of existing cached data.
                            CacheItem cachedData = audioCacheService
                                    .getEntry(fromUri);

                            if (cachedData.retained) {
                                if (isCachedFileAvailable(audioCacheService, cachedData.fileName)) {
                                    continue;
                                }
                                audioCacheService.setRetained(fromUri, false);
                            } else {
                                if (cachedData.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCachedFileAvailable(audioCacheService, cachedData.fileName)) {
                                    audioCacheService.setRetained(fromUri, true);
                                } else {
                                    audioCacheService
                                            .setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    if (ad != null)
                        ad.notifyDataSetChanged();
                }
            }
        }
    }

}
