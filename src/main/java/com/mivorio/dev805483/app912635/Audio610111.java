/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and lets the user share a track, view its info, or make it the ringtone, notification or alarm
 * sound. onCreate either builds the playlist from resource arrays or asks
 * Audio610111_PlaylistManager to load a saved copy; that manager's local broadcasts then replace
 * the playlist and push it to the service. onStart binds the service and registers receivers for
 * playback, ringtone and playlist events, and onStop undoes both and saves an expandable playlist.
 * Shuffle and repeat modes live in shared preferences and are copied into both the screen's
 * playlist and the service's. Sound-setting requests park the chosen action and row in
 * pendingPermissionCode and pendingItemIndex while the write-settings and storage permissions are
 * obtained.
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
 * Serves as the click listener for its own transport and mode buttons, and as the row-click and
 * row context-menu listener that refreshList hands to PlaylistAdapter.
 */
public class Audio610111 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        TrackAdapter.AdLoadListener,
        TrackAdapter.AdStateListener
{
    /**
     * Ids for the managed dialogs. showDialog(DLG_TRACK_INFO_PROGRESS) makes onPrepareDialog start
     * fetching info for pendingItem. When the result arrives, that dialog is removed and
     * DLG_TRACK_INFO shows the fields set beforehand.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_PROGRESS = 3;

    // Context menu group ids; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 pick cache and playback actions in onContextItemSelected. Like the groups
     * above, the menu item id carries the row position.
     */
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_CACHED = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    private static boolean firstRun = true;

        /**
         * Text for DLG_TRACK_INFO. showTrackInfo or an info callback fills it before showDialog,
         * onPrepareDialog reads it, and onSaveInstanceState stores it so the dialog can be
         * refilled after recreation. An empty or null field hides its section.
         */
        String trackTitle;
        String trackArtist;
        String trackAlbum;
        String trackYear;
        String trackShoutcast;
        String trackDescription;

        /**
         * Vertical scroll of the info dialog's ScrollView. It is reset to 0 for each new result,
         * captured in onSaveInstanceState while the dialog shows, and reapplied by a posted
         * scrollTo in onPrepareDialog.
         */
        int trackInfoScrollY;

        /**
         * Item whose info is being fetched. It is set before the progress dialog shows, parcelled
         * into the saved state, and cleared when a result arrives or the fetch is cancelled. If it
         * survives recreation, onCreate loads the playlist with a max age of 0.
         */
        AudioItem pendingItem;
        /**
         * Running info fetch. Cancelling the progress dialog or destroying the screen cancels it
         * with interruption allowed.
         */
        TrackInfoTask infoTask;
        private LocalBroadcastManager broadcastManager;
        /**
         * True while the info dialog is meant to be open. The dialog's OK and cancel handlers
         * clear it, onSaveInstanceState keeps it, and onPrepareDialog fills the view only when it
         * is set.
         */
        boolean showingTrackInfo;
        private View trackInfoView;
        /**
         * isNewUrl compares against this. A live stream whose url equals it skips the network
         * request and shows only the item's own text. It is carried across recreation through the
         * saved state.
         */
        volatile String lastBadUrl;

    /**
     * When set, refreshList or onServiceConnected starts the playlist from row 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean playlistRestartPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * True when Playlist.hasCachedPlaylist finds a cached copy for these resource arrays. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. When it is false, onCreateOptionsMenu removes
     * the item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private AdLoader activeTask;
    private int lastRotation;

    /**
     * The screen's playlist. After onServiceConnected finds the service holding the same list,
     * this becomes the service's object itself, so later changes land in both.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several checks compare
     * it with R.string.no_track to tell whether a real title is showing, and it is saved across
     * recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheSyncTask cacheTask;
    /**
     * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    /**
     * Receivers are non-null only between onStart and onStop. The null checks there stop double
     * registration and double unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;

        private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

        /**
         * All three start true in the constructor. Each flag gates both adding its context menu
         * entry and acting on it.
         */
        private boolean ringtoneEnabled;
        private boolean notificationEnabled;
        private boolean alarmEnabled;

    private int toolbarColor;
    /**
     * Toggled on every blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState;
    /**
     * Tint for the main controls. secondaryColor tints the shuffle and repeat indicators in their
     * off state, and applyToolbarColors sets both.
     */
    private int primaryColor;
    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra on a fresh launch only. -1
     * means none, and it is reset to -1 once refreshList or onServiceConnected uses it.
     */
    private int autoPlayIndex;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the one already
     * shown.
     */
    private Toast toast;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private int secondaryColor;
    /**
     * Resource id given to AppUtils.getTitle for share text when no track text is available. It
     * starts at -1.
     */
    int fallbackTitleRes;

        /**
         * Sound action (the context menu id 1, 2 or 3) and row held while permissions are
         * obtained. -1 in either means nothing is pending.
         */
        private int pendingPermissionCode;
        private int pendingItemIndex;

    /**
     * Builds share text for an item and wraps it in R.string.listening_to. With title "Song",
     * artist "A", no album, year "1999" and a remote url "u", the inner text is "Song (A, 1999)
     * u". With no title, the inner text is the url alone. A null item, or an item with neither
     * title nor url, passes an empty string to the template.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String playText = "";

        if (item != null)
        {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0)
            {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean artistExists = artistText != null && artistText.length() > 0;
                boolean albumExists = albumText != null && albumText.length() > 0;
                boolean yearExists = yearText != null && yearText.length() > 0;

                // The bracket is added only when at least one of artist, album or year is present,
                // and its parts are joined with ", " in that order. Title "T" with only album "B"
                // gives "T (B)".
                if (artistExists || albumExists || yearExists)
                {
                    titleText += " (";

                    if (artistExists)
                    {
                        titleText += artistText;

                        if (albumExists)
                        {
                            titleText += ", ";
                            titleText += albumText;
                        }

                        if (yearExists)
                        {
                            titleText += ", ";
                            titleText += yearText;
                        }
                    }
                    else if (albumExists)
                    {
                        titleText += albumText;

                        if (yearExists)
                        {
                            titleText += ", ";
                            titleText += yearText;
                        }
                    }
                    else if (yearExists)
                    {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                // Remote items always end with their url after the title part, so the shared text
                // points at the stream.
                if (item.isRemote())
                {
                    if (titleText.length() > 0)
                        titleText += " ";

                    titleText += item.url;
                }

                playText = titleText;
            }

            else
            {
                // Falls back to the url when the title is empty. When both are empty, playText
                // stays "".
                String urlText = item.url;
                if (urlText != null && urlText.length() > 0)
                    playText = item.url;
            }
        }

        return getString(R.string.listening_to, playText);
    }

        /**
         * Last step before a sound is set: it needs WRITE_EXTERNAL_STORAGE. When the permission is
         * missing, it asks for it, using the menu id as request code so onRequestPermissionsResult
         * knows which sound was meant, and returns with the choice still pending. When granted, it
         * maps menu id 1, 2 or 3 to the RingtoneManager type, calls setRingtoneSound and clears
         * the pending pair. Any other id only clears it.
         */
        private void setSoundWithPermissionCheck(int soundType, final int itemIndex)
        {
            pendingPermissionCode = soundType;
            pendingItemIndex = itemIndex;

                int readPerm = ContextCompat.checkSelfPermission(Audio610111.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (readPerm != PackageManager.PERMISSION_GRANTED)
                {
                    // The rationale dialog explains the need first. Only its OK button goes on to
                    // the system permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Audio610111.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        showConfirmDialog(
                                getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // showConfirmDialog routes both buttons to this one
                                        // listener, so which tells OK from Cancel. Only OK
                                        // requests the permission, with the stored code; anything
                                        // else drops the pending choice.
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(
                                                        Audio610111.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingPermissionCode = -1;
                                                pendingItemIndex = -1;
                                                break;

                                            default:
                                                pendingPermissionCode = -1;
                                                pendingItemIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                        );
                    }

                    else
                    {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundType);
                    }

                    // Returns here so the sound is set only from onRequestPermissionsResult, after
                    // the user has answered.
                    return;
                }

            switch (soundType)
            {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setRingtoneSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setRingtoneSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }

    /**
     * Asks Audio610111_PlaylistManager to load the saved JSON playlist no older than maxAgeMillis;
     * onCreate passes 86400000 ms, 24 hours, or 0. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The latter makes the screen expand
     * the list from its resource arrays.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.LOAD", null, this, Audio610111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610111_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

        /**
         * Turns stream info into the track info dialog. Fetch state is cleared at once; the dialog
         * work is posted to the handler. Non-empty info gives a status block of five lines: online
         * or offline, current and total listeners, peak, max, and bitrate. If the info has
         * details, they follow the title after a blank line. Null info, or the shared
         * TrackInfo2.empty() instance, shows only the title, and an empty status hides the
         * shoutcast section.
         */
        private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
        {
            infoTask = null;
            pendingItem = null;

            // Reads the field into a local. If there is no handler, nothing is posted and the
            // progress dialog stays up.
            Handler handler = this.handler;
            if (handler != null)
            {
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DLG_TRACK_INFO_PROGRESS);

                                String statusText = "";

                                // The comparison is by identity, so only the very object returned
                                // by TrackInfo2.empty() counts as "no info".
                                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                                {
                                    String newLine = System.getProperty("line.separator");

                                    // Example: title "Live", details "Jazz" gives "Live", a blank
                                    // line, then "Jazz". Empty details give the bare title.
                                    boolean detailsExist = trackInfo.getDetails().length() > 0;
                                    trackTitle = detailsExist ? (item.title + newLine + newLine + trackInfo.getDetails()) : item.title;

                                    int statusId = trackInfo.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline;
                                    statusText = getString(statusId) + newLine;

                                    String listenerText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners);
                                    statusText += (listenerText + newLine);

                                    String peakStatus = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                                    statusText += (peakStatus + newLine);

                                    String maxStatus = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                                    statusText += (maxStatus + newLine);

                                    String bitrateStatus = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                    statusText += bitrateStatus;
                                }

                                else
                                {
                                    trackTitle = item.title;
                                }

                                trackShoutcast = statusText;
                                // Streams carry no tag fields, so artist, album and year are
                                // blanked. Their sections in onPrepareDialog are then hidden.
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";

                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);

                                isNewUrl(item.url);
                            }
                        }
                );
            }
        }

        /** The stream info for the item, as MetadataDownloadListener hands it on. */
        void handleDownloadedMetadata(AudioItem item, TrackInfo2 trackInfo)
        {
            showTrackInfo(item, trackInfo);
        }

        /**
         * SHUFFLE only retints the button with primaryColor and keeps its drawable. SEQUENTIAL and
         * any other mode reset the shuffle icon and tint it with secondaryColor. A missing view
         * does nothing.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode mode)
        {
            ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

            if (btn != null)
            {
                switch (mode)
                {
                    case SEQUENTIAL:
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case SHUFFLE:
                        btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Applies a shuffle mode to the screen's playlist and to the service's, then saves it
         * under PLAYLIST_MODE with a synchronous commit and shows the toast if one is given.
         * Turning shuffle on shuffles the screen's list. The service's list is shuffled only when
         * there is no screen list or its content differs, so a list that both hold is shuffled
         * only once.
         */
        private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
        {
            if (this.playlist != null)
            {
                this.playlist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    this.playlist.shuffle();
                }
            }

            Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    boolean shouldShuffle = this.playlist != null ? !servicePlaylist.hasSameContent(this.playlist) : true;
                    if (shouldShuffle)
                        servicePlaylist.shuffle();
                }
            }

            updateShuffleIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
                }
            }

            if (toast != null && toast.length() > 0)
                showToast(toast);
        }

        /**
         * Sets the repeat indicator: the repeat-one icon for ONE_TRACK, the plain repeat icon
         * otherwise. ONE_TRACK and ALL_TRACKS are tinted primaryColor; OFF and any other mode use
         * secondaryColor.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode mode)
        {
            ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

            if (img != null)
            {
                switch (mode)
                {
                    case OFF:
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case ONE_TRACK:
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case ALL_TRACKS:
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Pushes a repeat mode to the service, the screen's playlist, the indicator and the
         * REPEAT_MODE preference, in that order. Each is skipped when absent. The toast shows only
         * when non-empty, so the options menu passes null to stay silent.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String toast)
        {
            if (audioService != null)
                audioService.setRepeatMode(mode);

            if (playlist != null)
                playlist.repeatMode = mode;

            updateRepeatIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }

            if (toast != null && toast.length() > 0)
                showToast(toast);
        }

    /**
     * OK and Cancel both report to yesListener, which must switch on the button id it receives.
     * Dismissing with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isActive is true and the service
     * is on this screen's playlist, so another screen's playback leaves play showing here. Both
     * buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isActive)
    {
        boolean isPlaying = isActive && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

        /**
         * False for a null url or one equal to lastBadUrl. Any other url counts as new and is
         * worth querying.
         */
        private boolean isNewUrl(String url)
        {
            return url != null &&  !url.equals(lastBadUrl);
        }

    /**
     * First step for a sound on devices that need the write-settings grant: the choice is parked,
     * then OK opens the system screen for this package with request code 50. onActivityResult with
     * 50 checks canWriteSettings again and, if granted, carries on through
     * setSoundWithPermissionCheck with the parked choice. Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int sound_type, final int itemIndex)
    {
        pendingPermissionCode = sound_type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Keeps the service's playlist in step with a freshly loaded one, carrying over the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                // When the service's list no longer matches the current one, a new list is adopted
                // only if it is the same list as the service's. Otherwise the method returns and
                // the service keeps its own. Otherwise the new list's current row is chosen from
                // the service's state.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. If not, that item is looked up in the new list, first as an item and
                    // then by url. Example: the service's index 3 holds X but it is playing Y, and
                    // Y sits at row 5 of the new list, so row 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current row
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so rows of the new list draw the right
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. The Toast is created once and reused with new text on each
     * call.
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
         * A color of -1 means "use the toolbar theme": primaryColor is read from the theme found
         * through R.attr.toolbar_theme, and is left unchanged if that attribute is missing.
         * secondaryColor is derived from the theme and primaryColor, or equals primaryColor
         * without a theme. Play, pause, previous, next, the title and both times get primary;
         * shuffle and repeat get secondary.
         */
        private void applyToolbarColors(int color)
        {
            if (color == -1)
            {
                int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                if (themeResource != 0)
                {
                    color = ThemeUtils.readPrimary(ThemeUtils.getTheme(this, themeResource));
                    primaryColor = color;
                }
            }

            else
            {
                primaryColor = color;
            }

            secondaryColor = primaryColor;
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                secondaryColor = ThemeUtils.deriveSecondary(ThemeUtils.getTheme(this, themeResource), primaryColor);
            }

            ImageView play = (ImageView) findViewById(R.id.play);
            if (play != null)
                play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            ImageView pause = (ImageView) findViewById(R.id.pause);
            if (pause != null)
                pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            TextView title = (TextView) findViewById(R.id.track_title);
            if (title != null)
                title.setTextColor(primaryColor);

            TextView current = (TextView) findViewById(R.id.time_current);
            if (current != null)
                current.setTextColor(primaryColor);

            ImageView prev = (ImageView) findViewById(R.id.prev);
            if (prev != null)
                prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            ImageView next = (ImageView) findViewById(R.id.next);
            if (next != null)
                next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffle != null)
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

            ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeat != null)
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

            TextView total = (TextView) findViewById(R.id.time_total);
            if (total != null)
                total.setTextColor(primaryColor);
        }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the row is valid,
     * that the item is not live, and that a ringtone has telephony. Each failure ends with its own
     * long toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type. soundType must be a RingtoneManager TYPE_ constant, because
     * getSoundTypeName throws for anything else.
     */
    private void setRingtoneSound(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view lazily and caches it. It does nothing when the layout has no
     * such view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

        /**
         * Makes row index current in the screen's playlist, then starts it through the service:
         * the playlist is handed over, autostart is turned off, and a play intent with TRACK_INDEX
         * is sent. Nothing plays without both a row item in the adapter and a bound service.
         * trackTitleView is cleared so that the next refreshPlayerUi sees it as null and replaces
         * the title with the service's.
         */
        private void playTrackAt(int index)
        {
            if (playlist != null)
                playlist.setCurrentIndex(index);

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            AudioItem item = adapter != null? adapter.getItem(index) : null;
            if (item != null)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                    startService(playIntent);

                    trackTitleView = null;

                    // If the service has not yet connected, the play intent is reused to bind.
                    // onServiceConnected then refreshes the UI, so the refresh is skipped here.
                    if (!serviceBound)
                    {
                        serviceBinding = true;
                        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    }

                    else
                    {
                        refreshPlayerUi();
                    }
                }
            }
        }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string for toasts. Any other value throws
     * IllegalArgumentException, so callers must not pass the context menu ids.
     */
    private String getSoundTypeName(int soundType)
    {
        int resourceId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view is missing. The saved state and the no_track
     * comparisons then still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the JSON
     * file. A default playlist with the same key as onCreate's, the current modes and this class
     * as owner is registered as its starting point; unlike in onCreate, this builder skips
     * fromResources and the arrays travel as extras. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610111_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio610111/playlist_37";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio610111_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610111_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610111_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610111_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610111_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610111_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. The saved scroll
     * position is reapplied. Then one pending start is used, with autoPlayIndex taking priority
     * over playlistRestartPending. It plays only if the service is active, or is paused on a
     * different playlist. Example: autoPlayIndex 2 while the service is paused on this same list
     * plays nothing, but the index is still reset to -1.
     */
    private void refreshList()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio610111);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayIndex >= 0)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playlistRestartPending = false;
                }

                else if (playlistRestartPending)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                        playTrackAt(0);
                    playlistRestartPending = false;
                }
            }
        }
    }

    /**
     * Modes live in preferences named ".AudioActivity", not after this class, so every screen that
     * opens that name shares PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        String activityName = "com.mivorio.dev805483.app912635.AudioActivity";
        return getSharedPreferences(activityName, MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode defaults to OFF whenever preferences
     * exist, the playlist and service fallbacks apply only if getSharedPreferences returns null.
     * Example: with no REPEAT_MODE stored, this returns OFF even when the playlist holds
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE wins, and its absence reads as
     * SEQUENTIAL rather than falling through to the playlist or service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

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

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences, not the shared ".AudioActivity" file,
     * and scrolls there. The default is row 0.
     */
    private void restoreListScroll()
    {
        int topVisibleIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            topVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topVisibleIndex);
        }
    }

    /**
     * Stores the first fully visible row under listIndex; NO_POSITION, such as an empty list, is
     * stored as 0. It also records the playlist's playback state name and current row. Nothing is
     * written when the layout manager is absent.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION)
                topVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topVisibleIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is present and holds the same list as this screen. It says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant is checked at run time. Earlier versions report true,
     * so the settings screen is never opened there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE hides the ringtone
     * entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, it
     * only sets startProgressWhenReady, and onCreateOptionsMenu starts the animation then.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a request pending before the menu existed is not
     * replayed later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. It is looked up fresh each time and skipped
     * entirely if the layout has no seek bar. On this screen's playlist, the bar takes the track's
     * duration and position, and a progress poll starts if playing. Otherwise the bar is disabled,
     * the times read 0:00, the title shows no_track, blinking stops and the rows redraw.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no view is cached yet
                    // or the shown text is no_track. This keeps a now-playing text from broadcasts
                    // intact.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String time;
                    // -1 means the position is unknown, which shows as the start of the track.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // progressUpdater reposts itself every second while playing, so one post here
                    // starts a chain that keeps the bar moving.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                            {
                                // Only user drags seek. Seeking happens only when the service
                                // plays this list, but the time label follows the thumb either
                                // way.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the JSON file. The slot must be set before the intent, because the manager reads
     * it when it handles SAVE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.action.SAVE", null, this, Audio610111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610111_playlist.json");
        Audio610111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and forces the time label visible, since a tick may have left it
     * INVISIBLE. Nothing happens unless both the timer and the view exist.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored. Otherwise the row is
     * played and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio610111");
    }

    /**
     * Each entry's item id is the row position and its group id is the action.
     * onContextItemSelected reads back both. Track info is offered only when the row has an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio610111_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. The grant is judged
        // with canWriteSettings rather than resultCode. On success, the parked sound choice moves
        // on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermissionCheck(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop do nothing until the service has
     * connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the service this screen's playlist and starts its current row, or row 0
            // with no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio610111");
            }
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        // On this screen's playlist the service moves back. Otherwise only the local cursor moves
        // back and the rows redraw, without starting audio.
        if (id == R.id.prev)
        {
            boolean restartAudio = isPlayingThisPlaylist();
            if (restartAudio)
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Mirrors previous: the service advances when it is on this list, or else the local cursor
        // advances with AdvanceReason.MANUAL and the rows redraw.
        if (id == R.id.next)
        {
            boolean restartAudio = isPlayingThisPlaylist();
            if (restartAudio)
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist field.
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    /**
     * The item id is the row, so -1 means the entry did not come from a row and goes to super.
     * Entries whose feature is disabled are still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuPosition = item.getItemId();
        if (menuPosition == -1)
            return super.onContextItemSelected(item);

        Intent toastIntent = null;

        switch (item.getGroupId())
        {
            // Sound entries check the write-settings grant first. If it is missing, the system
            // screen is requested and the flow resumes from onActivityResult.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled)
                {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission)
                        setSoundWithPermissionCheck(CONTEXT_MENU_RINGTONE, menuPosition);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, menuPosition);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission)
                        setSoundWithPermissionCheck(CONTEXT_MENU_NOTIFICATION, menuPosition);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, menuPosition);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled)
                {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission)
                        setSoundWithPermissionCheck(CONTEXT_MENU_ALARM, menuPosition);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, menuPosition);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null)
                        {
                            String playText = buildNowPlayingText(audioItem);
                            // The share text falls back to the app title only when the formatted
                            // text is empty.
                            if (playText.length() == 0)
                                playText = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));

                            toastIntent = new Intent(android.content.Intent.ACTION_SEND);
                            toastIntent.setType("text/plain");
                            toastIntent.putExtra(Intent.EXTRA_TEXT, playText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (toastIntent != null)
                        startActivity(toastIntent);
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        // Only the item is stored here. Showing the progress dialog triggers
                        // onPrepareDialog, which starts the fetch.
                        pendingItem = audioItem;
                        showDialog(DLG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    // Only cacheable, non-live items are downloaded. The bound service is called
                    // directly, or, when not bound, AudioCacheService is started with the url and
                    // autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.download(audioItem.url, false);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                    {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // being matched with an earlier one that has an equal intent. The playlist
                        // load intent below gets its own id for the same reason.
                        int requestCode = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String playTitle = audioItem.title;

                        // The play intent fired after download names the row, the playlist id, the
                        // manager prefix and the title. It also carries a PendingIntent that
                        // reloads the playlist file, so the track can start from the service when
                        // the download finishes.
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", menuPosition);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                        if (cachePlaylist != null)
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", cachePlaylist.id);

                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610111_PlaylistManager.getKeyPrefix());

                        if (playTitle != null && !playTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", playTitle);

                        Intent intent = Audio610111_PlaylistManager.createLoadIntent(this, "Audio610111_playlist.json");
                        int pendingIntentId = IdGenerator.next();
                        PendingIntent playlistLoad = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", playlistLoad);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(audioItem.url, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio610111");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_CANCEL:
                // Cancel needs a bound cache service; with none, the entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;

            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_CACHED:
                playTrackAt(menuPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio610111");
                break;

            // Stop and pause act only when the row is the current track of the service's list,
            // which is this list. startIndex and autostart are reset before the intent is sent.
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(menuPosition);
                    if (ok)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null)
                {
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(menuPosition);
                    if (ok)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current row, the service seeks to 0 and the cached progress is reset. For
            // any other row, only the cached progress is reset, and only with a bound cache
            // service. The rows redraw when anything changed.
            case CONTEXT_MENU_STOP_CACHED:
                if (audioService != null && playlist != null)
                {
                    boolean update = false;
                    boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(menuPosition);
                    if (ok)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUrl(menuPosition), 0);

                        update = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(menuPosition), 0);
                            update = true;
                        }
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610111_activity_title);

        // The controls stub is inflated with NO_ID, so the inflated layout keeps its own id, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View view = music_controls.inflate();
            if (view == null)
                music_controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean bPreviouslyRotated = false;

        if (savedInstanceState != null)
        {
            // Restores the state written by onSaveInstanceState, so the info dialog, title, menu
            // flags and refresh state survive recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

                {
                    // A fetch that was running when the screen was recreated counts as rotated,
                    // which forces a fresh playlist load below.
                    pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                    if (pendingItem != null)
                        bPreviouslyRotated = true;
                }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation does not start the row again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRestartPending = false;

        // While the manager is idle, a cached list is loaded through it. Otherwise the list is
        // built from the resource arrays and shown at once.
        if (!Audio610111_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasCachedPlaylist(this, R.array.Audio610111_track_types, R.array.Audio610111_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 hours in milliseconds. A max age of 0 is passed instead after recreation with
                // the info dialog open or a fetch running.
                long maxAge = 86400000L;
                if (showingTrackInfo || bPreviouslyRotated)
                    maxAge = 0;
                loadPlaylistWithMaxAge(maxAge);
            }

            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio610111/playlist_37";
                builder = builder.fromResources(
                        this,
                        R.array.Audio610111_track_files,
                        R.array.Audio610111_track_titles,
                        R.array.Audio610111_track_descriptions,
                        R.array.Audio610111_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }

        else
        {
            // While the manager is busy, its result will arrive by broadcast. Only a fresh launch
            // works out expandability again, and an expansion in progress gets the refresh
            // animation back.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasCachedPlaylist(this, R.array.Audio610111_track_types, R.array.Audio610111_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio610111_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

            // The display's rotation at creation is recorded in lastRotation, which otherwise
            // stays -1.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                lastRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The progress dialog is indeterminate, and cancelling it
     * cancels a running fetch and clears pendingItem. The info dialog's inflated view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DLG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DLG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );
                break;

            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });

                AlertDialog d = builder.create();
                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is either forced into the action bar with an icon or removed. The refresh
     * item is kept only when needRefreshAction is set; it is stored for the animations and a
     * deferred start is replayed. Otherwise refreshItem is nulled, so later starts are deferred
     * instead. The three-argument super call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

            if (needRefreshAction)
            {
                refreshItem = menu.findItem(R.id.refresh);

                if (startProgressWhenReady)
                    startRefreshAnimation();
            }

            else
            {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Attaches the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
    }

    /**
     * Cancels a running info fetch and drops the service reference so later callbacks find no
     * service. blinkTimer is created in the constructor, so it is never null here.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * handled starts true; items left false also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle items change the mode silently and still reach super. Repeat items need a
            // playlist, and without one they fall through to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            // The scroll position is saved before the list is expanded again, so it can be
            // restored when the new list arrives.
            case R.id.refresh:
                saveListScroll();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio610111");
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text comes from the service's track when it has one. A no_track title is
            // skipped, and a remote item's url is appended. Without a track, the playlist's
            // current row is used; failing both, the app title is used.
            case R.id.share:
                String playText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getTrackTitle();
                    if (titleText != null && titleText.length() > 0)
                    {
                        if (!titleText.equals(getString(R.string.no_track)))
                            playText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (playText.length() > 0)
                                playText += " ";
                            playText += currentItem.url;
                        }
                    }
                }

                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem playingItem = playlist.getCurrentItem();
                        playText = buildNowPlayingText(playingItem);
                    }
                }

                if (playText.length() == 0)
                    playText = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list scroll and the playback state each time the screen goes to the
        // background.
        saveListScroll();

        retaining = false;
    }

    /**
     * Fills the info dialog or starts the fetch behind the progress dialog. It runs on every
     * showDialog, so each request starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO)
        {
            // Each section's heading, separator and text are shown only when its string is
            // non-empty, and all three are GONE otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String displayTitle = trackTitle;
                    if (trackTitle == null || trackTitle.length() <= 0)
                        displayTitle = getString(R.string.track_has_no_title);
                    titleText.setText(displayTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descrHeading != null)
                        descrHeading.setVisibility(View.VISIBLE);
                    if (descrLine != null)
                        descrLine.setVisibility(View.VISIBLE);
                    if (descrText != null)
                    {
                        descrText.setText(trackDescription);
                        descrText.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out, once the ScrollView knows its content height.
                            scrollview.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }

                else
                {
                    if (descrHeading != null)
                        descrHeading.setVisibility(View.GONE);
                    if (descrLine != null)
                        descrLine.setVisibility(View.GONE);
                    if (descrText != null)
                        descrText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DLG_TRACK_INFO_PROGRESS)
        {
            // Live items are queried as streams unless their url is lastBadUrl, which shows the
            // item's own text at once. Assets are read through AssetInfoTask, and anything else
            // through RemoteInfoTask. All three report back through a callback that replaces the
            // progress dialog.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null)
            {
                if (trackItem.kind.isLive())
                {
                    if (isNewUrl(trackItem.url))
                    {
                        pendingItem = trackItem;

                        MetadataDownloader.DownloadListener2 callback = new MetadataDownloadListener(this, trackItem);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback, trackItem);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.url});
                    }

                    else
                    {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                }

                else
                {
                    pendingItem = trackItem;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        // The file's tags are shown with the item's own title and description, as
                        // the screen's other callback files do.
                        @Override
                        public void update(AudioItem item, TrackInfo trackInfo)
                        {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                            trackTitle = item.title;
                            trackArtist = trackInfo.artist;
                            trackAlbum = trackInfo.album;
                            trackYear = trackInfo.year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                        }

                        // A file whose tags can't be read shows the item's own title and
                        // description, as TrackInfoResultListener.2.java takes the empty info.
                        @Override
                        public void reportError(AudioItem item)
                        {
                            update(item, TrackInfo2.empty());
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback, trackItem);
                        infoTask = assetInfoTask;

                        try
                        {
                            String filename = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFilePath = filename;

                            // The asset path is prefixed with the playlist folder when one is set.
                            // Folder "music" and url "a.mp3" open "music/a.mp3", and an empty
                            // folder opens "a.mp3".
                            if (folder != null && !"".equals(folder))
                                assetFilePath = folder + "/" + filename;

                            // openFd throws IOException for a missing asset and for a compressed
                            // one. Both end in the item's own info below.
                            AssetFileDescriptor assetFile = getAssets().openFd(assetFilePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFile});
                        }
                        catch (IOException ioException)
                        {
                            ioException.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // Posting delays removing the progress dialog until this preparation
                            // has returned. Without a handler, the progress dialog stays.
                            if (handler != null)
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // As ShowTrackInfoRunnable.9.java.
                                                removeDialog(DLG_TRACK_INFO_PROGRESS);
                                                trackInfoScrollY = 0;
                                                trackTitle = trackItem.title;
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackShoutcast = "";
                                                trackDescription = trackItem.description;
                                                showingTrackInfo = true;
                                                showDialog(DLG_TRACK_INFO);
                                            }
                                        }
                                );
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback, trackItem);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            }

            else
            {
                // With no item to query, the progress dialog is removed on the next handler turn
                // and a toast reports the failure.
                if (handler != null)
                    handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                                    Toast t = Toast.makeText(Audio610111.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
                                    t.show();
                                }
                            }
                    );
            }
        }
    }

    /**
     * Checks the sub-item that matches the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                menuItem = submenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = submenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermissionCheck. On a grant, the parked row is
     * used. The pending pair is cleared afterwards in every case, including denial and codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED manager status triggers
     * another expansion, and SAVED reloads the file with the 24-hour max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio610111_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog's scroll position is taken only while it
     * shows. Otherwise no TrackInfoScrollY is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a connection is still pending. The
        // START intent creates the service if needed.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, and onStop releases it.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

            if (ringtoneReceiver == null)
            {
                IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null)
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The service may not be connected yet, in which case this shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // file do not overlap.
        if (playlistExpandable && !Audio610111_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. The audioService reference itself
        // is kept.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

            if (ringtoneReceiver != null)
            {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached view references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background. textColor always
     * goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither one
     * changes the screen.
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
     * Applies the manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's copy, keep the saved modes, sync it with the service, and redraw the list and
     * indicators. NOT_LOADED rebuilds the list by expanding the resources, and an ERROR_EXPANDING
     * status stops the refresh animation. Other actions are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced. The new list is pushed again only when
                // a service exists and either has no list or holds the same list as the old one.
                // Then playback of another list is not taken over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610111_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again right away.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this list starts the time-label blinking again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio610111_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio610111.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts into the player bar, but only while the service plays this
     * screen's list. Every state change ends by redrawing the rows so their play markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState. A missing or unknown
                // value throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // While preparing, the service's title is shown, pause is offered, blinking
                    // stops and the bar restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop, a real title is blanked, but no_track is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Example: the service is stopped and "Song" is showing, so incoming text
                    // "Song" is replaced by "". Empty incoming text always shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // Error text from the service replaces the title; a missing message leaves it as
                // it was.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Background pass that squares cache entries with files on disk and with playback. For each
     * playlist item in the cache, a retained entry whose file is missing loses retention, and an
     * unretained DOWNLOADED entry becomes retained if its file exists or resets to NONE. With a
     * service, queued items are downloaded when online, and stray PLAYING or STREAMING entries
     * become STOPPED. The service's current item gets STREAMING, PLAYING or PAUSED. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio610111 activity;

        @Override
        protected final Object doInBackground(Object args [])
        {
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean connected = NetworkState.isConnected();
                AudioItem serviceCurrentItem;

                if (activity.audioService != null)
                {
                    boolean isSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, the empty item is used so no row counts as current.
                    serviceCurrentItem = isSameAsService ?  activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isCurrentItem = item.isSameItem(serviceCurrentItem);

                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.retained)
                            {
                                // exists is false when the cached file is missing, and the entry
                                // then loses retention.
                                boolean exists = activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!exists)
                                {
                                    activity.cacheService.setRetained(url, false);
                                    modified = true;
                                }
                            }

                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists)
                                        activity.cacheService.setRetained(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED entry is downloaded again only when online, and only for
                            // cacheable, non-live items.
                            if (connected && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.kind.isLive())
                                    activity.cacheService.download(item.url, false);
                            }

                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isSameAsService || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // This check sits outside the cache test, so the current item's status is
                        // set even if it was not yet cached.
                        if (isSameAsService && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }

                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }

                else
                {
                    // With no service, only the file and retention checks run; playback states are
                    // left alone.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;

                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.retained)
                            {
                                boolean exists = activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (exists)
                                    continue;

                                activity.cacheService.setRetained(url, false);
                                modified = true;
                            }

                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists)
                                        activity.cacheService.setRetained(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            // doInBackground returns a boxed Boolean. A cancelled task skips the redraw.
            Boolean bValue = (Boolean) arg;
            boolean modified = bValue.booleanValue();

            if (!isCancelled())
            {
                if (modified)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Read from PodcastPreferences in onStart, and STREAM until then.
     */
    private PlayerType playerType;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set when bindService is called and cleared only in onStop.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * When connected, takes the service from the binder, redraws the player, and blinks if it is
     * paused on this list. It then matches the lists. An empty service list gets ours; the same
     * list makes this screen adopt the service's object and rebind the adapter; a different list
     * is left alone. A pending autoplay row or restart is then played, here without refreshList's
     * active-or-paused test.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.ref.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null )
                        adapter.setPlaylist(servicePlaylist);
                }

                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playlistRestartPending = false;
                }

                else if (playlistRestartPending)
                {
                    playTrackAt(0);
                    playlistRestartPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes. audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Blinks the current-time label while playback is paused, and stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * On connect, selects audio_cache.dat before merging in this screen's Audio610111_cache.dat,
     * so the merge goes into the selected file. On disconnect, clears the bound flag and the
     * active ad loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.ref.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio610111_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            activeTask = null;
        }
    };

    /**
     * Sets the defaults the rest of the class relies on: -1 for "none" in the pending, autoplay,
     * rotation and title fields, every feature flag on, and the colors that apply until
     * applyToolbarColors runs. The no-argument Handler binds to the looper of the thread that
     * constructs the activity.
     */
    public Audio610111() {

        super();

        this.ringtoneEnabled = true;
        this.notificationEnabled = true;

        this.alarmEnabled = true;
        this.autoPlayIndex = -1;
        this.lastRotation = -1;

        this.fallbackTitleRes = -1;

            this.pendingPermissionCode = -1;
            this.pendingItemIndex = -1;

        this.playerType = PlayerType.STREAM;

        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;

        this.serviceBound = false;
        this.serviceBinding = false;

        this.shareEnabled = true;

        this.shareActionEnabled = true;
        this.blinkState = false;

        this.handler = new Handler();
        // Each tick flips the label. With blinkState false it hides, and the next tick shows it
        // again.
        this.blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkState)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkState = !blinkState;
                    }
                }
            }
        );

        // Polls the service position once a second. For -1, setProgress clamps to the bar's
        // minimum and the label reads 0:00. It posts itself again only while playing, so pausing
        // or stopping ends the chain.
        this.progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();

                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Runs the info dialog updates that the fetch callbacks post. It is created in the constructor
     * and never reassigned.
     */
    private final Handler handler;
}
