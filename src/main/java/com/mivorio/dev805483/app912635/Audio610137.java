/*
 * Screen that lists a fixed audio playlist, binds to a playback service and a cache service, and
 * mirrors their state in a control bar of play, pause, previous and next buttons, a seek bar and
 * time labels. The playlist is built straight from resource arrays in onCreate, or, when it is
 * expandable, loaded from or expanded into a JSON file by a separate playlist manager service
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Playback changes arrive
 * through AudioServiceReceiver, while the service connection callback reconciles this screen's
 * playlist with the one the service already holds and starts any requested auto-play track. A long
 * press on a row opens a context menu whose entries set ringtones after write-settings and storage
 * permission round trips, share text, start downloads, or fetch track info shown in dialog 2
 * behind progress dialog 3. Shuffle and repeat modes are kept in shared preferences and read back
 * each time the mode is asked for.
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

public class Audio610137 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    private static boolean sTrackInfoEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one row: the title, an optional parenthesised artist, album and
     * year list, then the URI, all passed into the listening_to format string. Example: title
     * "Song", artist "A", album empty, year "1999", uri "u" gives "Song (A, 1999) u". A null item
     * formats an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String artist;
            String album;
            String year;
            boolean has_artist;
            boolean has_album;
            boolean has_year;

            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                has_artist = (artist != null) && (artist.length() > 0);
                has_album = (album != null) && (album.length() > 0);
                has_year = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of the three parts is non-empty;
                // commas are placed only between parts that are present, so artist-less input such
                // as album "B", year "2001" yields "(B, 2001)".
                if (has_artist || has_album || has_year) {
                    title += " (";
                    if (has_artist) {
                        title += artist;
                        if (has_album) {
                            title += ", " + album;
                        }
                        if (has_year) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (has_album) {
                            title += album;
                            if (has_year) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (has_year) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The URI follows the text after one space; the length check avoids a leading
                // space, though by this point the title is non-empty.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // With no title the description falls back to the URI alone; if the URI is also
                // null or empty the description stays "", which the share handler later replaces
                // with the app name when the formatted result is empty.
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps the three RingtoneManager types to their display labels for error toasts; any other
     * value throws IllegalArgumentException, and startSetRingtone only passes the three types
     * chosen from request codes 1, 2 and 3.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Second stage of the ringtone flow, reached after write-settings access is known to be
     * granted. It stores the request code (1 ringtone, 2 notification, 3 alarm) and the row index
     * in the pending fields so the rationale dialog and onRequestPermissionsResult can recover
     * them, then either asks for storage permission or, when already granted, starts the ringtone
     * job at once.
     */
    private void requestRingtonePermission(int requestCode, int contextMenuId) {
        int type;
        pendingPermissionRequest = requestCode;
        pendingPermissionType = contextMenuId;
        // The storage permission is checked first; only when it is missing does the code choose
        // between a rationale dialog and a direct system request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface p1, int p2) {
                        switch (p2) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field rather than the parameter
                                // because the dialog may outlive this call;
                                // onRequestPermissionsResult matches it against 1, 2 and 3.
                                ActivityCompat.requestPermissions(Audio610137.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown directly with the caller's
                // request code; the pending fields stay set until the result callback clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the request code is turned into a RingtoneManager
            // type here; codes other than 1, 2 and 3 start nothing.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(contextMenuId, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(contextMenuId, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(contextMenuId, type);
                    break;
            }
            // Cleared after the synchronous start so a later activity result for code 50 does not
            // replay this request.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * One listener serves both buttons, so handlers must branch on the button constant; the cancel
     * listener covers back-press or outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant, so the check
     * short-circuits to true; from API 23 on, Settings.System.canWrite reports the per-app special
     * access.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * First stage of the ringtone flow when system-settings write access is missing. It stores the
     * request code and row index, then asks the user to open the system screen; onActivityResult
     * with request code 50 picks the stored values up again and continues into
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextMenuId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = contextMenuId;
        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page scoped to this package through a
                        // "package:" data URI; the result arrives in onActivityResult with request
                        // code 50.
                        Intent grantPermissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantPermissionsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(grantPermissionsIntent, 50);
                        break;
                    // The negative case has no break and falls into the default branch; both end
                    // with the pending fields at -1, so nothing resumes later.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelListener);
    }

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Placeholder colour until applyTheme assigns the toolbar-derived or swatch colour during
     * onCreate.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    private int accentColor = -536870913;

    /**
     * serviceBound is set by the connection callback; bindPending marks a bind already requested,
     * so onStart and playTrack do not issue a second bindService before the first connects.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These four flags gate which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and both pending values survived, the flow continues into the storage
     * permission stage; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * View references are looked up lazily by the setters below; onStop nulls titleView and
     * seekBar so they are found again against the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * This screen's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so index and state changes are then shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it
     * takes priority over autoPlayOnLoad, and both are consumed by onServiceConnected or
     * refreshList.
     */
    private boolean autoPlayOnLoad;
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity; track-info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * showingTrackInfo and trackInfoScrollY let the track-info dialog reopen at the same scroll
     * offset after recreation; both are saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Values shown by dialog 2; onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight; saved under "GettingTrackInfo" so a recreated screen
     * can restart the lookup when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    private CacheRequest trackInfoRequest;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose info lookup returned null, so isNewHtml skips
     * refetching it; volatile because the stream lookup's callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int sourceId = -1;

    /**
     * -1 in either field means no ringtone request is waiting; both are set together and cleared
     * together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Turns a lookup result into the dialog fields. A null info, or the result of
     * TrackInfo.empty() compared by reference, shows only the item's title and description.
     * Otherwise the title gains two line separators plus the stream description, and the status
     * block lists online state, current and unique listeners, peak, max and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        if ((info == null) || (info == TrackInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        } else {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (info.getDescription().length() > 0) {
                trackInfoTitle += separator + separator + info.getDescription();
            }
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            // online is an int flag: any non-zero value picks the online label, zero the offline
            // one.
            trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, info.listeners, info.uniqueListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoDescription = item.description;
        }
    }

    /**
     * Clears the task and pending item at once so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a lookup in flight; the dialog swap is posted to the
     * handler so it runs on that handler's thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed before the info dialog 2 is shown, so the
                    // two never stack.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Chooses the primary colour: -1 derives a contrast colour from the toolbar theme, any other
     * value is used as given. The accent starts as the primary and is tinted from it when the
     * toolbar theme resolves. Transport icons and time labels take the primary colour; shuffle and
     * repeat take the accent until their indicator updaters recolour them by mode.
     */
    private void applyTheme(int swatch) {
        if (swatch == -1) {
            int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            // An unresolved theme id of 0 leaves primaryColor at its previous value.
            if (id != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.themeContext(this, id));
            }
        } else {
            primaryColor = swatch;
        }
        accentColor = primaryColor;
        int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.tintColor(ThemeUtils.themeContext(this, id), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Connection for AudioService. The service reference comes out of the binder's serviceRef, and
     * the null checks below cover an empty result. After refreshing the UI it reconciles
     * playlists: an empty service receives ours, a service holding the same playlist gives us its
     * instance, and a different playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null) {
                // Restores the paused blink after rebinding, since the blinker is not running
                // while the screen was away.
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();
                // The service has nothing queued, so it adopts this screen's playlist without
                // auto-playing.
                if ((current == null) || (current.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds an equal playlist; taking its object keeps the
                    // current index and playback state shared, and the adapter is pointed at the
                    // same object so row highlights follow the service.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // A track index from the launching intent wins over a plain auto-play request;
                // both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Held so onStop can cancel a running reconciliation pass.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Background pass that reconciles each playlist item's cache entry with the file system and
     * with live playback, returning a Boolean telling onPostExecute whether rows must be redrawn.
     * Retained entries lose the retained flag unless on Wi-Fi with the file present; downloaded
     * entries become retained or reset to NONE by the same test; queued items start downloading
     * when online; stale playing or streaming marks become STOPPED.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio610137 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean is_wifi = NetworkState.isWifi();
                boolean is_online = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean same_playlist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used so no row
                    // here matches the service's current track.
                    AudioItem currentItem = (same_playlist) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    int position = 0;
                    // The loop checks isCancelled on each item so cancel(true) from onStop ends
                    // the pass between items.
                    while (position < size) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same_item = item.matches(currentItem);

                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // The file test also needs Wi-Fi, a non-empty file name and an
                                    // existing file at the service's path; failing any part clears
                                    // the retained flag.
                                    boolean downloaded = is_wifi && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        owner.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only non-retained entries in DOWNLOADED state are
                                    // reconsidered: present on Wi-Fi they become retained,
                                    // otherwise their state resets to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean downloaded = is_wifi && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (downloaded) {
                                            owner.cacheService.setRetained(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when online and for
                                // streamable, non-live items; the stale-playback check below runs
                                // only when this queued branch is not taken.
                                if (is_online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isStreamable()) {
                                        if (!item.type.isLive()) {
                                            owner.cacheService.download(item.uri, false);
                                        }
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        // An entry still marked as playing or streaming is stopped
                                        // when it is not the service's current item, or the
                                        // service is on another playlist.
                                        if (!same_playlist || !same_item) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item is stamped with STREAMING, PLAYING or
                            // PAUSED from the live service state.
                            if (same_playlist && same_item) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Neither playing nor paused: nothing to stamp, and
                                        // position must be advanced before continue or the loop
                                        // would revisit the same item forever.
                                        position++;
                                        continue;
                                    }
                                }
                                service.setStatus(uri, state);
                                changed = true;
                            }
                        }
                        position++;
                    }
                } else {
                    // Without a bound audio service only the retained and downloaded
                    // reconciliation runs; queued downloads and playback marks are left untouched.
                    int size = owner.playlist.size();
                    int position = 0;
                    while (position < size) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean downloaded = is_wifi && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        owner.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean downloaded = is_wifi && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (downloaded) {
                                            owner.cacheService.setRetained(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        position++;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled pass never touches the adapter; otherwise the Boolean from
            // doInBackground decides whether rows are redrawn.
            if (!isCancelled()) {
                if ((Boolean) o) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection for AudioCacheService: once connected it calls selectFile with the shared cache
     * file name and then loadAndMerge with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio610137_cache.dat");
        }

        // The pending cache request is dropped with the connection.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    /**
     * SHUFFLE is drawn in the primary colour as the active state; SEQUENTIAL and any other value
     * restore the plain shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.ShuffleMode.SHUFFLE) {
                icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour; ONE_TRACK swaps to the repeat-one icon
     * in the primary colour; ALL_TRACKS uses the plain icon in the primary colour; any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            if (mode == Playlist.RepeatMode.OFF) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } else {
                    if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to every holder in turn: the service, this playlist, the indicator,
     * and the preference "REPEAT_MODE" written with commit so it is on disk before returning. A
     * null or empty message, as passed by the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused so rapid taps on shuffle or repeat replace its text instead of
     * queueing several toasts.
     */
    private void showToast (String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Reads "REPEAT_MODE", defaulting to OFF's name; Enum.valueOf throws IllegalArgumentException
     * if the stored string names no constant. Null is returned only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
     * when no preference could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; exactly one of
     * the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show_pause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URI that is not the last one whose stream lookup failed. Example:
     * after a null result for "u", isNewHtml("u") is false and isNewHtml("v") is true.
     */
    private boolean isNewHtml(String html) {
        boolean result;
        if ((html != null) && !html.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; started when
     * playback pauses and stopped through stopTimeBlink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView current_time = currentTimeView;
            if (current_time != null) {
                current_time.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Last text put in the title slot; saved under "StatusText" and compared with the no_track
     * string to decide whether a real title is showing.
     */
    private String statusText;
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Copies the service position into the seek bar and time label, then reschedules itself every
     * 1000 ms through the seek bar while the service reports playing, so the loop ends once
     * playback stops, the service is gone or the seek bar is null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            AudioService service = audioService;
            if (service == null) {
                return;
            }
            else if (seekBar != null) {
                int position = service.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Applies the shuffle mode to this playlist and to the service's. The service copy is
     * reshuffled only when it lacks the same items as ours, so a shared or identical list is not
     * shuffled a second time. The mode is stored under "PLAYLIST_MODE" with commit, and a
     * non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !sPlaylist.hasSameItems(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL's name; an unknown stored string makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getRepeatMode: stored preference, then this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * Named file holding the shuffle and repeat keys; it is separate from the activity-private
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row index saved under "listIndex", 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current index. Nothing is written when the layout manager is
     * missing.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. Auto-play runs only when the service is still loading or paused on a different
     * playlist, so a track already playing here is not restarted. autoPlayTrack is cleared whether
     * or not it played; autoPlayOnLoad is cleared unless neither was requested.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610137));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The playlist reaches the manager through a static setter, so the intent carries only the
     * target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.action.SAVE", null, this, Audio610137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610137_playlist.json");

        Audio610137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxDataAge travels in the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxDataAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.action.LOAD", null, this, Audio610137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610137_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with this screen's id, source, current modes and class name,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file
     * afterwards. The refresh animation starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610137_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio610137/playlist_57";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio610137_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610137_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610137_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610137_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610137_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610137_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether or not anything is
     * playing; several handlers use it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Returns true when the TelephonyManager is unavailable, so ringtone options are hidden only
     * when the phone type is explicitly NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a bound service or a new playlist; a service without a
        // playlist receives the new one directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.clearState();
                // When the service already holds this screen's previous playlist object, the index
                // search is skipped. When it holds another object that describes a different
                // playlist, the method returns early and the service keeps its own list.
                if (!sPlaylist.isSameObject((Object) playlist)) {
                    if (!sPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = sPlaylist.getCurrentIndex();
                    // The service's own index is kept while its item still equals the current
                    // item; otherwise the current item is searched in the new list, first by item
                    // and then by URI. Example: index -1 and current URI "u" found at position 2
                    // in the new list selects row 2.
                    if ((index == -1) || !AudioItem.isSame(sPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = newPlaylist.indexOf(current_item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state so rows reflect whether
                // the track is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist the seek bar
     * is enabled, sized to the track duration, positioned, and wired to forward user drags to
     * seekTo; otherwise everything resets to "0:00", no_track and a disabled seek bar. The seek
     * bar is looked up again on each call because onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the slot only when no title has been shown yet
                    // or it reads no_track, so now-playing text from broadcasts is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1)? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second progress loop; it stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls also reach this
                        // listener with fromUser false and are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Nothing happens until the current-time label has been looked up; after stopping, the label
     * is forced visible because the blink may have stopped on its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item at that index and a service
     * reference exists, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. titleView is cleared so the next updatePlayerUi treats the title as unset and
     * takes the new track's title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                startService(intent);

                titleView = null;

                // Reached with a service reference but no live connection, for example after
                // onServiceDisconnected; bindPending stops onStart from binding a second time.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the options menu
     * exists the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean wait = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            wait = true;
        }
        progressWhenReady = wait;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        EventTracker.track("Audio", "Play", "Audio610137");
    }

    /**
     * Play resends the whole playlist and starts at its current index, 0 without a playlist.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move this playlist's cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    EventTracker.track("Audio", "Play", "Audio610137");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist already requires a non-null service, so audioService is
                // safe to dereference in this branch.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * The menu item id is the row position and the group id names the action;
     * onContextItemSelected reads both back. Entries appear only for a valid row, the ringtone
     * entry also needs telephony, and track info needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(NOTIFICATION_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(ALARM_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids route context menu selections in onContextItemSelected; request codes 1, 2 and 3
     * reuse the same values for the ringtone, notification and alarm permission flows.
     */
    private static final int RINGTONE_GROUP = 1;

    private static final int NOTIFICATION_GROUP = 2;

    private static final int ALARM_GROUP = 3;

    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int SAVE_GROUP = 12;
    private static final int CACHE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_FROM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int STOP_STREAM_GROUP = 18;
    private static final int REMOVE_GROUP = 19;

    /**
     * Dispatches a context menu choice by group, using the item id as the row position; an id of
     * -1 or an unknown group goes to the superclass. Some branches act directly, while others only
     * build an intent that is started after the switch. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // The ringtone path first needs system-settings write access, then storage
                // permission; each stage keeps the row index in the pending fields across the
                // round trip.
                case RINGTONE_GROUP:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (shareOptionEnabled) {
                        Intent shareIntent = null;
                        int messageId = -1;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String description = describeItem(item1);
                                // The app name stands in when the formatted description comes out
                                // empty.
                                if (description.length() == 0) {
                                    String appName = AppUtils.getAppName(this, sourceId);
                                    description = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (shareIntent == null) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            // The item is parked in pendingItem; showing dialog 3 triggers
                            // onPrepareDialog, which starts the lookup for it.
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Only streamable, non-live items can be downloaded. The play intent carries the
                // track index, player type 0, playlist id, manager prefix, optional title and a
                // pending intent that reloads the playlist file, then is wrapped in its own
                // pending intent for the cache service to fire when the download finishes.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if ((item1 != null) && item1.isStreamable() && !item1.type.isLive()) {
                            // A fresh request code keeps this pending intent distinct from earlier
                            // ones, since the platform reuses a pending intent whose request code
                            // and intent match.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610137_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio610137_PlaylistManager.getLoadIntent(this, "Audio610137_playlist.json");
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the call is direct; otherwise a
                                // DOWNLOAD intent carrying the autoplay pending intent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.downloadAndPlay(item1.uri, false, true, playPendingIntent);
                                } else {
                                    Intent download_intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                                    download_intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    download_intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(download_intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                EventTracker.track("Audio", "Play", "Audio610137");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CACHE_GROUP:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case SAVE_GROUP:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if ((item1 != null) && item1.isStreamable() && !item1.type.isLive()) {
                            // Without a bound cache service the download request is built as an
                            // intent and started after the switch.
                            if (cacheService == null) {
                                Intent download_intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                                download_intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                intent = download_intent;
                            } else {
                                cacheService.download(item1.uri, false);
                            }
                        }
                    }
                    break;
                case REMOVE_GROUP:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            // Same split as saving: a DELETE intent when the cache service is
                            // unbound, a direct deleteFile call otherwise.
                            if (cacheService == null) {
                                Intent remove_intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                remove_intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item1.uri);
                                intent = remove_intent;
                            } else {
                                cacheService.deleteFile(item1.uri);
                            }
                        }
                    }
                    break;
                case PLAY_GROUP:
                case PLAY_FROM_GROUP:
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    EventTracker.track("Audio", "Play", "Audio610137");
                    break;
                // Pause and stop apply only when the service holds this playlist and the row is
                // playable; auto-play is switched off before the action intent is sent after the
                // switch.
                case PAUSE_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean forThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        forThisTrack = forThisTrack && playlist.isPlayable(itemId);
                        if (forThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case STOP_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean forThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        forThisTrack = forThisTrack && playlist.isPlayable(itemId);
                        if (forThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                // Rewinds the track: when the service holds this playlist it seeks to 0 and the
                // cached resume position is reset; otherwise only the resume position is reset.
                // Rows are redrawn in either case.
                case STOP_STREAM_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needRefresh = false;
                        boolean forThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        forThisTrack = forThisTrack && playlist.isPlayable(itemId);
                        if (forThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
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
            if (intent != null) {
                startService(intent);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Codes 1, 2 and 3 start the matching ringtone job when the first result is a grant; a denial
     * or an empty result array does nothing. The pending fields are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(pendingPermissionType, type);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(pendingPermissionType, type);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(pendingPermissionType, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, non-live item, and
     * telephony when the type is a phone ringtone. Each failure shows a toast; success hands the
     * item, playlist folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 keeps the controls' existing background; applyTheme then receives
     * primaryValue, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchValue, int primaryValue) {
        if (swatchValue != -1) {
            toolbarColor = swatchValue;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610137_activity_title);
        // The control bar lives in a ViewStub that is inflated once here; an inflation returning
        // null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list uses a vertical linear layout manager; saveListPosition and restoreListPosition
        // depend on this field.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean bool;
        // Restores the track-info and refresh state written by onSaveInstanceState; bool becomes
        // true when a track-info dialog was showing or a lookup was in flight.
        if (savedInstanceState != null) {
            bool = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bool;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                bool = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            bool = false;
        }
        Intent localIntent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so recreation does not replay it.
        if (localIntent != null && savedInstanceState == null) {
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // When the manager is idle: an expandable playlist is loaded from its file, with max age 0
        // instead of 86400000 when track info was on screen; otherwise the playlist is built
        // straight from the four resource arrays and shown.
        if (!Audio610137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610137_track_types, R.array.Audio610137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !bool) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio610137/playlist_57";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio610137_track_files, R.array.Audio610137_track_titles, R.array.Audio610137_track_descriptions, R.array.Audio610137_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy no second load starts; expandability is recomputed only on
            // a fresh start, since recreation restored it, and an ongoing expansion resumes the
            // refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio610137_track_types, R.array.Audio610137_track_files));
            }
            if (Audio610137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (localDisplay != null) {
            lastRotation = localDisplay.getRotation();
        }
        // Theme-derived colours are applied at once, before any toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    /**
     * Pins the share item as an action with its icon, or removes it when sharing is off; keeps the
     * refresh item only for expandable playlists, starting a deferred animation if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled)
        {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null)
            {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null)
                {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, true);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio610137.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio610137.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling without a running lookup leaves the dialog and pendingItem as
                        // they are.
                        if (Audio610137.this.trackInfoTask != null)
                        {
                            Audio610137.this.trackInfoTask.cancel(true);
                            Audio610137.this.trackInfoTask = null;
                            Audio610137.this.pendingItem = null;
                            Audio610137.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, localLinearLayout);
    }

    /**
     * Cancels any lookup so its callback cannot show dialogs on a destroyed screen, then drops the
     * service reference and stops the blinker.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist; the shuffle choices return false after applying, so the
     * superclass also sees them through the final bool || super call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bool;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bool = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                EventTracker.track("Audio", "Refresh", "Audio610137");
                bool = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;

            case R.id.share:
                String message = "";
                // Sharing prefers the service's now-playing title plus the current item's URI;
                // without a service track it describes this playlist's current row, and the app
                // name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, sourceId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent activityIntent = new Intent(android.content.Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(activityIntent);
                bool = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bool = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                bool = false;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bool = true;
                break;

            default:
                bool = false;
                break;
        }
        return bool || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track when the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2, fills the five sections and hides the heading, line and text of any empty one.
     * For dialog 3, starts the lookup for pendingItem: live streams use StreamInfoTask unless that
     * URI failed before, asset items use AssetInfoTask on the asset's descriptor, and other items
     * use RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View head = this.trackInfoView.findViewById(R.id.artist_heading);
                View sep = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                head = this.trackInfoView.findViewById(R.id.album_heading);
                sep = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                head = this.trackInfoView.findViewById(R.id.year_heading);
                sep = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                head = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                head = this.trackInfoView.findViewById(R.id.description_heading);
                sep = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (descText != null)
                    {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll offset is posted so it applies after the ScrollView has laid
                        // out its new text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio610137.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem localAudioItem = this.pendingItem;
            if (localAudioItem != null)
            {
                if (localAudioItem.type.isLive())
                {
                    // A live stream whose URI last failed skips the network and shows title and
                    // description only.
                    if (isNewHtml(localAudioItem.uri))
                    {
                        this.pendingItem = localAudioItem;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(TrackInfo info)
                            {
                                // A null result records the URI so the next request for the same
                                // stream is not retried.
                                if (info == null) {
                                    lastBadHtml = localAudioItem.uri;
                                }
                                showTrackInfo(localAudioItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { localAudioItem.uri });
                        return;
                    }
                    showTrackInfo(localAudioItem, TrackInfo.empty());
                    return;
                }
                this.pendingItem = localAudioItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(String album, String artist, String year)
                    {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = localAudioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = localAudioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset paths are prefixed with the playlist folder when one is set. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (localAudioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String assetPath = localAudioItem.uri;
                        String playlistFolder = (playlist != null) ? playlist.folderPath : null;
                        if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                            assetPath = playlistFolder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    showTrackInfo(localAudioItem, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { localAudioItem.uri });
                return;
            }
            // Dialog 3 prepared with no pending item, as after recreation with nothing to fetch,
            // is removed through a posted runnable rather than during preparation.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatState = getRepeatMode();
                switch (repeatState)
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

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, resumes ads and reloads according to the manager's status:
     * EXPANDED triggers a fresh expansion, SAVED a load accepting data up to 86400000 ms (24
     * hours) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio610137_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate, including the "LastBad7Html" spelling, which must stay
     * identical in both places. The scroll offset is taken from the live view only while the
     * track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service once, with bindPending guarding against a second bind, and
     * registers the three local receivers only when not already registered; onStop undoes each
     * step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;
            Intent localIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null)
        {
            // Local broadcasts reach only receivers inside this process; the filter covers state,
            // now-playing text, position, track and error notices from the audio service.
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all three receivers and drops cached views so onStart
     * starts from a clean state.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio610137_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (this.serviceBound)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws
     * controls by state: Preparing and Playing show pause, Stopped resets position and title,
     * Paused starts the blink. The STATE extra must name a PlaybackState constant, or valueOf
     * throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String localObject = intent.getAction();

            if (!Audio610137.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(localObject))
            {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(localObject)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(localObject)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(localObject)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(localObject)) {
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // Error messages reuse the title slot; a null message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent data) {
        }

    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist, re-apply the
     * stored repeat and shuffle modes, sync it into the service and redraw; LOADED also writes the
     * list back and restores the paused blink. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean same_as_initial = true;
            PlaylistStatus status;
            if ("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same_as_initial stays true only when a service exists and holds either no
                // playlist or one equal to ours, so the direct setPlaylist below never runs
                // without a service.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same_as_initial = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio610137_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (same_as_initial) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same_as_initial = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio610137_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (same_as_initial) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.Audio610137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
