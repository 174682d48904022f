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
import java.lang.ref.WeakReference;

/**
 * The activity is the click listener for the transport buttons and indicators, the row-click and
 * context-menu listener passed to PlaylistAdapter in refreshList, and the target of the ad
 * callbacks.
 */
public class Audio483684 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {

    /**
     * Prefix of the playlist key built in expandPlaylist and in onCreate. With the suffix it gives
     * "Audio483684/playlist_113" in both places, so an expanded playlist and one built from
     * resources carry the same key.
     */
    private static final String THIS_CLASS_ID = "Audio483684";
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEvent.
     */
    private static final String ANALYTICS_TYPE = "Audio";

    /**
     * Each ITEM_CONTEXT_MENU_GROUP value is a menu group id. The ringtone, notification and alarm
     * values (1, 2, 3) are also the runtime-permission request codes in setSoundWithPermission,
     * and that is how onRequestPermissionsResult knows which system sound to set.
     */
    private static final int ITEM_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int ITEM_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int ITEM_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int ITEM_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * The playlist groups are matched by group id in onContextItemSelected, where the menu item id
     * carries the playlist row index.
     */
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PLAY = 11;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_QUEUE = 12;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_CLEAR = 13;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_START = 14;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PLAY_AFTER = 15;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PAUSE = 16;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_STOP = 17;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_REWIND = 18;
    private static final int ITEM_CONTEXT_MENU_PLAYLIST_GROUP_DELETE = 19;

