/*
 * Shows a podcast episode list in a RecyclerView and controls playback, download caching, ringtone
 * assignment, sharing and a track-info dialog for it. onCreate either builds the playlist directly
 * from resource arrays or asks the playlist manager service to load or expand a saved JSON
 * playlist; the result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop saves the playlist,
 * unbinds both services and unregisters the receivers. The playlist field is shared with the
 * service, the adapter and the manager, and CacheSyncTask reconciles cache states against it in
 * the background after each bind or cache load. Track info runs through two managed dialogs:
 * dialog 3 shows progress and starts a lookup, and dialog 2 shows the result.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The adapter interfaces send row callbacks such as populateContextMenu and openEpisode back to
 * this activity. That is why refreshAdapter passes the activity three times to the
 * PlaylistAdapter2 constructor.
 */
public class Podcast_1626919729_c97c2f199d extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	
    /**
     * Shared by every instance; when true, populateContextMenu offers the download entries (groups
     * 11 and 12) for remote items that are not cached.
     */
    private static boolean showDownloadOptions = true;

	/**
	 * One checker shared by all instances; isParentReachable is its only user here, and it asks
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();
    
	/**
	 * Filled from the binder in onServiceConnected and set back to null only in onDestroy, so a
	 * non-null value does not by itself prove the binding is still live.
	 */
	private AudioService audioService;
    /**
     * audioServiceBound goes true when the connection arrives and false on disconnect or in
     * onStop. audioServiceStarted goes true as soon as a bind is requested, so onStart does not
     * ask for a second bind while the first is still pending.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    /**
     * Set on connection and cleared in onStop. The two flags below work like the audio service
     * pair: one marks a live connection, the other marks a start and bind already requested.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it when a load or expand
     * finishes. onServiceConnected replaces it with the service's own instance when the two are
     * the same playlist, and from then on both share one object.
     */
    private Playlist playlist;
    /**
     * Holds the sync started most recently. Each new start overwrites this reference, and onStop
     * cancels whichever task it holds at that moment.
     */
    private Podcast_1626919729_c97c2f199d.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is null while unregistered. onStart registers only the null ones and onStop
     * unregisters and nulls them, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and uses its action view as the
	 * progress indicator; otherwise the item is removed from the menu. It is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * autoPlayTrackIndex comes from the launch intent's "AutoPlayTrack" extra, with -1 meaning
     * none. Whichever of onServiceConnected or refreshAdapter first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set from Playlist.isExpandable over the track types and files arrays. It decides three
     * things: whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The last text put in the title view, saved so a recreated activity can show it again from
     * onCreate.
     */
    private String statusText;
    /**
     * Flipped by statusBlinker each time it runs, so the time view alternates between visible and
     * invisible.
     */
    private boolean statusVisible = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Records that a progress indicator was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the indicator once it finds the item.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True from showTrackInfo until dialog 2 is dismissed or cancelled. A restored true value
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private AdLoader currentTrackInfoSource;

    /**
     * Filled by showTrackInfo, read by onPrepareDialog to fill dialog 2, and written to the saved
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. Context group 6 sets it before showDialog(3), and it
     * is cleared when the lookup ends or is cancelled; if a non-null value is restored, onCreate
     * treats a lookup as under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a stream uri against this value; a stream whose uri equals it skips
     * the stream lookup and shows only what the item already holds.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AppUtils.getDefaultTitle when a share text comes out empty.
     */
    int playlistStartIndex = -1;
    /**
     * pendingRequestCode holds a ringtone type (1 to 3) and pendingRequestGroup holds the row
     * index. Both carry across the rationale dialog, the permission request and the write-settings
     * screen, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;

    /**
     * One toast is reused, so repeated mode changes replace the text on screen instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * The scroll offset of dialog 2. onSaveInstanceState reads it from the dialog's scroll view,
     * and onPrepareDialog scrolls back to it once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog for as long as that managed
     * dialog exists.
     */
    private View trackInfoView;

    private int trackInfoSeekFlags = -536870913;
    
    private int trackInfoSeekFlagsAlt = -536870913;

    /**
     * Each flag gates one of the context groups 1, 2 and 3 in onContextItemSelected.
     */
    private boolean readStoragePermissionPending = false;
    private boolean writeStoragePermissionPending = false;
    private boolean settingsPermissionPending = false;

    /**
     * These values serve as both the permission request codes and the switch keys in
     * requestRingtonePermission and onRequestPermissionsResult. 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    final private int setAsPlaceHolder = 1;
    final private int setAsNotification = 2;
    final private int setAsAlarm = 3;

    /**
     * Updated only by onToolbarSwatchReady, which skips a swatch of -1.
     */
    private int toolbarColor;
    
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread even when lookup callbacks come from elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastDisplayRotation = -1;

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents that differ only in extras
     * match each other, and flag 0 keeps the first one's extras, so callers pass a fresh
     * requestCode (IdGenerator.next() in group 11) to make each download carry its own index and
     * title.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is one, the manager prefix and a title when one is given. It also
     * nests a PendingIntent that loads the JSON playlist, each made with a new request code from
     * IdGenerator.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919729_c97c2f199d_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        Intent loadExtraIntent = Podcast_1626919729_c97c2f199d_PlaylistManager.createLoadIntent(context, "Podcast_1626919729_c97c2f199d_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadExtraIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever of those parts are non-empty and
     * wraps the result in the listening_to string. Example: title "Ep 5", no artist, album "Show"
     * and a date give "Ep 5 (Show, <abbreviated date>) <uri>". With no title the text is just the
     * uri, and a null item gives listening_to with an empty argument.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item!=null && item.title!=null && item.title.length()>0) {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasDate;

            shareText = item.title;
            hasArtist = (item.artist != null && item.artist.length()>0);
            hasAlbum = (item.album != null && item.album.length()>0);
            hasDate = (item.date != null && item.date.length()>0);

            // The parentheses are added only when at least one of artist, album or date is
            // present; each later part is preceded by ", " only when something comes before it.
            if (hasArtist || hasAlbum || hasDate) {
                shareText += " (";
                if (hasArtist) {
                    shareText += item.artist;
                    if (hasAlbum) {
                        shareText += ", " + item.album;
                    }
                    if (hasDate) {
                        // DateParser turns the stored string into a Date, and the formatting shows
                        // an abbreviated date with no time of day.
                        Date d = DateParser.parse(item.date);
                        shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else {
                    if (hasAlbum) {
                        shareText += item.album;
                        if (hasDate) {
                            Date d = DateParser.parse(item.date);
                            shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasDate) {
                            Date d = DateParser.parse(item.date);
                            shareText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                    }
                }
                shareText += ")";
            }
            if (shareText.length()>0) shareText += " ";
            // The uri always follows the title after one space, so the shared text points at the
            // episode itself.
            shareText += item.uri;
        } else if (item!=null && item.uri!=null && item.uri.length()>0) {
            // An item without a title still shares its uri on its own.
            shareText = item.uri;
        }
        // Every return path goes through listening_to, including the empty one.
        return getString(R.string.listening_to, shareText);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Stores type and index before anything else, because the rationale dialog, the permission
     * result and onActivityResult all read them later. If WRITE_EXTERNAL_STORAGE is missing, it
     * shows a rationale or requests the permission directly, using type as the request code. If
     * the permission is already granted, it applies the ringtone at once and clears the pending
     * values.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestGroup = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform answers true here after the user has once declined, so the rationale
            // explains the request before the system dialog appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode equals type, so
                                // onRequestPermissionsResult maps the answer back to the same
                                // ringtone kind.
                                ActivityCompat.requestPermissions(Podcast_1626919729_c97c2f199d.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending pair, so a later
                                // settings result or permission answer does not act on this
                                // request.
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog opens straight away; the answer
                // arrives in onRequestPermissionsResult under request code type.
                ActivityCompat.requestPermissions(Podcast_1626919729_c97c2f199d.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: type 2 (setAsNotification) calls setAsRingtone with TYPE_NOTIFICATION. Any
            // other type sets nothing, but the pending pair is cleared either way.
            switch (type) {
                case setAsPlaceHolder:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case setAsNotification:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case setAsAlarm:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Asks the manager to load the JSON playlist if it is no older than age milliseconds. It
     * answers with PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expand.
     */
    private void startPlaylistLoad(long age) {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.action.LOAD", null, Podcast_1626919729_c97c2f199d.this, Podcast_1626919729_c97c2f199d_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919729_c97c2f199d_playlist.json");
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(i);
    }

    /**
     * Clears the lookup references first, so cancelling the progress dialog no longer reaches a
     * finished lookup. The rest is posted to uiHandler because lookup callbacks may arrive off the
     * UI thread. The posted code removes dialog 3, fills the info fields and shows dialog 2.
     * Passing TrackInfo2.empty(), which is compared by reference, or null gives a title-only
     * dialog with no listener statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler!=null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Example: title "Ep 5" with description "Live" becomes "Ep 5", two line
                        // separators, then "Live".
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics text has five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate. Each is
                        // a formatted string resource joined by the platform line separator.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three rows for every lookup that goes through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top rather than at the offset of the
                    // previous dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is managed, so onPrepareDialog copies the fields just set into its
                    // views before it appears.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    void showTrackInfo(AudioItem item, StreamMetadata metaData) {
        // The cast needs metaData to be a TrackInfo2 or null; anything else throws
        // ClassCastException. A null value takes the title-only branch.
        showTrackInfo(item, (TrackInfo2) metaData);
    }

    // Clears the task references, so cancelling the progress dialog no longer reaches the lookup.
    void stopInfoProgress() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    void updateTrackInfoRateText() {
        removeDialog(2);
    }

    // The info dialog opens at its top.
    void updateProgressBar() {
        trackInfoScrollY = 0;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument. Back or
     * an outside touch calls cancelListener instead, so every caller must clear its pending state
     * in both places.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, and false for a null uri. For
     * example, while lastBadHtml is null every stream with a uri counts as new and gets the stream
     * lookup.
     */
    private boolean isNewBadHtml(String testUri) {
        return testUri!=null && !testUri.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot write system settings. On OK it opens the manage-write-settings
     * screen for this package with request code 50. onActivityResult then resumes with
     * requestRingtonePermission using the stored type and index, provided the right was granted.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestGroup = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app only,
                                // instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
    }

    // keeps the service's current track when it plays from the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service holds no playlist,
        // the new list is handed over directly, with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's list is the object this activity already holds, only the
                // playback state is copied. Otherwise the new list is adopted only when
                // isSamePlaylist matches, and a different playlist leaves the service untouched
                // through the early return.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if the item at that index is the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri. Example: the service plays
                    // an episode stored at 4 that sits at 6 in the reloaded list, so the index
                    // becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copying the service's state lets the adapter show the same play, pause or stop
                // state on the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Player type 2 is the value this activity uses in every play request.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it. The view is looked up lazily because
     * playTrack and onStop clear titleView.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView==null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView!=null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Applies the mode to the service and to the local list, then stores the mode's name under
     * REPEAT_MODE in a private preferences file. commit writes synchronously. A null or empty
     * message changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService!=null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length()>0) {
            if (message!=null && message.length()>0) {
                // The shared toast is created once with empty text and then reused with setText.
                if (toast==null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast!=null) {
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
        // The service's list is changed only when it is a different object from the local list, so
        // a shared instance is not shuffled twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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
     * Marks index as current, gets the row's item through the adapter and hands the playlist to
     * the service. It then starts a play intent for that index. Nothing is sent if the adapter has
     * no item there or the service is null; note that recyclerView must already be set here.
     */
    private void playTrack(int index) {
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = adapter!=null ? adapter.getItem(index) : null;
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayerActive(true);
            // The action and class come from the service itself, so the request goes back to the
            // same service type that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            if (audioCacheService!=null) {
                // A cached progress of 0 or more becomes SEEK_TO, so an episode resumes where the
                // cache last recorded it; a negative value means nothing is stored.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress>=0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Clears the cached title view so the next setTrackTitle looks it up again.
            titleView = null;
            // we might need to bind because we don't have a connection yet
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream; the isNotCellular check then applies to
     * TYPE_RINGTONE only. Each failure shows a long toast. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the type, and it reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no file to copy, so the toast names the kind of sound
                    // through ringtoneTypeName.
                    if (item.sourceType.isStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isNotCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The folder travels with the item so the service can resolve a relative
                        // uri, the same way onPrepareDialog prefixes asset names.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Its callers pass only those constants,
     * and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * On connection it takes the service from the binder's serviceReference. A service with no or
     * an empty list gets this list. A service on the same playlist has its instance adopted by the
     * activity and the adapter, so both sides share one object. A service on a different playlist
     * keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; a different binder type fails on this
            // cast.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as no list, so this activity's list takes over the
                // player.
                if (servicePlaylist==null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayerActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, local changes such as shuffle or repeat change the service's
                    // list directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayerActive(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Rows can show playing or paused only once the service is known, so the cache
                // states are reconciled again.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask!=null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // An explicit auto-play index wins over the pending flag; either way the request
                // is consumed so it cannot fire twice.
                if (autoPlayTrackIndex>=0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file first and then merges this podcast's own
     * cache file into it. The order matters because loadAndMerge combines into the file that is
     * selected. It then gives the adapter the cache and starts a sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919729_c97c2f199d_cache.dat");
            // Reactivates the player only when the service is already playing this playlist.
            if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayerActive(true);
            }
            // The adapter queries the cache for each row's download state, so it needs the live
            // service.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setCacheService(audioCacheService);
            }
            // Cache states may be out of date after the merge, so they are reconciled against the
            // playlist in the background.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask!=null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // Detaches the cache from the adapter so rows stop querying a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	audioCacheBound = false;
            currentTrackInfoSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setCacheService((AdLoader) null);
            }
        }
    };

    /**
     * The runnable flips the time view between visible and invisible each time BlinkTimer runs it,
     * and does nothing until the time view has been found.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Saving on every pause means the scroll position and current track survive even if the
     * process dies before onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

	/**
	 * Lowercases the fixed word and appends "_event", giving "podcast_event".
	 */
	private static String getEventName() {
		String name = "Podcast";
	    return name.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919729_c97c2f199d_activity_title);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registers a new playlist shell with the manager as its current playlist, set before the
     * service starts. The shell holds the name, manual source, shuffle mode, repeat off and the
     * episode item class. It then sends EXPAND with the four resource arrays and asks for a save
     * afterwards. The indicator keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919729_c97c2f199d_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast_1626919729_c97c2f199d/podcast_playlist_147";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d_Episode";
        Podcast_1626919729_c97c2f199d_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919729_c97c2f199d_track_files);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919729_c97c2f199d_track_titles);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919729_c97c2f199d_track_descriptions);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919729_c97c2f199d_track_types);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919729_c97c2f199d_playlist.json");
        // SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does
        // not call savePlaylist itself.
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startProgressIndicator();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. A null
     * cache service keeps whatever cache the adapter already has. It then restores the scroll
     * position and settles any pending auto-play. The auto-play plays only when the service is
     * loading, or is paused on a different playlist. Example: with index 3 pending and the service
     * paused on another list, track 3 plays; if it is playing this list, the request is dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created with the activity in three listener roles and the episode row
        // layout; audioCacheService may still be null at this point.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1626919729_c97c2f199d));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist!=null && audioService!=null) {
            // The index is reset even when nothing plays, so a later refresh cannot start it
            // unexpectedly.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode= playlist.shuffleMode;
            } else if (audioService!=null) {
                shuffleMode= audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the content ad layout after the base class has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable lists it resumes ads and reads the manager's stored status. EXPANDED starts a
     * fresh expand and SAVED reloads a file up to one day old; any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast_1626919729_c97c2f199d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved file older than one day counts
                // as stale.
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, so row 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service exists, a playlist exists and isSamePlaylist matches the
     * service's list. Prev and next use it to choose between the service and the local list, and
     * AudioServiceReceiver uses it to ignore other players' broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. If the right is now granted and a type and index are still
     * pending, the flow continues to the storage permission step; otherwise the pending pair is
     * dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestGroup);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestGroup = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 writing system settings needs a separate grant that the user gives in
            // Settings. Before that the manifest permission alone is enough, so the method returns
            // true.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isNotCellular() {
        TelephonyManager telNetMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telNetMgr==null || telNetMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state string with MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows goto_current_track only when the service plays this playlist and a current index
     * exists, the same test that onOptionsItemSelected repeats.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showIt = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    showIt = true;
                }
            }
            item.setVisible(showIt);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Restores saved fields, reads the auto-play index from a fresh launch intent, then picks the
	 * load path. If the manager is idle, an expandable list loads from JSON and a plain one is
	 * built from the resource arrays and shown at once. If the manager is busy, the activity waits
	 * for its broadcast and shows progress if an expand is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Needed before onStart registers the four receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919729_c97c2f199d_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingInfo = false;
        if (savedInstanceState!=null) {
            // A restored dialog-2 state or lookup item later forces a load with maximum age 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load, save or expand already in progress in the manager will broadcast its result, so
        // starting another one here is skipped.
        if (!Podcast_1626919729_c97c2f199d_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1626919729_c97c2f199d_track_types, R.array.Podcast_1626919729_c97c2f199d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 forces a reload when the info dialog was open or a lookup was running;
                // otherwise a saved file up to one day old (86,400,000 ms) is reused.
                startPlaylistLoad(showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A list that needs no expanding is built straight from the resource arrays, so it
                // can be shown without a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast_1626919729_c97c2f199d/podcast_playlist_147";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast_1626919729_c97c2f199d_track_files,
                        R.array.Podcast_1626919729_c97c2f199d_track_titles,
                        R.array.Podcast_1626919729_c97c2f199d_track_descriptions,
                        R.array.Podcast_1626919729_c97c2f199d_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1626919729_c97c2f199d_track_types, R.array.Podcast_1626919729_c97c2f199d_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1626919729_c97c2f199d_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }
        // Makes the volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastDisplayRotation = defaultDisplay.getRotation();
        }
	}

    /**
     * Refreshes the stream type and binds the audio service with a START action. It starts and
     * binds the cache service, or re-selects the cache files if that service is still bound. It
     * registers each receiver that is not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // Both flags must be clear, so a bind still in flight is not requested a second time.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority for as long as this activity
            // holds the binding; startService also lets it outlive the unbind in onStop.
            bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService !=null) {
            // While already bound, selecting and merging the files again brings in any changes
            // made since the last start.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919729_c97c2f199d_cache.dat");
        }
        // Cache broadcasts cover download, status, already-cached, delete, load, cancel and error
        // events; all of them arrive in AudioCacheServiceReceiver.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver!=null) localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }
        if (setRingtoneReceiver==null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the sync and
     * unbinds the audio service, then detaches and saves the cache before unbinding it. Finally it
     * unregisters all four receivers and forgets the cached views, so onStart can repeat the whole
     * setup.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1626919729_c97c2f199d_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling with interrupt lets the loop in doInBackground stop at its next isCancelled
        // check.
        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter drops the cache first, so no row queries it after the unbind below.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter!=null) {
            adapter.setCacheService((AdLoader) null);
        }
        // The cache is saved before the binding is released.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after restart, because these cached references are cleared
        // here.
        titleView = null;
        progressBar = null;
        stopProgressIndicator();
    }

    /**
     * Makes the current list the manager's current playlist and then sends SAVE for the JSON file;
     * the resulting PLAYLIST_SAVED broadcast triggers nothing in this activity.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.action.SAVE", null, Podcast_1626919729_c97c2f199d.this, Podcast_1626919729_c97c2f199d_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919729_c97c2f199d_playlist.json");
        Podcast_1626919729_c97c2f199d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * With the refresh item present, its action view is expanded as the indicator. Without it,
     * only progressActive is set, and onCreateOptionsMenu starts the indicator later.
     */
    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes player buttons. Play, pause and stop go to the service, which must exist. Prev and
     * next go to the service when it plays this list and otherwise move the local current track.
     * Shuffle toggles between two modes, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService!=null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the service is asked for track 0.
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast_1626919729_c97c2f199d");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService!=null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService!=null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is not on this list, the local current track moves and
                    // every row is redrawn to show the new position.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist!=null){
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The current mode is the playlist's, or getShuffleMode() when there is none.
                    // SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, and the
                    // toast says which.
                    Playlist.ShuffleMode newShuffleMode = (playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                    } else {
                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));

                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Example: ONE_TRACK advances to ALL_TRACKS with the "repeating all songs"
                    // toast; without a playlist the cycle starts from OFF.
                    Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (newRepeatMode) {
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
                    break;
                }
            }
		}
	}

    /**
     * Inflates the list menu and shows share as an always-visible icon. The refresh item is kept
     * only when needRefreshAction is set, and a progress request that arrived before the menu
     * existed is started now. The base class gets a three-argument call with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's own three-argument overload instead of the platform's
        // one-argument method.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handles share, refresh, go-to-current, preferences, stop and the repeat and shuffle items.
	 * An item counts as consumed if handled here, and everything else goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share: {
            String shareText = "";
            // Sharing prefers what the service is playing. The service title is used unless it is
            // the no_track placeholder, and the current item's uri is appended after a space.
            if (audioService!=null && audioService.hasTrack()) {
                String nowPlaying = audioService.getTitle();
                if (nowPlaying != null && nowPlaying.length()>0 && !nowPlaying.equals(getString(R.string.no_track))) shareText = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareText.length()>0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                // Without a service track, the playlist's current item is formatted by
                // buildShareText.
                shareText = buildShareText(playlist.getCurrentItem());
            }
            // An empty text falls back to listening_to with the app's default title.
            if (shareText.length()==0) {
                shareText = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, playlistStartIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            consumed = true;
			break;
		}
		case R.id.refresh: {
            // Saves the scroll position before the expand replaces the list, so refreshAdapter can
            // scroll back to it.
            savePlaybackState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919729_c97c2f199d");
			consumed = true;
			break;
		}
		case R.id.goto_current_track: {
            boolean found = false;
            if (playlist!=null && audioService!=null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    found = true;
                    // CLEAR_TOP reuses an episode screen already in the back stack. The manager's
                    // current playlist is set before launch so that screen works on this list.
                    Intent intent = new Intent(this, Podcast_1626919729_c97c2f199d_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1626919729_c97c2f199d_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }
            if (!found) {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
            consumed = true;
			break;
		}
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			consumed = true;
			break;
		}
		case R.id.stop: {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			consumed = true;
			break;
		}
		// The repeat items need a playlist, so without one the selection falls through to super.
		case R.id.repeat_mode_off: {
            if (playlist!=null) {
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
			    consumed = true;
            }
			break;
		}
		case R.id.repeat_mode_all: {
            if (playlist!=null) {
			    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    consumed = true;
            }
			break;
		}
		case R.id.repeat_mode_single: {
            if (playlist!=null) {
			    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    consumed = true;
            }
			break;
		}
		// The shuffle items need no playlist, because setShuffleMode checks for null itself.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newShuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newShuffleMode, null);
			break;
		}
		}
		// An item that was not handled above, or a repeat item chosen without a playlist, goes to
		// the base class.
		return consumed || super.onOptionsItemSelected(item);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves everything onCreate reads back. The keys must match that method exactly, including
	 * "LastBad7Html". The scroll offset is read from the dialog's scroll view only while dialog 2
	 * is showing, so otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is running, and a restored non-null item forces a
        // fresh playlist load.
        if (gettingTrackInfo!=null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 is the info dialog, with its view kept in trackInfoView; both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup. Managed dialogs are created once per id until removeDialog, so onPrepareDialog fills
     * them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                d = dialogBuilder.create();
                break;
            }
            case 3: {
                d = new ProgressDialog(this);
                ((ProgressDialog)d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)d).setIndeterminate(true);
                ((ProgressDialog)d).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The check on the task keeps a cancel that comes after the lookup
                        // finished from doing anything. removeDialog makes the next showDialog(3)
                        // build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Ids other than 2 and 3 go to the base class.
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * For dialog 2 it copies the info fields into the view and hides each row whose value is null
     * or empty. For dialog 3 it starts the lookup that matches the item's kind. It runs on every
     * showDialog, so a lookup starts each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        TextView tv;
        if (id == 2) { // track info dialog
            // Nothing is filled once the dialog has been dismissed or before its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each row has a heading, a divider line and a text view. All three switch
                // together between VISIBLE and GONE, so an empty value leaves no blank gap. The
                // album, year, statistics and description rows below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length()>0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length()>0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length()>0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length()>0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description text
                        // has its full height and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Streams use StreamInfoTask unless their uri is the last one that failed. Assets go
            // through AssetInfoTask with a file descriptor, and all other items go through
            // RemoteInfoTask. With no item set, the progress dialog is removed right away and a
            // toast says so.
            if (gettingTrackInfo!=null) {
                final AudioItem item = gettingTrackInfo;
                if (item.sourceType.isStream()) {
                    // A stream whose uri matches lastBadHtml skips the network lookup and shows
                    // only the item's own fields.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        // The listener calls back into this activity, which ends the lookup
                        // through showTrackInfo.
                        StreamInfoTask.Listener callback = new Podcast_1626919729_c97c2f199d$TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // skip the stream info task - just show the dialog from what we have
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    TrackInfoListener callback = new Podcast_1626919729_c97c2f199d$TrackInfoLoadedListener(this, item);

                    // Asset items are read through a file descriptor, and every other non-stream
                    // item is looked up by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed. Example: folder "audio" and uri
                            // "ep1.mp3" give "audio/ep1.mp3".
                            if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, as with a compressed asset.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // An asset that cannot be opened shows the item's own title and description.
                            e.printStackTrace();
                            // The lookup references are cleared before the fallback runs, so
                            // cancelling the progress dialog no longer reaches the failed task.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast_1626919729_c97c2f199d$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item set there is nothing to look up, so the error runnable is posted to
                // the UI thread.
                if (uiHandler!=null) {
                    uiHandler.post(new Podcast_1626919729_c97c2f199d$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Cancels any lookup so its callback does not update a destroyed screen. It clears the item
     * and drops the service reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Delegates to the shared checker with the "material" parent name.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    /**
     * Reads the service position into the progress bar and time view, showing "0:00" when the
     * position is -1. It posts itself again after 1000 ms while the service is playing, so it
     * stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService!=null && progressBar!=null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(currentTimeText);
                    }
                } else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // The bar is set to the raw position, so its maximum must use the same unit as
                // getPosition.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Request codes 1 to 3 match the ringtone types, and a grant applies the ringtone to the
     * stored row index. Other codes go to super. The pending pair is cleared after every answer,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case setAsPlaceHolder:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case setAsNotification:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case setAsAlarm:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * populateContextMenu builds each entry with the group as the action and the item id as the
     * row index; an id of -1 goes straight to super. Groups 1 to 3 set ringtones, 4 shares, 6
     * shows info, 11 to 13 handle downloads, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and
     * 19 deletes the cached file. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case -1:
                return super.onContextItemSelected(item);
            default: {
                int index = item.getItemId();
                switch (item.getGroupId()) {
                    case 1: {
                        if (readStoragePermissionPending) {
                            // With write-settings access the flow goes straight to the storage
                            // permission. Without it, the user is first sent to the settings
                            // screen, and onActivityResult resumes from there.
                            if (canWriteSettings()) {
                                requestRingtonePermission(setAsPlaceHolder, index);
                            } else {
                                requestSettingsPermission(setAsPlaceHolder, index);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (writeStoragePermissionPending) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(setAsNotification, index);
                            } else {
                                requestSettingsPermission(setAsNotification, index);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (settingsPermissionPending) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(setAsAlarm, index);
                            } else {
                                requestSettingsPermission(setAsAlarm, index);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Shares the text of the chosen row rather than the current track, and
                        // falls back to the default title when the text is empty.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist!=null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null) {
                                    String shareText = buildShareText(item1);
                                    if (shareText.length()==0) {
                                        shareText = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, playlistStartIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast toast = Toast.makeText(Podcast_1626919729_c97c2f199d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                Toast toast = Toast.makeText(Podcast_1626919729_c97c2f199d.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    // Stores the row's item and shows the progress dialog, whose onPrepareDialog
                    // starts the lookup.
                    case 6: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                gettingTrackInfo = item2;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (playlist!=null) {
                            AudioItem item2 = playlist.getItem(index);
                            // Download-and-play applies only to remote items that are not streams.
                            if (item2 != null && item2.isRemote() && !item2.sourceType.isStream()) {
                                // The fresh request code keeps this PendingIntent's index and
                                // title separate from earlier ones, so the cache service can start
                                // playback at the right row once the file arrives.
                                int requestCode = IdGenerator.next();
                                PendingIntent pendingIntent = buildPendingIntent(this, playlist, index, item2.title, requestCode);
                                if (pendingIntent != null) {
                                    // A bound cache takes the call directly; otherwise a DOWNLOAD
                                    // intent carries the uri, the AUTOPLAY flag and the
                                    // PendingIntent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(item2.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919729_c97c2f199d");
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        break;
                    }
                    // The same download path without autoplay; the result comes back as DOWNLOADED
                    // or ERROR broadcasts to AudioCacheServiceReceiver.
                    case 12: {
                        if (playlist!=null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null && item2.isRemote() && !item2.sourceType.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13: {
                        if (playlist!=null && audioCacheService !=null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                        break;
                    }
                    // Stream and Play both go through playTrack, which seeks to any progress the
                    // cache has recorded.
                    case 14:
                    case 15: {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast_1626919729_c97c2f199d");
                        break;
                    }
                    // Pause and stop act only on the row the service is playing from this
                    // playlist; any other row is ignored.
                    case 16: {
                        if (audioService!=null && playlist!=null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 2;
                                audioService.setPlayerActive(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService!=null && playlist!=null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 2;
                                audioService.setPlayerActive(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 18: {
                        if (audioService!=null && playlist!=null) {
                            boolean reloadList = false;
                            // On the current track the player seeks to 0 and the cache progress is
                            // reset as well. On any other row only the stored progress is reset,
                            // which needs the cache. The list is redrawn only if something
                            // changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                reloadList = true;
                                audioService.playerType = 2;
                                audioService.setPlayerActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService!=null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                            } else if (audioCacheService!=null) {
                                reloadList = true;
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            if (reloadList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter!=null) adapter.notifyDataSetChanged();
                            }

                        }
                        break;
                    }
                    // Deletes through the bound cache, or through a DELETE intent when unbound.
                    // The DELETED broadcast then shows a toast for rows of this playlist.
                    case 19: {
                        if (playlist!=null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(item2.uri);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                break;
            }
        }
        // Every handled group returns true, so the base class does not handle the item again.
        return true;
    }

    /**
     * Builds the context menu for a row with each entry's group set to the action and its id set
     * to the row index. Without a bound cache only the header and share are added. An invalid
     * index gives an empty menu.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist!=null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService!=null) {
                boolean samePlaylist = false;
                boolean isCurrent = false;
                // This branch covers remote items that are not local and have no cached file.
                // Download and stream entries depend on the cache state, and play controls depend
                // on the service.
                if (audioItem!=null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.hasCachedFile(audioItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing. Example: state NONE offers both download entries,
                        // while DOWNLOADING offers only cancel.
                        boolean downloadable = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            // Download-and-play is hidden while the item is streaming; a plain
                            // download is still offered.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service plays this playlist and
                    // isCurrent matches the index.
                    samePlaylist = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrent = samePlaylist && playlist.isCurrent(index);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while it is playing or paused, and rewind
                    // appears only past position 0. For other rows rewind appears when the cache
                    // holds progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService!=null && audioService.getPosition()>0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri)>0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items the play controls follow the playlist's stored
                    // playbackState instead of asking the service.
                    samePlaylist = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrent = samePlaylist && playlist.isCurrent(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered for every row except the current one while it is Playing.
                    if (!isCurrent || playbackState!= AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService!=null && audioService.getPosition()>0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri)>0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the item.
                    if (audioItem!=null && audioCacheService.hasCachedFile(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores negative indexes. It makes this list the manager's current playlist and hands the
     * episode launch, with CLEAR_TOP, to AdManager.runWithAd.
     */
    @Override
    public void openEpisode(int index) {
        if (index>=0) {
            Intent intent = new Intent(this, Podcast_1626919729_c97c2f199d_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast_1626919729_c97c2f199d_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.runWithAd(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * A swatch of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarColor = swatch;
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

    /**
     * Installs the lists the manager delivers. A load installs the list and saves it back; a
     * failed load starts an expand; an expand installs the list and stops the indicator. An ERROR
     * stops the indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service has no
                // list or plays the old one.
                boolean playFlag = audioService!=null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist instead of
                // the broadcast intent.
                Playlist current = Podcast_1626919729_c97c2f199d_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    // Every delivered list starts with repeat off and the current shuffle mode,
                    // whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the current index it
                    // copies from the service is already set when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is written back to the file.
                    savePlaylist();
                    // When the service had no list or played the old one, it is moved onto the new
                    // object.
                    if (playFlag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                     supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playFlag = audioService!=null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Podcast_1626919729_c97c2f199d_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playFlag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The indicator stops even when the manager returns no playlist.
                stopProgressIndicator();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with cache events. STATUS_CHANGE redraws the list, DELETED shows a
     * toast for a uri in this playlist, a LOADED event for either cache file starts a sync and
     * redraws, and ERROR shows any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();
    		if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

    			String downloadUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUri !=null && downloadUri.length()>0) {
                    if (playlist!=null) {
                        playlist.indexOf(downloadUri);
                    }

                }
    		} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length()>0) {
                    if (playlist!=null && playlist.indexOf(deletedUri)!=-1) {
                        Toast.makeText(Podcast_1626919729_c97c2f199d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
    			// Only the shared cache file and this podcast's own file trigger a sync; other
    			// files are ignored.
    			if (filename!=null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919729_c97c2f199d_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask!=null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter!=null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            
    		} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)){
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message!=null && message.length()>0) {
                    Toast toast = Toast.makeText(Podcast_1626919729_c97c2f199d.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
    		}
    	}
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the bar and time text, and ERROR shows its message in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar!=null) {
                    // A missing position extra reads as 0, which shows as the start of the track.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    String currentTimeText = TimeFormatter.format(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView!=null) {
                        currentTimeView.setText(currentTimeText);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)){
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message!=null) {
                    // Writing through setTrackTitle also stores the message as statusText, so it
                    // survives recreation.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cached item's state in line with
     * the service and the keep-offline setting. The result says whether anything changed, and
     * onPostExecute redraws the list on the UI thread only in that case. It reads the playlist and
     * audioService fields while the UI thread may be changing them.
     */
    final class CacheSyncTask extends AsyncTask {

    	public CacheSyncTask() {
    	}

        /**
         * Returns Boolean true when any cache state changed; a missing playlist or cache gives
         * false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once, so clearing the field in onStop does not affect this walk.
            final AudioCacheService audioCacheService = Podcast_1626919729_c97c2f199d.this.audioCacheService;
            if (playlist != null && audioCacheService !=null) {
                // isKeepOffline feeds every keepFile test below; when it is false, no cached file
                // is kept as retained.
                boolean isCellular = NetworkState.isKeepOffline();
                boolean autoDownloadEnabled = NetworkState.isAutoDownloadEnabled();
                if (audioService!=null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the current item
                    // for the whole walk.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The cancel check runs once per row, so a cancelled task stops after at most
                    // one more item.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // A file is kept only when keep-offline is on, the cache entry
                                    // has a non-empty file name and that file exists at
                                    // getFilePath. Example: keep-offline off means every retained
                                    // item is released.
                                    boolean keepFile = isCellular && audioCacheService!=null && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!keepFile) {
                                        audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item that is not retained becomes retained if
                                    // its file is kept, and otherwise drops to NONE; both count as
                                    // a change.
                                    boolean keepFile = isCellular && audioCacheService!=null && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keepFile) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the status field of the cacheItem fetched at the top
                                // of this row's step.
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // With auto-download on, queued remote items that are not streams
                                // start downloading here.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.sourceType.isStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING on any row other than the service's
                                    // current track is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; other service states leave the status
                            // alone.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // audio service not bound
                    int size = playlist.size();
                    // Without a service only the retained and downloaded states are reconciled.
                    // The continue statements skip rows with a kept file or a status other than
                    // DOWNLOADED, so changed is set only when an entry was actually updated.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean keepFile = isCellular && audioCacheService!=null && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keepFile) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) continue;
                                    boolean keepFile = isCellular && audioCacheService!=null && cacheItem.fileName!=null
                                            && cacheItem.fileName.length()>0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keepFile) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return changed ? true : false;
        }

    	@Override
    	protected final void onCancelled() {
		}

        /**
         * Runs on the UI thread, and redraws only when the task was not cancelled, something
         * changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changedCacheState = (Boolean)result;
            if (!this.isCancelled() && changedCacheState && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
