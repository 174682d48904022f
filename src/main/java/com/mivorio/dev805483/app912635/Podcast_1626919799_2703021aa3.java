/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService and
 * handles downloads through a bound AudioCacheService. The playlist is either built on the spot
 * from resource arrays or requested from Podcast_1626919799_2703021aa3_PlaylistManager, which
 * answers with local broadcasts. PlaylistManagerReceiver then swaps in the new Playlist, lines it
 * up with the list the audio service is running and refreshes the adapter. onStart binds both
 * services and registers four receivers, and onStop saves state, cancels CacheSyncTask, unbinds
 * and unregisters, so the two must stay paired. CacheSyncTask checks cache entries against files
 * on disk and the player's state, while the row and options menus route to play, download,
 * ringtone, share and a two-dialog track-info lookup whose state survives rotation in the saved
 * bundle.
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
 * Acts as its own row-click, context-menu and ad listener for PlaylistAdapter2, so the adapter
 * calls back into onItemClick and onCreateItemContextMenu with a row position. Most state lives in
 * instance fields shared by the two service connections, the four broadcast receivers and the
 * background CacheSyncTask. The two static fields are shared by every instance of this screen.
 */
public class Podcast_1626919799_2703021aa3 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
    /**
     * Static switch read by onCreateItemContextMenu. When it is false, the Download and
     * Download-and-play entries are left out for remote tracks, while Stream, Cancel download and
     * the playback entries still follow their own checks.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One checker shared by every instance. isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setStatusText. It is saved under "StatusText" and put back on the track
     * title view in onCreate after a rotation.
     */
    private String statusText;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Nearly every caller
     * checks it for null, because a request made before the bind completes has no service to talk
     * to.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each requested flag is raised before bindService, so a second onStart that comes before
     * onServiceConnected does not bind again. onStop clears both flags of a pair after unbinding.
     */
    private boolean cacheServiceBound, cacheBindRequested;

    /**
     * Set when cacheServiceConnection connects and cleared in onStop after unbinding. While it is
     * null, the download and delete actions send an intent that starts the cache service instead
     * of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * The sync most recently started. Each new start overwrites this reference, so onStop can only
     * cancel the latest one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it must refer to the track-info dialog built
     * last.
     */
    private View dialogView;

    /**
     * What the track-info dialog shows. showTrackInfo or applyTrackInfoFields write these fields,
     * and they are copied into the saved bundle so the dialog can be rebuilt after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a lookup for this item is pending. It is saved as the "GettingTrackInfo"
     * parcelable, and finding it on restore makes onCreate treat a lookup as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and the failure paths clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewBadHtml and kept across rotation under "LastBad7Html". It
     * is declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String trackUrl;

    /**
     * True when Playlist.isExpandable reports that the track list comes through PlaylistManager.
     * It decides whether onStop saves the list and whether onRestart reloads or expands it, and it
     * is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Checked after the adapter gets a list and when the audio service connects. When it is set
     * and no specific autoPlayTrack is waiting, row 0 may be played, and the flag is then cleared.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null once the menu has removed it. refreshPending records a
     * request to animate that came before the item existed, and refreshNeeded decides whether the
     * item stays in the menu. Both flags are saved in the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog holds new content. onPrepareDialog fills the views only
     * while it is set, and the OK button or cancelling clears it.
     */
    boolean trackInfoChanged;
    /**
     * The list shown by the adapter. It can be replaced by the service's own object on connect or
     * by the object PlaylistManager hands over in its broadcasts, so code should read the field
     * again rather than keep an old reference.
     */
    private Playlist playlist;
    private AdLoader adLoader;

    /**
     * Passed to AppUtils.getShareName to build the fallback share text when no track text is
     * available.
     */
    int shareSource = -1;
    /**
     * Remember which ringtone action and which row are waiting for a permission answer, with -1 in
     * both meaning nothing is pending. The type value doubles as the permission request code, so
     * onRequestPermissionsResult can pick the ringtone kind from the code alone.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private DownloadMode downloadMode = DownloadMode.STREAM;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so quick taps change its text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int statusTextColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested is raised at bind time,
     * so onStart and playTrack do not issue a second bind while one is pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification and alarm cases in onContextItemSelected. A case whose flag
     * is off does nothing, but it still counts as handled.
     */
    private boolean setRingtoneEnabled = false;
    private boolean setNotificationEnabled = false;
    private boolean setAlarmEnabled = false;
    /**
     * contextShareEnabled adds the Share row entry and allows its action. optionsShareEnabled
     * keeps the toolbar share item; when it is false, onCreateOptionsMenu removes that item.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. Track-info results are
     * posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start,
     * with -1 meaning none. It is used once, by whichever of updateAdapter and the audio service
     * connection first finds both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Codes 1 to 3 are both permission request codes and pendingPermissionType values, one per
     * ringtone kind. Code 50 is the request code of the system write-settings screen, which
     * onActivityResult handles.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the row context menu. onContextItemSelected switches on the group id, while the
     * item id carries the row position.
     */
    private static final int CM_SET_RINGTONE = 1;
    private static final int CM_SET_NOTIFICATION = 2;
    private static final int CM_SET_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_SHOW_TRACK_INFO = 6;
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;

    /**
     * Ids of the two managed dialogs: the filled track-info dialog and the progress dialog shown
     * while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sent with every play request built here and assigned to the service's requestedPlayerType.
     */
    private static final int PLAYER_TYPE_LOCAL = 2;

    /**
     * Kinds passed to SetRingtoneService. getRingtoneTypeName names them and accepts only these
     * three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Extra keys shared with the audio and cache services. FROM_URI_EXTRA carries a track uri both
     * ways: in download and delete requests, and in the cache service's broadcasts.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "com.mivorio.dev805483.app912635.extra.FROM_URI";

    /**
     * Views looked up lazily by setStatusText and setCurrentTimeText. onStop clears seekBar and
     * trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    /**
     * Last swatch color reported by onToolbarSwatchReady other than -1.
     */
    private int toolbarColor;

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
     * for an equal intent and the same request code is returned with its old extras. This is why
     * the download-and-play action passes a fresh code from IdGenerator.nextId() for each request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist inPlaylist, int trackIndex, String lastTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, inPlaylist, trackIndex, lastTitle);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the AudioService PLAY request with the track index, the local player type, the
     * playlist id when a playlist is given, the manager's key prefix and the title when it is
     * non-empty. It also embeds a PendingIntent that asks PlaylistManager to load the saved json
     * playlist, so the service can obtain the list itself when it runs the request later. With a
     * null playlist only the id extra is left out.
     */
    private static Intent createPlayIntent(Context context, Playlist inPlaylist, int trackIndex, String lastTitle) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
        intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LOCAL);
        if (inPlaylist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", inPlaylist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919799_2703021aa3_PlaylistManager.getKeyPrefix());

        if (lastTitle != null && !lastTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", lastTitle);
        }

        Intent loadIntent = Podcast_1626919799_2703021aa3_PlaylistManager.createLoadIntent(context, "Podcast_1626919799_2703021aa3_playlist.json");
        // A new request code on each call keeps this load PendingIntent from matching an earlier
        // one and reusing its extras.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds share text inside the listening_to string. With a title, any details follow in
     * parentheses in the order artist, album, date, and then a space and the uri; title "Ep 1",
     * artist "Host", album "S1" and no date give "Ep 1 (Host, S1) " followed by the uri. With no
     * title only the uri is used, and a null item or an empty uri gives an empty inner text.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            // Add artist, album and date if available
            trackText = audioItem.title;

            // Only a non-empty title gets the bracketed details. A null or empty title falls to
            // the uri-only branch below.
            if (trackText != null && trackText.length() > 0) {
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    trackText += " (";

                    if (hasArtist) {
                        trackText += audioItem.artist;

                        if (hasAlbum) {
                            trackText += ", " + audioItem.album;
                        }

                        if (hasDate) {
                            // The date string is parsed by DateParser, and DateUtils formats it as
                            // a localized date with an abbreviated month.
                            Date itemDate = DateParser.parse(audioItem.date);
                            trackText += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasAlbum) {
                        trackText += audioItem.album;

                        if (hasDate) {
                            Date itemDate = DateParser.parse(audioItem.date);
                            trackText += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasDate) {
                        Date itemDate = DateParser.parse(audioItem.date);
                        trackText += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    trackText += ")";
                }

                // Now add the track's uri
                if (trackText.length() > 0) {
                    trackText += " ";
                }

                trackText += audioItem.uri;
            }
            else {
                // No title. Use the uri of the audio item
                trackText = audioItem.uri;

                if (trackText == null || trackText.length() == 0) {
                    trackText = "";
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Runs a ringtone-kind action once external-storage write permission is held. The type and row
     * are stored first, because both the rationale dialog and onRequestPermissionsResult read them
     * back. If the permission is already granted, the request code is mapped to a ringtone kind,
     * setAsRingtone runs at once and the pending pair is cleared; otherwise the work resumes in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale is due, the user sees the explanation
            // first. OK then asks for the permission, while Cancel, any other button or dismissing
            // the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so the result callback
                                    // can tell ringtone, notification and alarm apart.
                                    ActivityCompat.requestPermissions(Podcast_1626919799_2703021aa3.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User does not want us to have permission
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    // User does not want us to have permission
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // User cancelled, so does not want us to have permission
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No rationale is needed, so the permission is requested directly, again with the
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // A type outside 1 to 3 matches no case, so nothing is set, but the pending pair is
            // still cleared below.
            switch (type) {
                case REQUEST_WRITE_PERMISSION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved json playlist and passes maxAgeMillis through. The
     * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles. onCreate passes 0 or one day, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.LOAD", null, this, Podcast_1626919799_2703021aa3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919799_2703021aa3_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Send the intent to the Podcast_1626919799_2703021aa3_PlaylistManager class to load the playlist
        startService(intent);
    }

    /**
     * Result path of the lookup. The task and item are cleared at once, so a later rotation does
     * not start the lookup again. The dialog work is then posted to the handler, because the
     * caller may be off the main thread. The posted step removes the progress dialog, fills the
     * trackInfo fields, sets trackInfoChanged and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Remove the progress dialog so we get a clean re-display
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No info, or the very instance that TrackInfo2.empty() returns, leaves only
                    // the item's title and no stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With info, the stream title goes under the item title after a blank
                        // line: item "Radio" and stream title "Song" give "Radio", two line
                        // separators, then "Song". The stream section lists the online status (any
                        // status other than 0 reads as online), current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        String crlf = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        trackInfoShoutcast += (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // This path has no artist, album or year, so these fields are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh result opens the dialog at its top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, so onPrepareDialog fills the views from the fields
                    // just written.
                    trackInfoChanged = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    // The fields the tag listener and the show-from-item runnable fill; applyTrackInfoFields hands them to
    // the ones dialog 2 shows, trackGenre to the year line.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;

    /**
     * The result must be a TrackInfo2 or null, because any other type makes the cast throw
     * ClassCastException.
     */
    static void showTrackInfo(Podcast_1626919799_2703021aa3 host, AudioItem item, DownloadResult result) {
        host.showTrackInfo(item, (TrackInfo2) result);
    }

    // Task and item are cleared, so a rotation after this point does not start the lookup again.
    static void endTrackInfoLookup(Podcast_1626919799_2703021aa3 host) {
        host.trackInfoTask = null;
        host.trackInfoItem = null;
    }

    // Hands the filled fields to the ones dialog 2 shows, and drops a dialog built for earlier
    // fields, so showDialog builds it from the new ones.
    static void applyTrackInfoFields(Podcast_1626919799_2703021aa3 host) {
        host.trackInfoTitle = host.trackTitle;
        host.trackInfoArtist = host.trackArtist;
        host.trackInfoAlbum = host.trackAlbum;
        host.trackInfoYear = host.trackGenre;
        host.trackInfoShoutcast = host.trackComment;
        host.trackInfoDescription = host.trackDescription;
        host.removeDialog(DIALOG_TRACK_INFO);
    }

    // The info dialog opens at its top.
    static void resetTrackInfoScroll(Podcast_1626919799_2703021aa3 host) {
        host.trackInfoScrollY = 0;
    }

    /**
     * Applies the repeat mode to the bound service and to the local list, and stores the enum's
     * name under REPEAT_MODE in the shared preferences file named after the sound-board activity.
     * When statusMsg is non-empty it is shown in the shared toast. The options-menu items pass
     * null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode toRepeatMode, String statusMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(toRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = toRepeatMode;
        }

        SharedPreferences playerPrefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);

        if (playerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playerPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", toRepeatMode.name());
                // commit writes the preference synchronously on the calling thread and returns
                // whether it succeeded.
                prefsEditor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            if (statusMsg != null && statusMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's list; turning shuffle on
     * makes a new play order. A null or empty statusMsg skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode toShuffleMode, String statusMsg) {
        if (playlist != null) {
            playlist.shuffleMode = toShuffleMode;
            if (toShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        // The service may hold the very same object as the local list, and the identity check
        // keeps that object from being shuffled twice.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = toShuffleMode;
            if (toShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMsg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers the back key and a touch outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * True only for a non-null url that differs from trackUrl. With trackUrl null, any stream uri
     * gives true. A uri equal to trackUrl gives false, and the lookup then shows the item without
     * stream data.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(trackUrl));
    }

    /**
     * First step for a ringtone-kind action when Settings.System.canWrite says no. OK opens the
     * system write-settings screen for this package, and onActivityResult checks again on return
     * and, if writing is now allowed, continues into setRingtoneWithPermission with the stored
     * type and row. Refusing or cancelling clears the pending pair.
     */
    private void requestSettingsPermission(int permType, int trackIndex) {
        pendingPermissionType = permType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Let the user grant the permission to change system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // User does not want us to have permission
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            // User does not want us to have permission
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // User cancelled, so does not want us to have permission
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The text is stored for the saved bundle even when the view cannot be found.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * A missing view makes this a no-op, and the lookup is tried again on the next call.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing a row through the service. The local current index is updated first, even
     * when the service is not bound, so a later Play button press uses this row. The item comes
     * from the adapter, so recyclerView and its adapter must already be set. Without an item or a
     * bound service nothing else happens.
     */
    private void playTrack(int trackIndex) {
        // First make sure the track index is up-to-date
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (audioItem != null && audioService != null) {
            // The local list is handed over and this screen is marked as the active local client
            // before the start request, so the service reads TRACK_INDEX against this list.
            audioService.setPlaylist(playlist);
            audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
            audioService.setActiveClient(true);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);

            // Check if a saved position exists and pass it along
            if (audioCacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO, so playback resumes where it
                // stopped; a negative value sends no seek.
                int position = audioCacheService.getProgress(audioItem.uri);

                if (position >= 0) {
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                }
            }

            startService(startIntent);

            // Get the updated status text
            trackTitleView = null;

            // Binds with the same intent only when no binding exists. onServiceConnected then
            // picks up the list.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid row, then the kind of
     * item. Live streams cannot be used, and the plain ringtone kind is refused on devices without
     * phone service, while notification and alarm sounds are still allowed there. The work itself
     * goes to SetRingtoneService with the item, the playlist folder and the kind. Each failure
     * shows a long toast instead.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RINGTONE_TYPE_RINGTONE) {
                        // Not possible to set a ringtone if there is no phone service (wi-fi version of device)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone kinds to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of the RINGTONE_TYPE constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringResourceId;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResourceId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks PlaylistManager to build the list again from the track resource arrays and to save it
     * afterwards. The template playlist, with identifier, source, modes and detail class, goes
     * through the static setCurrentPlaylist, while the arrays go by resource id in extras. The
     * answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        // Get an intent for the Podcast_1626919799_2703021aa3_PlaylistManager class to expand the playlist
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919799_2703021aa3_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Create a new playlist for the Podcast_1626919799_2703021aa3_PlaylistManager class to expand
        builder.identifier = "Podcast_1626919799_2703021aa3/podcast_playlist_163";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3_Episode";
        // Must run before startService, because the manager takes the template from this static
        // slot.
        Podcast_1626919799_2703021aa3_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919799_2703021aa3_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919799_2703021aa3_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919799_2703021aa3_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919799_2703021aa3_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919799_2703021aa3_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent to the Podcast_1626919799_2703021aa3_PlaylistManager class to expand the playlist
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * On the first call, creates the adapter with the current list and the cache service, which
     * may still be null. On later calls, hands the existing adapter the new list and, when bound,
     * the cache service. It then scrolls to the saved row and handles any waiting auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(Podcast_1626919799_2703021aa3.this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919799_2703021aa3));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setAdLoader(audioCacheService);
                }
            }
        }

        // The scroll is restored after the adapter has the list, so the saved row index refers to
        // the new content.
        restoreScrollPosition();

        // Auto-play needs both a list and a service; without them the request stays for
        // onServiceConnected. It starts only when the service is stopped, or paused on another
        // list, so a track already playing is not interrupted. For example, autoPlayTrack 3 with
        // the service paused on this same list plays nothing, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                // Check whether we should start or resume playing this track
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                // Check whether we should start or resume playing this track
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local variable is given first.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by savePlaybackState from this activity's private preferences, with 0 as
     * the default, and jumps the list to it without animation.
     */
    private void restoreScrollPosition() {
        // Restore the currently visible track
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the list's playback state name and current index,
     * for restoreScrollPosition and later starts. findFirstCompletelyVisibleItemPosition returns
     * -1 when no row is fully visible, for example in an empty list or when one row is taller than
     * the screen, and that is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the currently visible track so the activity can return to the same location on start or resume
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the playback state of the playlist
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and is running a list that isSameAs this one. The receivers,
     * the menu and the prev and next buttons use it to choose between telling the service and
     * changing only the local list.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Without a TelephonyManager the device is treated as having phone service; only
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item is not known yet, the request stays pending, and onCreateOptionsMenu calls
     * this method again once it has found the item.
     */
    private void startRefreshAnimation() {
        refreshPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
    }

    /**
     * The pending flag is cleared even without an item, so a menu built later does not start an
     * animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Hands the live list to PlaylistManager through the static slot before the SAVE request, so
     * the service saves this object. The reply comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.action.SAVE", null, this, Podcast_1626919799_2703021aa3_PlaylistManager.class);

        // Tell Podcast_1626919799_2703021aa3_PlaylistManager where to save
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919799_2703021aa3_playlist.json");

        // Hand our live playlist to Podcast_1626919799_2703021aa3_PlaylistManager, so it
        // does not have to be passed in an extra.
        Podcast_1626919799_2703021aa3_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the intent to the PlaylistManager class to save the playlist
        startService(intent);
    }

    /**
     * Gives newPlaylist to the running service while keeping its place. When the service's list is
     * not isEqualTo the local field, it must be the same playlist (isSameAs); otherwise the method
     * returns and the service keeps its own list. The index comes from the running list, or, when
     * that index is -1 or no longer points at the service's current item, is found in newPlaylist
     * by item and then by uri. For example, a current item at row 2 of newPlaylist while the
     * running index says 5 gives index 2.
     */
    private void syncRunningPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();

            if (runningPlaylist != null) {
                Playlist.validate();

                if (!runningPlaylist.isEqualTo(playlist)) {
                    if (!runningPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The running list's index is tried first, because the two lists are the same
                    // playlist and often share their order.
                    int trackIndex = runningPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(runningPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Check if the track is eligible for playing
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the playback state makes newPlaylist report the state the service is
                // actually in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list yet; the new list is then set without any
            // index work.
            audioService.setPlaylist(newPlaylist);

            // Reset the player type expectation so we don't always play if user is not working with player
            audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
        }
    }

    /**
     * On connect, the local list and the service's list are reconciled. If the service runs a
     * non-empty list that isSameAs the local one, the service's object replaces the local one, so
     * both share index and state. A non-empty different list is left alone. With no list or an
     * empty one, the local list is given to the service. A CacheSyncTask then runs, and any
     * waiting auto-play follows the same rule as in updateAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder hands out the service through serviceRef, and the code below checks
            // audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                        audioService.setActiveClient(true);

                        // recyclerView is set in onCreate, which runs before the bind made in
                        // onStart.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                    audioService.setActiveClient(true);
                }

                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsActive);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item matches the new service
            // state.
            supportInvalidateOptionsMenu();
        }

        // Called when the service's process goes away. Only serviceBound is cleared here.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Loads the cache index on connect: selects "audio_cache.dat" and merges this screen's own
     * cache file into it, the same pair of calls onStart makes when already bound. It then marks
     * this screen as the active client if the service runs this list, gives the adapter the cache
     * service as its ad loader and starts a CacheSyncTask. The LOADED broadcast that follows a
     * load can start another sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919799_2703021aa3_cache.dat");

            if (audioService != null && playlist != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (playlistIsActive) {
                    audioService.setActiveClient(true);
                }
            }

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader(audioCacheService);
            }

            cacheSyncTask = new Podcast_1626919799_2703021aa3.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Only the bound flag and the ad-loader links are dropped; audioCacheService keeps its
        // reference until onStop.
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            adLoader = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader((AdLoader) null);
            }
        }
    };

    /**
     * Each tick shows the time when the flag is set and hides it otherwise, then flips the flag,
     * so starting from false the first tick hides the time.
     */
    private UiTimer blinkTimer = new UiTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                // Toggle the visibility of the current time so it blinks
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, sets the seek bar and the time label, and posts itself again
     * after 1000 ms while the service is playing. It stops by itself once playback stops or once
     * onStop clears seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");

                // Keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1626919799_2703021aa3.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Opens the episode detail screen for the tapped row. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1626919799_2703021aa3_Episode.class);

        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack and closes
        // the screens above it, instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Tell Podcast_1626919799_2703021aa3_Episode to use the active playlist rather than generate one.
        Podcast_1626919799_2703021aa3_PlaylistManager.setCurrentPlaylist(playlist);

        // The detail screen is started through AdManager.launch with an IntentLauncher rather than
        // by calling startActivity here.
        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's menu. Each entry uses its action as the group id and the row position as the
     * item id, which onContextItemSelected reads back. Remote tracks not yet downloaded get
     * download, cancel, stream and playback entries chosen by cache state; local or downloaded
     * tracks get play, pause, stop, rewind and delete. Without the cache service only the header
     * and Share appear, and an invalid row gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // A remote item that is not a local file and is not downloaded takes this branch;
                // anything else is treated as playable from disk.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(audioItem.uri);
                        // For example, state NONE offers Download and play, Download and Stream;
                        // STREAMING keeps only Download; QUEUED shows Stream but neither download
                        // entry; and DOWNLOADING offers only Cancel download among these.
                        boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(CM_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(CM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);

                    if (isDownloading) {
                        contextMenu.add(CM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getState(audioItem.uri);
                    boolean canStream = (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING);

                    if (canStream) {
                        contextMenu.add(CM_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as playing when the service runs this list and the row is its
                    // current index. Pause then needs the service playing, Stop needs it playing
                    // or paused, and Rewind also needs a position above 0.
                    boolean isTrackPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isTrackPlaying && audioService.isPlaying()) {
                        contextMenu.add(CM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(CM_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For any other row, Rewind appears when the cache service holds a saved
                        // position above 0.
                        contextMenu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local or already downloaded track, only play
                    boolean isTrackPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    // This branch reads the state stored on the playlist, not the service's live
                    // state.
                    AudioService.PlaybackState playerState = playlist.playbackState;

                    // Play is offered unless this very row is playing. Pause also treats Preparing
                    // as playing.
                    if (!isTrackPlaying || playerState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(CM_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(CM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(CM_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            contextMenu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for an item whose file the cache service reports as
                    // downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        contextMenu.add(CM_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (contextShareEnabled) {
                contextMenu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type strings reported for this screen to the base class's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919799_2703021aa3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activities that may act as this screen's parent, read from a resource array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a ringtone action is
     * pending, the flow goes on to the storage-permission step; otherwise the pending action is
     * dropped. The superclass is called for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, int result, Intent dataIn) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    // User does not want us to have permission
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, result, dataIn);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop reach the service only while it is
     * bound. Prev and next go to the service when it runs this list; otherwise they move the local
     * current index and repaint the rows without playing anything. Shuffle toggles and repeat
     * cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view ==null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before the play request, so the index sent is read
                // against it; with no list, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra(TRACK_INDEX_EXTRA, (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LOCAL);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919799_2703021aa3");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on another list, prev and next only move this list's marker, so the
            // next Play press starts from there.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // For example, SEQUENTIAL becomes SHUFFLE with the shuffle-on message, and any other
            // mode becomes SEQUENTIAL with the shuffle-off message.
            Playlist.ShuffleMode shuffleMode = (playlist != null ? playlist.shuffleMode : getShuffleMode());
            String statusMsg;

            // Toggle between shuffle modes: Sequential => Shuffle => Sequential
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                statusMsg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                statusMsg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, statusMsg);
        }
        else if (id == R.id.indicator_repeat) {
            // Without a list the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            String statusMsg;

            // Cycle between repeat modes: Off => Single Song => All Songs => Off
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    statusMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, statusMsg);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    statusMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, statusMsg);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    statusMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, statusMsg);
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id is the
     * action. A handled group returns true even when its flag or a null check made it do nothing.
     * Unknown groups and a position of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            AudioItem audioItem;
            String buildStatus;

            switch (item.getGroupId()) {
                case CM_SET_RINGTONE: {
                    // Setting a ringtone takes two grants: writing system settings first, through
                    // requestSettingsPermission when it is missing, and then external-storage
                    // write in setRingtoneWithPermission.
                    if (setRingtoneEnabled) {
                        // Setting a ringtone needs permission to write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_PERMISSION, position);
                        }
                        else {
                            requestSettingsPermission(REQUEST_WRITE_PERMISSION, position);
                        }
                    }
                    break;
                }

                case CM_SET_NOTIFICATION: {
                    if (setNotificationEnabled) {
                        // Setting a notification sound needs permission to write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                        else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }

                    break;
                }

                case CM_SET_ALARM: {
                    if (setAlarmEnabled) {
                        // Setting an alarm sound needs permission to write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                        }
                        else {
                            requestSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }

                    break;
                }

                case CM_SHOW_TRACK_INFO: {
                    // Check if data is available
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // for DIALOG_GETTING_TRACK_INFO then starts the lookup, and does so
                            // again if a rotation restores the item.
                            trackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CM_SHARE: {
                    if (contextShareEnabled) {
                        // Check if data is available
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // buildTrackText wraps its result in listening_to, so the empty
                                // check below is a last safeguard that still puts some text into
                                // the share.
                                buildStatus = buildTrackText(audioItem);

                                // If status is empty, be sure to put something in there
                                if (buildStatus.length() == 0) {
                                    buildStatus = getString(R.string.listening_to, AppUtils.getShareName(this, shareSource));
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, buildStatus);

                                startActivity(shareIntent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case CM_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        // Only remote items that are not live streams can be downloaded, here and
                        // in the plain download case.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            int requestId = IdGenerator.nextId();
                            // A play PendingIntent with a new request code is built for this row
                            // and handed to the cache service, which can start playback when the
                            // download ends.
                            PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestId);

                            if (playPendingIntent != null) {
                                // When the cache service is not bound, a DOWNLOAD intent carrying
                                // the uri and the AUTOPLAY extras starts it in the background
                                // instead.
                                if (audioCacheService != null) {
                                    // Start a download in the audio cache service
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // Get the cache service started in the background
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    // This starts the cacheService in the background
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1626919799_2703021aa3");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CM_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Same request as download-and-play but without a play intent; when
                            // the cache service is not bound, AUTOPLAY is sent as false.
                            if (audioCacheService != null) {
                                // Start a download in the audio cache service
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else {
                                // Get the cache service started in the background
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                                // This starts the cacheService in the background
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CM_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; this action has no intent to fall
                    // back on.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Cancel the download in the audio cache service
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CM_STREAM:
                case CM_PLAY: {
                    // Stream and Play share this path through playTrack, followed by the same Play
                    // analytics event.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919799_2703021aa3");
                    break;
                }

                case CM_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when it runs this list
                        // and this row is its current index, the same condition under which the
                        // menu offers them.
                        boolean playlistIsActive = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        if (playlistIsActive) {
                            audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                            audioService.setActiveClient(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                case CM_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsActive =(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        if (playlistIsActive) {
                            audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                            audioService.setActiveClient(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                case CM_REWIND: {
                    boolean audioDataChanged = false;

                    if (audioService != null && playlist != null) {
                        // On the playing row, the service seeks to 0 and the saved progress is
                        // reset; on any other row only the saved progress is reset, which needs
                        // the cache service. The rows repaint when something changed.
                        boolean playlistIsActive = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        if (playlistIsActive) {
                            audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                            audioService.setActiveClient(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            audioDataChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                audioDataChanged = true;
                            }
                        }

                        if (audioDataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CM_DELETE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes through the bound service, or starts the service with a
                            // DELETE intent. The DELETED broadcast later shows a toast if the uri
                            // belongs to this list.
                            if (audioCacheService != null) {
                                // Delete the file in the audio cache service
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                // Get the cache service started in the background
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(FROM_URI_EXTRA, audioItem.uri);

                                // This starts the cacheService in the background
                                startService(intent);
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
     * Sets up the list view, restores the track-info, status and refresh state from the bundle,
     * and picks where the playlist comes from. When PlaylistManager is idle, an expandable list is
     * loaded from its saved file, and a fixed list is built from the resource arrays and shown at
     * once. When the manager is still loading or expanding, nothing new is requested, and its
     * broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919799_2703021aa3_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restore any state that might have been saved while we were destroyed
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; a missing boolean reads as
            // false and a missing string as null.
            trackInfoChanged = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setStatusText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for any extras passed to the activity in the intent that started us
        final Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so a rotation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only an explicit autoPlayTrack can start playback from here.
        autoPlayFirst = false;

        if (!Podcast_1626919799_2703021aa3_PlaylistManager.isLoadingOrExpanding(this)) {
            // Need to create the playlist. Determine if we can get it from a remote server
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919799_2703021aa3_track_types, R.array.Podcast_1626919799_2703021aa3_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A restored info dialog or pending lookup forces a reload with maximum age 0.
                // Otherwise a saved file up to one day old may be used: 1000*60*60*24 = 86,400,000
                // ms.
                long maxAgeMillis = (trackInfoChanged ||  gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed list needs no manager round trip, so it is built here and given to the
                // adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.identifier = "Podcast_1626919799_2703021aa3/podcast_playlist_163";
                builder = builder.fromResources(this, R.array.Podcast_1626919799_2703021aa3_track_files, R.array.Podcast_1626919799_2703021aa3_track_titles, R.array.Podcast_1626919799_2703021aa3_track_descriptions, R.array.Podcast_1626919799_2703021aa3_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3_Episode";
                playlist = builder.build();

                updateAdapter();
            }
        } else {
            // The Podcast_1626919799_2703021aa3_PlaylistManager class is loading/expanding the playlist. The orientation may have just changed.
            if (savedInstanceState == null) {
                // After a rotation these flags come from the bundle; only on a fresh start are
                // they worked out from the resource arrays.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919799_2703021aa3_track_types, R.array.Podcast_1626919799_2703021aa3_track_files);
            }

            // An expand still running after a rotation gets its animation back; the flag waits for
            // the menu if the item is not there yet.
            if (Podcast_1626919799_2703021aa3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog is called, which is why
     * showTrackInfo, applyTrackInfoFields and the cancel listener remove them to force a fresh
     * build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        Dialog alertDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A fresh view is inflated on each build and kept in dialogView for
                // onPrepareDialog and onSaveInstanceState.
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // This screen's line of the year holds the genre.
                ((TextView) dialogView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);

                alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear trackInfoChanged, so the dialog is not
                            // filled or restored after a rotation.
                            trackInfoChanged = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            trackInfoChanged = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                alertDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup with
                        // interruption allowed and clears the item, so a rotation does not restart
                        // it. With no task running, the dialog closes without being removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO); // Clear the old dialog so we get a fresh one
                        }
                    }
                });

                break;

            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }

        return alertDialog;
    }

    /**
     * Share is pinned to the toolbar when enabled. The refresh item stays only when the playlist
     * can be refreshed, and a refresh requested before the menu existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload, passing the inflater and
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its listener does not act on a finished screen, and drops the
     * service reference; unbinding already happened in onStop.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    // Opens the detail screen only when the service runs this list and it has a
                    // current index. The break sits inside the if, so success skips the
                    // no-current-track toast below.
                    if (playlistIsActive && trackIndex != -1) {
                        final Intent intent = new Intent(this, Podcast_1626919799_2703021aa3_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        // Tell Podcast_1626919799_2703021aa3_Episode to use the active playlist rather than generate one.
                        Podcast_1626919799_2703021aa3_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(Podcast_1626919799_2703021aa3.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.preferences:
                Intent launchSettings = new Intent(this, PodcastPreferences.class);
                startActivity(launchSettings);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The menu's repeat choices pass a null message, so no toast is shown, and they
                // apply only when a list exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String statusMsg;
                    statusMsg = null;
                    setRepeatMode(repeatMode, statusMsg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String statusMsg;
                    statusMsg = null;
                    setRepeatMode(repeatMode, statusMsg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String statusMsg;
                    statusMsg = null;
                    setRepeatMode(repeatMode, statusMsg);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the visible row and state first, so the screen can return to them once the
                // rebuilt playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919799_2703021aa3");
                handled = true;
                break;

            case R.id.share:
            String buildStatus = "";

            // The share text prefers the service's now-playing text, unless it equals the no_track
            // string, followed by the current item's uri. Without now-playing info, the list's
            // current item goes through buildTrackText, and an empty result falls back to the
            // share name.
            if (audioService != null && audioService.hasNowPlaying()) {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    buildStatus = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (buildStatus.length() > 0) {
                        buildStatus += " ";
                    }

                    buildStatus += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                buildStatus = buildTrackText(playlist.getCurrentItem());
            }

            // If status is empty, be sure to put something in there
            if (buildStatus.length() == 0) {
                buildStatus = getString(R.string.listening_to, AppUtils.getShareName(this, shareSource));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildStatus);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            // Stop is sent only to a bound service, but the item counts as handled either way.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and the playback state each time the screen leaves the foreground, so a
     * later start can return there.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills dialogView from the trackInfo* fields. Each section's heading, divider and
            // text are shown or hidden together, depending on whether the value is null or empty.
            // Nothing is filled while trackInfoChanged is false.
            case DIALOG_TRACK_INFO: {
                if (trackInfoChanged && dialogView != null) {
                    // A null or empty title shows the track_has_no_title text, so the title line
                    // never stays blank.
                    TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle!=null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView artistText  = (TextView) dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading !=null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText !=null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (artistHeading !=null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText !=null) { artistText.setVisibility(View.GONE); }
                    }

                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    TextView albumText  = (TextView) dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading !=null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText !=null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (albumHeading !=null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText !=null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    TextView yearText  = (TextView) dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading !=null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText !=null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (yearHeading !=null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText !=null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText  = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading !=null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText !=null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (shoutcastHeading !=null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText !=null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);
                    TextView descriptionText  = (TextView) dialogView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading !=null) {
                            descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText !=null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. ScrollView limits scrollTo to its content, which has no height
                            // before layout.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading !=null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText !=null) { descriptionText.setVisibility(View.GONE); }
                    }

                }
                break;
            }

            // Runs each time the progress dialog is shown, including after a rotation when
            // trackInfoItem was restored from the bundle, and starts the lookup. Live streams
            // fetch stream metadata unless this uri is the one that failed last. Other tracks read
            // the asset's or remote file's info. With no item, the dialog is removed and a toast
            // says so.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Get the stream metadata
                        if (isNewBadHtml(item.uri)) {
                            // Only a uri that isNewBadHtml accepts starts a StreamInfoTask, whose
                            // listener passes the result on toward showTrackInfo.
                            final String html = item.uri;
                            trackInfoItem = item;

                            Downloader.DownloadListener2 listener = new Podcast_1626919799_2703021aa3$TrackInfoDownloadListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{html});
                        }
                        else {
                            // Not a new bad URL, so show the track info with no additional stream data
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        // The same listener type serves both the asset and the remote task, so
                        // both end in the same result path.
                        TrackInfoListener listener = new Podcast_1626919799_2703021aa3$TrackInfoLoadedListener(this, item);

                        // Assets open relative to the playlist folder: folder "audio" and uri
                        // "ep1.mp3" give "audio/ep1.mp3". A null or empty folder uses the uri as
                        // it is. If opening fails, the dialog shows the item's own title and
                        // description.
                        if (item.isAsset()) {
                            LocalTask2 localTask2 = new LocalTask2(listener);

                            trackInfoTask = localTask2;

                            try {
                                String fullUri = item.uri;
                                // The playlist must be set here, because its folder is read
                                // without a null check.
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    fullUri = folder + "/" + fullUri;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullUri);
                                localTask2.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable posted to the handler shows the item's own details.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Podcast_1626919799_2703021aa3$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets are read from their uri by a
                            // RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, a runnable is posted that removes the progress
                    // dialog and shows a toast.
                    if (handler != null) {
                        handler.post(new Podcast_1626919799_2703021aa3$TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the go-to-current-track item only while the service runs this list with a current
     * index, the same test its handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if (currentTrackItem != null) {
            boolean playlistIsActive = (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()));
            int trackIndex = (playlistIsActive ? playlist.getCurrentIndex() : -1);

            currentTrackItem.setVisible(playlistIsActive && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                // The request codes are the ringtone types set in setRingtoneWithPermission. On a
                // grant the stored row is used, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No matter what happened, clear pending permission state
        pendingPermissionType = -1;
        // The pending pair is cleared for every code, including codes handed to the superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for an expandable list: PlaylistManager's last status EXPANDED asks for a new
        // expand, and SAVED reloads the file if it is older than one day (86,400,000 ms). Any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast_1626919799_2703021aa3_PlaylistManager.readStatus(this); // Get current status

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // Expand playlist if required
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Reload playlist if it is older than a day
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the framework keeps the non-configuration object across a configuration
        // change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item lets a rotated screen restart the lookup in onPrepareDialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", trackUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoChanged);
        // The dialog's scroll offset is only taken while the info dialog is showing; when the key
        // is missing, onCreate reads it as 0.
        if (trackInfoChanged && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        // The refresh flags and the expandable flag go with the bundle, so a rotated screen
        // neither asks for them again nor loses a running animation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        downloadMode = PodcastPreferences.getDownloadMode(this);

        // If the music service is not already bound, bind to it
        if (!serviceBound && !serviceBindRequested) {
            // The audio service is only bound, not started; BIND_AUTO_CREATE creates it if it is
            // not running.
            serviceBindRequested = true;

            Intent startLocalIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);

            startLocalIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LOCAL);

            bindService(startLocalIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bound only when no bind is pending. If it is already bound, the cache files are reloaded
        // instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            Intent startCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919799_2703021aa3_cache.dat");
        }

        // Register the cache service receiver
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and sets the field back to null, so repeated starts do not register twice.
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this screen does not ask for a save
        // on top of one already running.
        if (playlistExpandable && !Podcast_1626919799_2703021aa3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancelling the sync here keeps it from touching the cache service after the unbind
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // serviceBindRequested is reset only together with an unbind, so the next onStart
            // binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its ad loader before the cache service goes away. The cache is then
        // saved while audioCacheService still refers to the service, before the unbind below
        // clears it.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setAdLoader((AdLoader) null);
        }

        // Save the cache
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;

            audioCacheService = null;
        }

        // Unregister the cache service receiver
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone service receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Ends any refresh animation and clears the pending flag, since the manager's reply may
        // arrive while no receiver is registered.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        // A swatch color of -1 leaves the stored toolbar color unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The views looked up in onCreate, such as the recycler and contentAdLayout, come from the
        // audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the audio service's state, text, position, track and error broadcasts. Updates
     * apply only while the service runs this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;
            int position;
            // When another list is playing, its updates are ignored so this screen's rows and seek
            // bar are not changed by a different playlist.
            boolean playlistIsActive = isPlaylistActive();

            // If the playlist is not active for us then we should not be sending it any updates
            if (!playlistIsActive) {
                return;
            }

            // A state change only repaints the rows, which read the current state themselves.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it moves the bar to the
                // start.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

                    // Update the progress bar
                    seekBar.setProgress(position);

                    // Update the current position
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the status text.
                text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Receives the cache service's broadcasts, each action handled on its own. Status changes
     * repaint the rows, a DELETED uri in this list shows a toast, and a LOADED cache file starts a
     * sync. Errors with a non-empty message show a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                text = intent.getStringExtra(FROM_URI_EXTRA);

                // Look up the downloaded track in the playlist
                if (text != null && text.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(text);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                text = intent.getStringExtra(FROM_URI_EXTRA);

                // Tell the user if the deleted file belongs to this playlist
                if (text != null && text.length() > 0) {
                    if (playlist != null) {
                        int playlistIndex = playlist.indexOfUri(text);

                        if (playlistIndex != -1) {
                            Toast.makeText(Podcast_1626919799_2703021aa3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");

                // Only the two cache files this screen loads start a new sync and a repaint; files
                // loaded for other screens are ignored.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1626919799_2703021aa3_cache.dat"))) {
                    cacheSyncTask = new Podcast_1626919799_2703021aa3.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // Synchronize with any downloaded songs
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast_1626919799_2703021aa3.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives PlaylistManager's answers. LOADED and EXPANDED put the handed-over list in place,
     * and NOT_LOADED starts an expand. ERROR with status ERROR_EXPANDING ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided before playlist is
                // replaced. It does when the service has no list or runs the same one as the old
                // local list.
                boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast_1626919799_2703021aa3_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Each new list gets repeat OFF and the shuffle mode from getShuffleMode,
                    // overwriting the modes the loaded list had.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The running service is brought to the new list first, so updateAdapter's
                    // auto-play check sees the service's current state.
                    syncRunningPlaylist(playlist);

                    updateAdapter();

                    // The loaded list is saved again right away, with the modes just set.
                    savePlaylistState();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);

                        // Reset the player type expectation so we don't always play if user is not working with player
                        audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list cannot be loaded, a full expand from the resources follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as LOADED, without a save, since the expand request already asked the
                // manager to save after expanding.
                Playlist pl = Podcast_1626919799_2703021aa3_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncRunningPlaylist(playlist);

                    updateAdapter();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedPlayerType = PLAYER_TYPE_LOCAL;
                    }

                    // Touch the action menu so it gets updated according to new prev/next status
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and checks each uri's cache entry: downloaded
     * flags are compared with the files on disk, queued downloads are started again when the
     * network allows, and, while the audio service is bound, play states are aligned with the
     * player. It returns TRUE when any entry changed, and onPostExecute then repaints the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] objArr) {
            // The outer field is copied once, so the loop keeps the same service even if onStop
            // clears the field meanwhile; playlist and audioService are still read from the outer
            // fields.
            final AudioCacheService audioCacheService = Podcast_1626919799_2703021aa3.this.audioCacheService;
            Boolean bool = Boolean.FALSE;

            if (playlist != null && audioCacheService != null) {
                // When NetworkState allows downloads, QUEUED entries for remote, non-live items
                // are downloaded again below.
                final boolean useCacheQueue = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Check whether the AudioService is using the local playlist object
                    boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                    // With another list active, AudioItem.empty() is compared against each row
                    // instead of the player's item.
                    AudioItem playerAudioItem = (playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty());
                    int len = playlist.size();
                    bool = false;

                    for (int i = 0; i < len; i++) {
                        // Checked at the top of each row, so a cancel from onStop ends the walk
                        // before the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        boolean isPlayerItem = false;
                        String url = audioItem.uri;

                        isPlayerItem = audioItem.isSameAs(playerAudioItem);

                        // Only uris with a cache entry get the file and state checks; rows without
                        // one still reach the player-state step.
                        if (audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);

                            // A downloaded entry keeps its flag only when its file exists at
                            // getFilePath. Otherwise the flag is cleared and the list is marked as
                            // changed.
                            if (cacheItem.downloaded) {
                                boolean validFile = false;
                                if (audioCacheService != null) {
                                    String fileName = cacheItem.fileName;

                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileName));

                                        if (file.exists()) {
                                            // If the file exists then keep the cache item
                                            validFile = true;
                                        }
                                    }
                                }

                                if (!validFile) {
                                    audioCacheService.setDownloaded(url, false);
                                    bool = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile = false;

                                if (audioCacheService != null) {
                                    String fileName = cacheItem.fileName;

                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileName));

                                        if (file.exists()) {
                                            // If the file exists then keep the cache item
                                            validFile = true;
                                        }
                                    }
                                }

                                if (validFile) {
                                    audioCacheService.setDownloaded(url, true);
                                } else {
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                bool = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // See if the track can be in a changed state
                            if (useCacheQueue && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // If this track was playing or streaming, then reset its state unless it is currently playing or streaming
                                if (!playlistIsActive || !isPlayerItem) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    bool = true;
                                }
                            }
                        }

                        // Make the cache item state match the AudioService played state
                        if (playlistIsActive && isPlayerItem) {
                            // While the service plays, the entry becomes STREAMING or PLAYING
                            // depending on isStreaming; while it is paused, the entry becomes
                            // PAUSED. A stopped player leaves the entry as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                bool = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                bool = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no entry's state
                    // changes because of playback.
                    int len = playlist.size();

                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);

                            // An entry that is downloaded with its file present needs nothing
                            // more, so continue moves on to the next row.
                            if (cacheItem.downloaded) {
                                boolean validFile = false;
                                if (audioCacheService != null) {
                                    String fileName = cacheItem.fileName;

                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileName));

                                        if (file.exists()) {
                                            // If the file exists then keep the cache item
                                            validFile = true;
                                        }
                                    }
                                }

                                if (!validFile) {
                                    audioCacheService.setDownloaded(url, false);
                                    bool = true;
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile = false;

                                if (audioCacheService != null) {
                                    String fileName = cacheItem.fileName;

                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileName));

                                        if (file.exists()) {
                                            // If the file exists then keep the cache item
                                            validFile = true;
                                        }
                                    }
                                }

                                if (!validFile) {
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setDownloaded(url, true);
                                }

                                bool = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (audioCacheService != null) {
                }
            }

            // FALSE unless some step marked a change; a missing playlist or cache service returns
            // FALSE as well.
            return bool;
        }

        protected final void onPostExecute(Object o) {
            boolean modified = (boolean) ((Boolean) o);

            // Repaints only when the task was not cancelled and reported a change. The cast
            // expects the Boolean returned by doInBackground.
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