    /**
     * Ids of managed dialogs for showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preference keys in the getPrefs file. The stored values are enum names, read back with
     * valueOf in loadSavedRepeatMode and loadSavedShuffleMode.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
    /**
     * Keys for onSaveInstanceState and onCreate. They carry the running track-info lookup, the
     * dialog contents, the status text and the refresh-spinner flags across recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission. onActivityResult checks it, and it stays apart from the
     * permission request codes 1 to 3.
     */
    private static final int IntentCodes_WRITE_SETTINGS_PERMISSION_ACTIVITY_FOR_RESULT = 50;
    /**
     * Passed as the maximum playlist age to loadPlaylist from onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // one day

    /**
     * Set by cacheConnection. The rest of the code null-checks cacheService before using the cache
     * directly, and otherwise sends intents to AudioCacheService.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the cast
            // assumes the binding was made to AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected first, and only then is this activity's own cache file
            // loaded and merged; the two calls run in that order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483684_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On a disconnect, the pending cacheRequest is dropped along with the bound flag.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheService cacheService;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Gives "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. Title "Song" with artist "Band" and year "1999" gives
     * "Song (Band, 1999)"; an album "LP" alone gives "Song (LP)"; no extras gives just "Song". A
     * link track then gets a space and its URL appended. With no title the URL alone is used, and
     * a null track leaves the inner text empty. The result is always passed through the
     * listening_to string format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String playlistTitle = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between parts that are present, so the parentheses never hold a
                // leading or trailing comma.
                if (hasArtist || hasAlbum || hasYear) {
                    playlistTitle = title + " (";
                    if (hasArtist) {
                        playlistTitle += artist;
                        if (hasAlbum) {
                            playlistTitle += ", " + album;
                        }
                        if (hasYear) {
                            playlistTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        playlistTitle += album;
                        if (hasYear) {
                            playlistTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        playlistTitle += year;
                    }

                    playlistTitle +=  ")";
                }
                else {
                    playlistTitle = title;
                }

                if (track.isLink() == true) {
                    if (playlistTitle.length() > 0) {
                        playlistTitle += " ";
                    }

                    playlistTitle += track.url;
                }
            }
            else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    playlistTitle = track.url;
                }
            }
        }

        return getString(R.string.listening_to, playlistTitle);
    }

    /**
     * Second step of setting a system sound, after write-settings access is known. The type and
     * row are parked in pendingRequestCode and pendingItemIndex, because the storage-permission
     * answer arrives later in onRequestPermissionsResult, which reads pendingItemIndex. If storage
     * access is already granted, the sound is set at once and both fields go back to -1.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        // Without WRITE_EXTERNAL_STORAGE nothing is set here. The method returns after either the
        // rationale dialog or a direct permission request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // tick "don't ask again"; in that case the user sees an explanation before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu group id, so
                                        // onRequestPermissionsResult can switch on it.
                                        ActivityCompat.requestPermissions(Audio483684.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Declining, like any other button, abandons the request, so a
                                    // later permission result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            }
            else {
                // The group id doubles as the request code here as well.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            return;
        }
        else {
            // Only the three sound groups map to a ringtone type. Any other value sets nothing and
            // just clears the pending pair.
            switch (type) {
                case ITEM_CONTEXT_MENU_GROUP_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_CONTEXT_MENU_GROUP_NOTIFICATION:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_CONTEXT_MENU_GROUP_ALARM:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct set, so no later callback finds a row to act on.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // fills the track info fields from stream metadata
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        // TrackInfo2.empty() is compared by reference, so only that very object counts as "no
        // metadata". Both it and null fall to the plain title with no stream block.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // The title becomes the item title, a blank line, then the stream's current song: e.g.
            // "Radio One", blank line, "Some Song". With an empty song title it stays "Radio One".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + newline + newline + info.getSongTitle() : item.title;

            // Five lines, each filled into its string resource: online or offline status (any
            // nonzero streamStatus counts as online), current and unique listeners, peak, maximum
            // and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream metadata carries no tag fields, so artist, album and year are blanked and
        // onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for a stream lookup. infoTask and trackInfoItem are cleared on the calling
     * thread at once, so onSaveInstanceState stops recording a lookup in progress. The dialog work
     * is posted to handler so it runs on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // rebuilds it and onPrepareDialog starts a new task.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // If DIALOG_TRACK_INFO already exists, onCreateDialog is skipped and
                    // onPrepareDialog alone copies the fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    /**
     * Same flow for file and remote tracks, using tag metadata. The title gains the tag title
     * after a blank line. Artist, album and year come from the tags and stay empty when info is
     * null.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    String title = null;
                    String artist = "";
                    String album = "";
                    String year = "";
                    if (info != null) {
                        title = info.getTitle();
                        artist = info.getArtist();
                        album = info.getAlbum();
                        year = info.getYear();
                    }
                    // An empty or missing tag title leaves the playlist title on its own.
                    if (title != null && title.length() > 0) {
                        title = item.title + newline + newline + title;
                    }
                    else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, persists the mode, and toasts when a message is given. Leaving SHUFFLE only sets
     * the mode; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching into SHUFFLE reorders the local playlist straight away.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            // After onServiceConnected the service may hold the very object this activity uses.
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist already shares its shuffle order with the
                // activity's, the order just made above is kept rather than shuffled a second
                // time.
                if (playlist == null || playerPlaylist.sharesShuffleOrder(playlist) == false) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, and getShuffleMode reads this preference before any
                // other source.
                editor.putString(SHUFFLE_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and onto the activity's playlist
     * field, then to the indicator and the preferences file. Unlike shuffle, no reordering is
     * involved.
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
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener handles both OK and Cancel, so callers switch on which. Dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor; SHUFFLE keeps whatever icon is set and uses
     * accentColor. Returns early when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            // Any other mode gets the plain icon and tint, and returns before the shared filter
            // below.
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon in accentColor. The filter applied after the switch is the one
     * that remains, so ALL_TRACKS differs from OFF only by colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int color;

        switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; a null URL gives false.
     * onPrepareDialog uses it to choose between fetching a stream's metadata and showing an empty
     * result at once.
     */
    private boolean isDifferentFromLast(String url) {
        boolean different = false;

        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                different = true;
            }
        }

        return different;
    }

    /**
     * Views are looked up lazily and cached. If the layout lacks the view, the text is silently
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title; // used by service broadcast listener to determine if we need to continue displaying no track info or not
        // onStop and playTrackAt set titleView back to null, forcing a fresh lookup here.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Positions and durations are in milliseconds, as the service and the seek bar deliver them.
     */
    private static String getTimeText(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this one;
     * otherwise the play button shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order: external storage, a playlist, a valid row, a non-live track and, for
     * ringtones, a phone radio. It toasts and stops at the first failure. Otherwise it hands the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService, which answers
     * with a broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int id, int systemSoundTypeId) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist is treated like a missing item.
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(systemSoundTypeId));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isNotPhone is false only when TelephonyManager reports PHONE_TYPE_NONE. Such
                    // devices are refused ringtones here, while notification and alarm sounds
                    // still go ahead.
                    if (!isNotPhone() && systemSoundTypeId == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", systemSoundTypeId);
                    startService(intent);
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
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(systemSoundTypeId));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The blinker toggles the current-time view and may leave it invisible, so stopping also
     * forces it visible. Nothing happens while that view has not yet been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with this activity's key, id and saved modes is placed in the manager's static slot
     * before the intent goes out, so it is in place when EXPAND is handled. The reply is a
     * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which hides the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio483684_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = THIS_CLASS_ID + "/playlist_113";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName(); // use fully qualified ID for new playlist

        Playlist playlist = builder.build();

        Audio483684_PlaylistManager.setCurrentPlaylist(playlist);

        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483684_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483684_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483684_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483684_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483684_playlist.json");
        // Asks for the expanded playlist to be saved to the same JSON file that loadPlaylist and
        // savePlaylist use.
        expandPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist. onCreate passes 0 when a track-info dialog
     * is being restored and one day otherwise. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.action.LOAD",
                null,
                this,
                Audio483684_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483684_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. The callers shown pass only the
     * ringtone, notification and alarm types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeNameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(ringtoneTypeNameResId);
    }

    /**
     * If the refresh action item already exists, its action view is expanded now. Otherwise
     * refreshPending stays true, so onCreateOptionsMenu starts the spinner once the menu is built;
     * refreshPending is also saved across recreation.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshPending = startWhenReady;
    }

    /**
     * Always clears refreshPending, so a menu built later does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Background reconciliation between the playlist and the cache service's records. For each
     * track it checks whether files recorded as retained or downloaded still exist, starts queued
     * downloads, and moves stale PLAYING or STREAMING states to STOPPED. It returns whether any
     * record changed, so onPostExecute knows whether to redraw. activity must be set before
     * execute, because doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio483684 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The network is sampled once per run, and both flags hold for the whole loop.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean networkConnected = NetworkState.isConnected();
                boolean isPlayingThisPlaylist;

                // With the player bound, playback states are reconciled too; the else branch below
                // does only the file checks.
                if (activity.audioService != null) {
                    isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // track, so no row here counts as current.
                    AudioItem currentTrack = isPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the loop
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Can be true only when this playlist is the one playing; otherwise
                            // the comparison is against AudioItem.empty().
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // if it's retained, it may be a deleted file
                                if (cacheItem.retained == true) {
                                    boolean isFileDeleted = true;
                                    // The file is looked at only when the network is available and
                                    // a file name is recorded. Otherwise isFileDeleted stays true
                                    // and the item is unretained.
                                    if (networkAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isFileDeleted = false;
                                        }
                                    }

                                    if (isFileDeleted) {
                                        activity.cacheService.setRetained(url, false);
                                        updateList = true;
                                    }
                                }
                                // the file exists according to the cache db. Verify.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For a DOWNLOADED record the same check chooses between
                                    // marking it retained and resetting it to NONE; either way the
                                    // list is redrawn.
                                    boolean isFileOk = false;
                                    if (networkAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isFileOk = true;
                                        }
                                    }

                                    if (isFileOk) {
                                        activity.cacheService.setRetained(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                // Read after the checks above; this state drives the download
                                // start and the stale-state handling below.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only on a connected network, and only for
                                // downloadable tracks that are not live; other queued tracks are
                                // left as they are.
                                if (networkConnected &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download. Start it!
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        activity.cacheService.download(item.url, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (isPlayingThisPlaylist == false || isCurrentTrack == false)) {
                                    // It's supposed to be playing or streaming,
                                    // but it's obviously not. Stop it.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            } // end if the file is in the cache DB

                            // The current track's record is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record alone.
                            if (isPlayingThisPlaylist == true && isCurrentTrack == true) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the retained and downloaded file checks run,
                    // under the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // if it's retained, it may be a deleted file
                                if (cacheItem.retained == true) {
                                    boolean isFileOk = false;
                                    if (networkAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isFileOk = true;
                                        }
                                    }

                                    if (isFileOk == false) {
                                        activity.cacheService.setRetained(url, false);
                                        updateList = true;
                                    }
                                }
                                // the file exists according to the cache db. Verify.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileOk = false;
                                    if (networkAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isFileOk = true;
                                        }
                                    }

                                    if (isFileOk == true) {
                                        activity.cacheService.setRetained(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updateList;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean updateList = (Boolean)result;
            // A cancelled task skips the redraw, as does a run that changed nothing.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheRequest cacheRequest;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void applyColorTheme(int primaryColor) { // called with -1 initially and with the toolbar color when the swatch is ready
        // -1 means no swatch colour yet. The accent then comes from the toolbar theme's control
        // colour when toolbar_theme is set; otherwise accentColor keeps its current value.
        if (primaryColor == -1) {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themePrimaryColor = ThemeUtils.getControlColor(ThemeUtils.wrapContext(this, theme));
                accentColor = themePrimaryColor;
            }
        }
        else {
            accentColor = primaryColor;
        }

        // tintColor is derived from the accent by ThemeUtils.getInactiveColor when a toolbar theme
        // exists, and equals the accent otherwise.
        tintColor = accentColor;

        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, theme), accentColor);
        }

        // Transport icons and time texts take the accent. The shuffle and repeat indicators below
        // take the tint, which updateShuffleIndicator and updateRepeatIndicator may then override
        // per mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView)findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * Passed to AppUtils.getAppTitle for the fallback share text.
     */
    int themeIndex = -1;

    // permission requests
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending. Otherwise the pair holds a sound group and a
     * playlist row while a permission answer is awaited.
     */
    private int pendingItemIndex = -1;

    /**
     * Receivers are created and registered in onStart, then unregistered and nulled in onStop; a
     * null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Compared in isDifferentFromLast and kept across recreation through LAST_FAILED_URL_KEY.
     * volatile makes each write visible to the next read on any thread.
     */
    volatile String lastFailedUrl;
    /**
     * Contents of the track-info dialog. showTrackInfo or setStreamTrackInfo fills them,
     * onPrepareDialog displays them, and onSaveInstanceState saves them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO.
     */
    private View trackInfoView;
    private String statusText;

    // playlist-related fields:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Set false in onCreate. When true, refreshList or onServiceConnected plays row 0 once the
     * player is bound.
     */
    private boolean playFirstPending;
    /**
     * Whether the playlist comes through the manager rather than straight from resources; saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row to play on arrival, taken from the AutoPlayTrack extra; -1 means none. It is used once,
     * by whichever of onServiceConnected or refreshList reaches it with the player bound.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * A single reused Toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyColorTheme replaces them. When there is no toolbar theme,
     * applyColorTheme(-1) keeps this accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    AudioItem trackInfoItem; // when user selects Track info and it retrieves the info
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    private AudioService audioService;
    /**
     * True while the track-info dialog should be up; its OK and cancel listeners clear it.
     */
    boolean trackInfoShowing;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // playback controls
    private SeekBar seekBar;
    /**
     * The list shown on screen and pushed to the service. PlaylistManagerReceiver replaces it, and
     * onServiceConnected swaps in the service's own object when the two are the same playlist.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * bindRequested prevents a second bindService while one is outstanding. Both flags are reset
     * in onStop after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on its thread; track-info callbacks go
     * through it.
     */
    private final Handler handler = new Handler();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * The manager takes the playlist from its static slot, so it is stored there before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.action.SAVE",
                null,
                this,
                Audio483684_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483684_playlist.json");
        Audio483684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // hands the new playlist to the service, keeping the service's current track if it is the same playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Example: the service is on row 3 of its playlist, but its current item sits at row 5 of
        // the new list. Row 5 becomes the new list's current index, so the playing position
        // survives a reload.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // Both callers set the field playlist to newPlaylist just before calling, so this
                // compares the service's playlist with the new one. When they match, the index
                // search is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service busy with some other playlist is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is actually on. Otherwise that item is looked up in the new list, first as
                    // an item and then by URL; a null item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show the player's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached as well when the service had no playlist, so a fresh service receives this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces the current one, a
     * missing one triggers expansion, and an expansion error stops the spinner. PLAYLIST_SAVED,
     * which onStart also registers, matches none of these branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed against the old playlist, before the field is replaced; a service with
                // no playlist also counts.
                boolean isPlayingThisPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat and shuffle preferences override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio483684_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load rewrites the JSON file with the modes and index
                    // just applied.
                    savePlaylist();
                    // The service gets the new object again when it was on the old one or had
                    // none.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused player on this playlist restarts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean isPlayingThisPlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483684_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when nothing is saved; it returns null only
     * when getPrefs returns null. A stored name unknown to the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(SHUFFLE_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Same as loadSavedShuffleMode but for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Runs when the bindService call from onStart or playTrackAt completes.
     */
    private class PlayerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it reflects the playlist
            // comparison at that moment.
            updatePlaybackUi();

            if (audioService != null &&
                isPlayingThisPlaylist() == true &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the activity adopts the service's object so both work on one
                    // instance, and the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist, or an empty one, so it receives this one. A
                    // service holding a different non-empty playlist is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePending(false);
                }

                // Auto-play overrides playFirst
                if (pendingAutoPlayTrack >= 0) {
                    // Both pending flags are cleared, so refreshList does not play the track a
                    // second time.
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the rate is
     * BlinkTimer's. It starts when playback pauses on this playlist and stops through
     * stopTitleBlink or onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Installs or updates the adapter, scrolls to the saved position, then serves any pending play
     * request. It plays only when the player is stopped, or paused on another playlist, so a track
     * already playing or paused here is not restarted. Without a playlist or a bound service, the
     * requests are kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // First call: the activity is passed for the adapter's context and listener
            // parameters, together with the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio483684));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                else if (audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // An auto-play request is used up whether or not it played.
                pendingAutoPlayTrack = -1;
            }
            else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing pending; returns before the reset below.
                return;
            }

            playFirstPending = false;
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Handles the player's local broadcasts, but only while the player's playlist is this
     * activity's; otherwise each one is ignored. TRACK_CHANGED is registered in onStart but
     * matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist == false) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing: the service's title, the pause button, and position and time
                        // reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    // Paused: the play button shows and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    // Stopped: the seek bar and time reset, and the title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(actionName)) {
                // The extra is in milliseconds, the unit of the seek bar maximum set from
                // getDuration.
                if (seekBar != null) {
                    int currentProgressMillis = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentProgressMillis);
                    setCurrentTime(getTimeText(currentProgressMillis));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (newStatusText != null && newStatusText.length() != 0) {
                    // a stopped player clears the title unless it already shows "No track"
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newStatusText = "";
                            }
                        }
                    }

                    setTrackTitle(newStatusText);
                }
                else {
                    // An empty or missing text shows no_track, which the Stopped case and
                    // updatePlaybackUi compare against.
                    setTrackTitle(getString(R.string.no_track));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(actionName)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return !(!mounted);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * TelephonyManager it returns true.
     */
    private boolean isNotPhone() {
        boolean canSetRingtones = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                canSetRingtones = false;
            }
        }

        return canSetRingtones;
    }

    /**
     * Seek-bar ticker. It sets the progress and time text from the service position, showing 0:00
     * for -1, and reposts itself through the seek bar every second while the service plays. The
     * chain ends when playback stops, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(getTimeText(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The saved preference comes first. The playlist's mode, then the service's, then OFF are used
     * only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order of sources for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Plays row pos. The local cursor moves first, then the service gets the playlist and a PLAY
     * intent carrying pos. The track is taken from the adapter, so recyclerView must already be
     * set. With no track or no service, nothing is sent, though the cursor has moved.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(pos);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", pos);

            // Starting the service as well as binding lets it run on its own when this activity
            // later unbinds.
            startService(playIntent);

            // Dropping the cached title view forces setTrackTitle to look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    private void saveListPosition() {
        // Save position
        if (layoutManager != null) {
            // This row is what restoreListPosition scrolls back to.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0; // there may be no completely visible item
            }
            // getPreferences uses a file named after this activity, separate from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are recorded alongside the row.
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
     * Holds the repeat and shuffle preferences, apart from the getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Parks the sound type and row, then asks the user to open the system write-settings screen
     * for this package. onActivityResult picks the chain up again under request code 50.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, IntentCodes_WRITE_SETTINGS_PERMISSION_ACTIVITY_FOR_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio483684.this.pendingRequestCode = -1;
                                Audio483684.this.pendingItemIndex = -1;
                                break;
                            default:
                                Audio483684.this.pendingRequestCode = -1;
                                Audio483684.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio483684.this.pendingRequestCode = -1;
                        Audio483684.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored. One Toast is kept and its text replaced, so quick successive
     * messages update one toast instead of queueing several.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();

        }
    }

    /**
     * Long-press menu for a row. Every entry uses the row as its item id, which
     * onContextItemSelected reads back with getItemId; e.g. row 4 gives id 4. A row outside the
     * playlist gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // The track-info entry exists only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(
                        ITEM_CONTEXT_MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when enabled and the device reports a phone type
            // other than NONE.
            if (ringtoneEnabled && isNotPhone()) {
                menu.add(
                        ITEM_CONTEXT_MENU_GROUP_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        ITEM_CONTEXT_MENU_GROUP_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        ITEM_CONTEXT_MENU_GROUP_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                        ITEM_CONTEXT_MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    /**
     * Dispatches on group id, with the row as item id. An id of -1 and unknown groups go to the
     * superclass; every handled group returns true even when it did nothing.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;

        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // lookup for trackInfoItem.
                case ITEM_CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; setSoundWithPermission then
                        // deals with storage access.
                        if (canWriteSettings()) {
                            setSoundWithPermission(ITEM_CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ITEM_CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ITEM_CONTEXT_MENU_GROUP_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_CONTEXT_MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem share = playlist.getItem(index);
                            if (share != null) {
                                // Same text as buildNowPlayingText, falling back to the app title
                                // when it is empty.
                                String nowPlaying = buildNowPlayingText(share);
                                if (nowPlaying.length() == 0) {
                                    String albumTitle = AppUtils.getAppTitle(this, themeIndex);
                                    nowPlaying = getString(R.string.listening_to, albumTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // PLAY downloads a downloadable, non-live track and plays it afterwards. A PLAY
                // intent for AudioService, carrying the row, the playlist id and the manager
                // prefix, is wrapped in a PendingIntent. That is handed to the cache, either
                // directly or through a DOWNLOAD intent with AUTOPLAY set. Other tracks are
                // ignored.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // separate. With an equal intent and the same request code, the system
                            // would return the existing PendingIntent with its first extras.
                            int requestCode = IdGenerator.next();
                            Playlist optPlaylist = playlist;
                            String optTitle = track.title;

                            intent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (optPlaylist != null) {
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", optPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483684_PlaylistManager.getActionPrefix());
                            if (optTitle != null && optTitle.isEmpty() == false) {
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", optTitle);
                            }
                            // A PendingIntent that reloads the saved playlist travels inside the
                            // PLAY intent, under its own request code.
                            Intent loadPlaylistIntent = Audio483684_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio483684_playlist.json");
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent,
                                    0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0
                            );
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(track.url, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483684");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // QUEUE requests the download without autoplay, through the bound service or an
                // intent.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_QUEUE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.download(track.url, false);
                            }
                        }
                    }
                    break;
                // CLEAR acts only when the cache service is bound; there is no intent fallback.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_CLEAR:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.clearQueued(track.url);
                        }
                    }
                    break;
                // START and PLAY_AFTER both play the row at once.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_START:
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PLAY_AFTER:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio483684");
                    break;
                // PAUSE and STOP act only on the row the service is on in this playlist; any other
                // row does nothing.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isMatch = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));
                        if (isMatch) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(pauseIntent);
                        }
                    }
                    break;
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isMatch = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));
                        if (isMatch) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // REWIND on the current row seeks the player to 0 and resets the stored progress.
                // On any other row only the stored progress is reset, and only with the cache
                // bound. The list is redrawn when something changed.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_REWIND: {
                    boolean positionUpdated = false;

                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isMatch = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));
                        if (isMatch) {
                            audioService.startIndex = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemKey(index), 0);
                            }

                            positionUpdated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemKey(index), 0);
                                positionUpdated = true;
                            }
                        }

                        if (positionUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;
                // DELETE removes the cached file through the bound service or a DELETE intent.
                case ITEM_CONTEXT_MENU_PLAYLIST_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.url);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
	}

    /**
     * Asks the shared static checker about the "material" parent.
     */
    @Override protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The layout must contain R.id.recycler, which onCreate uses without a null check, and the
     * music_controls stub.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483684_activity_title);
    }

	/**
	 * Builds the controls and the list, restores track-info and spinner state, and records any
	 * auto-play row. Then it gets the playlist: no new request while the manager reports a load;
	 * load the saved file when the playlist is expandable; otherwise build it from resources and
	 * show it at once.
	 */
	@Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483684_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout rather than taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo;
        if (savedState != null) {
            // A lookup still running at recreation counts as showing track info, which makes
            // onCreate pass 0 as the max age to loadPlaylist.
            showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = showingTrackInfo;
            lastFailedUrl = savedState.getString(LAST_FAILED_URL_KEY);

            // A non-null item means a lookup was under way when the activity was recreated.
            trackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            showingTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation does not replay the track.
        if (startingIntent != null && savedState == null) {
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // No new request is sent while Audio483684_PlaylistManager.isLoading is true.
        if (Audio483684_PlaylistManager.isLoading(this)) {
            // A fresh start recomputes the flags; on recreation they keep the values restored from
            // savedState above.
            if (savedState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio483684_track_types,
                        R.array.Audio483684_track_files);

                playlistExpandable = needRefreshAction;
            }

            if (Audio483684_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio483684_track_types,
                R.array.Audio483684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // On a fresh start both flags are false and the one-day age is passed. If a
                // track-info dialog was showing or loading, 0 is passed.
                long maxAgeMillis = (trackInfoShowing == false && showingTrackInfo == false)
                    ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with the same key, id and saved modes as expandPlaylist, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = THIS_CLASS_ID + "/playlist_113";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio483684_track_files,
                        R.array.Audio483684_track_titles,
                        R.array.Audio483684_track_descriptions,
                        R.array.Audio483684_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName(); // use fully qualified ID for new playlist
                playlist = trackBuilder.build();

                refreshList();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same layout again.
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded at creation.
            rotation = display.getRotation();
        }

        // Initial colouring from the toolbar theme; onToolbarSwatchReady recolours later.
        applyColorTheme(-1);
    }

    private int rotation = -1;

    /**
     * On return from the stopped state, an expandable playlist is refreshed: status EXPANDED
     * triggers a new expansion and SAVED a reload limited to one day. Other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.notifyRestart();

            PlaylistStatus status = Audio483684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Binds the player once, registers the receivers, and syncs the UI.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind away until onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev805483.app912635.audio.action.START",
                null,
                this,
                AudioService.class
            );
            startIntent.putExtra(
                "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                0
            );
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each onStart registers one set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This can run before the binding completes, so with no service it shows the idle state;
        // onServiceConnected updates the UI again.
        updatePlaybackUi();
    }

    /**
     * Used by bindService in onStart and playTrackAt, and by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new PlayerConnection();

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters the receivers, and drops cached views so the next start looks them up
     * again.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable == true && Audio483684_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The loop in CacheSyncTask also checks isCancelled between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        hideRefreshSpinner();
    }

    /**
     * Cancels any running lookup and releases the service reference and the blink timer.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Marks a configuration-change retain; onPause clears the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause so restoreListPosition finds it.
     */
    @Override public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The lookup item is saved only while a lookup runs, and the scroll offset only while the
     * dialog's view exists.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // The spinner and refresh-action flags go with the state, so onCreate and
        // onCreateOptionsMenu rebuild the same menu.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Share is forced into the action bar with its icon. Refresh stays only when needRefreshAction
     * is set, and a spinner requested before the menu existed starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so showRefreshSpinner and hideRefreshSpinner can reach the item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shuffle items set the mode but report unhandled, so the superclass also receives them.
     * Repeat items report unhandled when there is no playlist.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            }
            break;
            // The scroll position is saved first so the rebuilt list returns to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist(); // also sets indeterminate progress spinner
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483684");
                break;
            // This entry always toasts no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            // Share text sources, in order: the service's now-playing text when a track is loaded
            // and it is not no_track, plus a link's URL; then the playlist's current item through
            // buildNowPlayingText; then the app title when the text is still empty.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isLink() == true) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playingItem);
                }

                if (nowPlaying.length() == 0) {
                    String albumTitle = AppUtils.getAppTitle(this, themeIndex);
                    nowPlaying = getString(R.string.listening_to, albumTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the submenu entries that match getShuffleMode and getRepeatMode, so the radio state
     * follows the saved preferences.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleMenuItem = subMenu.findItem(shuffleItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId;

                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = subMenu.findItem(repeatItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play pushes the playlist and asks for its current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483684");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service when it is on this playlist. Otherwise only the
                // local cursor moves and the list is redrawn; nothing plays.
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

                if (isPlayingThisPlaylist) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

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
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

                if (isPlayingThisPlaylist == true) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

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
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up each time because onStop clears it. When the service is missing or on another
     * playlist, everything resets to the idle state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else {
                seekBar.setEnabled(true);
            }

            // A loaded track sets the seek bar range to its duration in milliseconds, e.g. 180000
            // for three minutes, so positions map one to one onto progress.
            if (audioService.isTrackLoaded() == true) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when no real title is shown yet.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 counts as unknown and shows as 0:00.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second progressUpdater.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each call. Only user drags seek, and only while this
            // playlist is the service's, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(getTimeText(progress));
                    }
                }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * True only when the service and a playlist both exist and isSameAs matches them; most player
     * UI and broadcast handling depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Row taps; negative positions are ignored.
     */
    @Override public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483684");
    }

    /**
     * A swatch of -1 leaves the controls background alone. The theme colour goes to
     * applyColorTheme, which falls back to the toolbar theme when it is -1.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(themeColor);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * DIALOG_TRACK_INFO is an alert around a freshly inflated layout, kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. DIALOG_GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose cancellation stops the lookup.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };

                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Removed so the next request builds a new progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every showDialog. For the progress dialog it starts the lookup for trackInfoItem;
     * for the info dialog it copies the trackInfo fields into the view.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    // Live streams: metadata is fetched only for a URL that differs from
                    // lastFailedUrl. Otherwise an empty result goes straight to showTrackInfo,
                    // which shows the title alone.
                    if (track.type.isLiveStream() == true) {
                        if (isDifferentFromLast(track.url)) {
                            trackInfoItem = track;

                            // The listener wraps this activity and the track; the stream task
                            // receives the URL.
                            MetadataTask.DownloadListener2 callback = new Audio483684$TrackInfoDownloadListener(this, track);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { track.url });
                        }
                        else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = track;
                        TrackInfoListener callback = new Audio483684$TrackInfoLoadedListener(this, track);
                        // Asset tracks are opened as an AssetFileDescriptor. Folder "music" and
                        // URL "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        // If opening fails, the lookup is cleared and a fallback runnable is
                        // posted instead.
                        if (track.isAsset() == true) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            AssetFileDescriptor descriptor = null;
                            try {
                                String file = track.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && "".equals(folder) == false) {
                                    file = folder + "/" + file;
                                }
                                descriptor = getAssets().openFd(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio483684$TrackInfoFallbackRunnable(this, track));
                                }
                                return;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{ descriptor });
                        } else {
                            // All other tracks are fetched remotely by URL.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{ track.url });
                        }
                    }
                }
                else {
                    // With no item, Audio483684$TrackInfoErrorRunnable closes the dialog and shows a message.
                    if (handler != null) {
                        handler.post(new Audio483684$TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while trackInfoShowing is set and the view exists.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and hidden together otherwise. Artist, album, year, stream
                    // status and description all follow this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoArtist);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoAlbum);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoYear);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoShoutcast);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoDescription);
                            titleTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it applies after layout; the saved offset is
                            // reapplied only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted and a pair is pending, the
     * sound chain resumes at the storage step; without access the pair is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IntentCodes_WRITE_SETTINGS_PERMISSION_ACTIVITY_FOR_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound group id from setSoundWithPermission. A granted result sets
     * the sound for pendingItemIndex. The pair is cleared afterwards in every case, including
     * denials and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ITEM_CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ITEM_CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ITEM_CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    // The steps the track-info classes (Audio483684$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(Audio483684 activity, AudioItem item, DownloadResult result) {
        // The result is cast to TrackInfo2; any other DownloadResult subtype throws
        // ClassCastException here.
        activity.showTrackInfo(item, (TrackInfo2) result);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void resetTrackInfo(Audio483684 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    /** The info text opens at its top. */
    static void buildTrackInfoText(Audio483684 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dismissTrackInfoDialog(Audio483684 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }
}
