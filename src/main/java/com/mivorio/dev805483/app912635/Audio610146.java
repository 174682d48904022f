/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, plays
 * tracks through a bound AudioService and mirrors that service's state in the transport buttons,
 * seek bar, times and title. Loading, expanding and saving go to Audio610146_PlaylistManager as
 * started-service intents, and their results return as local broadcasts to
 * PlaylistManagerReceiver, while player events reach AudioServiceReceiver. Binding and receiver
 * registration happen in onStart and are undone in onStop, so audioService can be null while the
 * screen is stopped. Context-menu actions run permission checks before setting ringtones, and
 * track-info lookups run as tasks that feed two managed dialogs.
 */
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
import android.content.res.Resources;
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
 * Row taps and long presses from PlaylistAdapter come back through onItemClick and
 * onCreateItemContextMenu, while the View.OnClickListener side handles the transport, shuffle and
 * repeat buttons wired up in onCreate.
 */
public class Audio610146 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog:
     * DIALOG_TRACK_INFO shows lookup results, and DIALOG_GET_TRACK_INFO is the indeterminate
     * progress dialog shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Toolbar swatch colour stored by onToolbarSwatchReady and painted on the music controls
     * background; it changes only when the swatch is not -1.
     */
    private int swatchColor;

    /**
     * Player-event receiver; onStart creates and registers it only while the field is null, and
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Player service taken from the binder in onServiceConnected; it stays null until the first
     * connection and is set to null in onDestroy.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, before onStart registers any receiver; all three receivers go through
     * it, so they see only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cache service from cacheConnection. CacheSyncTask and the download, cancel, reset and delete
     * menu actions call it directly when it is set; download and delete fall back to
     * started-service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows cacheConnection: set on connect, cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Builds the analytics event name from the screen type: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String analyticsPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onCreate; refreshList attaches the adapter later, so getAdapter() can be null until a
     * playlist is shown.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first completely visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and also
     * when the refresh action is removed, which is why spinner starts are deferred through
     * refreshSpinning.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; true for playlists that can be expanded,
     * and carried through instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog holds valid fields. Dismissing the dialog with OK or cancel
     * clears it, and it is saved so a recreated screen can show the dialog again.
     */
    boolean trackInfoReady;
    /**
     * Local playlist. PlaylistManagerReceiver replaces it with loaded or expanded lists, and
     * onServiceConnected replaces it with the service's instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader playlistCache;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Single reused toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * The stored preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL
     * are fallbacks, used only when loadShuffleMode returns null, which happens when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Same order as getShuffleMode: stored preference first, then the playlist's mode, the
     * service's mode and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Persists the playlist as Audio610146_playlist.json. The list goes through the manager's
     * static setter rather than the intent. It is set before startService because the service
     * handles the request later, after this method has returned.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.SAVE", null,
                this, Audio610146_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610146_playlist.json");
        Audio610146_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-scoped getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a ShuffleMode name; setShuffleMode writes only mode.name() values.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Returns OFF when nothing is stored, and reads the REPEAT_MODE key written by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference, which getRepeatMode reads first. commit writes to disk before
     * returning. A null or empty toastText skips the toast; the options-menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. The service's list is reshuffled only when isSameList says it is not the local
     * list, so one list is not shuffled twice. Switching to SEQUENTIAL reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null) {
                    same = aPlaylist.isSameList(playlist);
                }

                if (!same) {
                    aPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    color = inactiveColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ALL_TRACKS shows the same icon in
     * activeColor, and ONE_TRACK swaps in the repeat-one icon in activeColor, so the icon alone
     * tells single from all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given age limit. onCreate passes 0
     * when recreating from saved state and one day otherwise, and onRestart always passes one day.
     * PLAYLIST_LOADED adopts the result, while PLAYLIST_NOT_LOADED makes the receiver expand from
     * resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.LOAD", null,
                this, Audio610146_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610146_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The paused-state blinker may have left the current time INVISIBLE, so after stopping it the
     * view is made visible again. Nothing happens until both the blinker and the view exist.
     */
    private void hideTrackInfoProgress() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the playlist's track types allow expansion. It decides the refresh action, whether
     * onStop saves the playlist, and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and cleared after use; when true, refreshList and onServiceConnected
     * start track 0.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track to start once both the playlist and the service are ready. It is taken from the
     * AutoPlayTrack intent extra on a fresh start; -1 means none, and it goes back to -1 after
     * use.
     */
    private int autoPlayTrack = -1;

    /**
     * Starts the row at index: moves the local cursor, gives the playlist to the service and sends
     * the play action with TRACK_INDEX. Nothing is sent when the adapter has no item there or the
     * service is not yet connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the title from the service
            // again, since its refresh condition includes a null trackTitleView.
            trackTitleView = null;

            // If unbound, it binds with the same intent and lets onServiceConnected refresh the
            // controls; setting bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shows the current playlist: it creates the adapter on the first call and otherwise hands the
     * adapter the new list, then restores the saved scroll row. With a service connected, it also
     * serves a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610146);
                recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null) {
                // An explicit track is played only if the service is preparing, or is paused while
                // holding another playlist; either way the request is used up. Example:
                // autoPlayTrack 3 with the service paused on a different list plays row 3 and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    boolean serviceHasCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing()
                            || (audioService.isPaused() && !serviceHasCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean serviceHasCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing()
                            || (audioService.isPaused() && !serviceHasCurrent)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * String id passed to AppUtils.getAppName for the fallback share text; -1 unless changed.
     */
    int appNameId = -1;

    /**
     * Reads listIndex from the activity-scoped preferences, defaulting to the top row, and scrolls
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the playlist's playback state and current track
     * alongside. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
     * for instance for an empty list, so 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Track-info dialog state: filled by showTrackInfo, read by onPrepareDialog and carried
     * through onSaveInstanceState so a recreated screen redraws the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set while the progress dialog's lookup is pending
     * and saved, so recreation knows a lookup was running.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewUrl and saved in instance state; a live stream whose location equals it is not
     * queried again.
     */
    volatile String lastUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets activeColor and inactiveColor and tints the transport controls. A colour of -1 means
     * derive: the toolbar theme's title text colour becomes activeColor, and if that theme
     * attribute is missing activeColor keeps its previous value. inactiveColor is the theme's
     * secondary colour for activeColor, or equals activeColor when there is no toolbar theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                color = ThemeUtils.getTitleTextColor(context);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator can later retint them from the current modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Handles the transport and mode buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the local playlist to the service and plays its current index, or 0
                // without a playlist, with player type 0. Nothing happens before the service is
                // connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                    int playerType = 0;
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    analyticsPlayEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio610146");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the skip goes to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, so the highlighted track
                // changes without anything playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new state.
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
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. An empty builder
     * carrying the key, the current modes and this class name as playlistId is placed first
     * through the static setter. The intent names the four resource arrays and asks for a save
     * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio610146_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio610146/playlist_65";
        builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio610146_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610146_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610146_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610146_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610146_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610146_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Before the options menu exists there is no item to expand. In that case refreshSpinning
     * records the request, and onCreateOptionsMenu starts the spinner once refreshItem is found.
     * The flag is cleared once the spinner is really running.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops any deferred start, so a later
     * menu creation does not spin again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private String statusText;

    /**
     * Saving the list position on every pause lets a later refreshList scroll back to the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running lookup so it does not report to a destroyed screen, and drops the service
     * reference; onStop releases the binding itself.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * One Toast is reused, so quick toggles replace the text of the toast on screen instead of
     * queueing several toasts.
     */
    private void showToast(String text) {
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
     * When both buttons exist, exactly one is visible: pause only while playing and while the
     * service holds this playlist, play otherwise. The buttons are looked up lazily and skipped if
     * the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binding callbacks for AudioService; the bindService calls in onStart and playTrackAt lead
     * here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service instance is taken from its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                // If the service is already paused on this playlist, the current time starts
                // blinking, as the Paused broadcast handler would do.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Reconciles the playlists. A service without tracks is given the local list. If the
            // service holds the same playlist, the activity adopts the service's instance, so both
            // share one object and the adapter shows it. A different playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A pending autoplay is honoured without conditions here, unlike in refreshList,
                // which plays only when the service is preparing or paused on another list. The
                // request flags are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, so they show the stored modes after the playlists
            // were settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last value until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding. Once it is connected, the shared audio_cache.dat is selected first,
     * and this screen's own cache file is then merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio610146_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCache = null;
        }
    };

    /**
     * Looks up the total-time view on first use and caches it; does nothing if the layout has no
     * such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which the blinker and hideTrackInfoProgress also
     * use.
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
     * serviceBound follows the player connection. bindRequested records that bindService has been
     * called, so onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The four context-menu switches are checked both when the menu is built and when an entry is
     * chosen. showShareAction decides whether the share item appears as an action or is removed.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases there is no runtime grant
     * to check, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            result = canWrite;
        }

        return result;
    }

    // True when the device has telephony (or its type cannot be determined).
    private boolean isPhoneIdle() {
        // Returns false only when TelephonyManager reports PHONE_TYPE_NONE; a missing
        // TelephonyManager leaves it true. It gates both the ringtone menu entry and the setting
        // of ringtones.
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Compares with MEDIA_MOUNTED exactly, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file at the
     * service's cached path must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for one item. The title comes first, then whichever of artist, album
     * and year exist, in brackets and separated by commas; a remote item gets its location after a
     * space. With no title, the location alone is used. Example: title "Song", artist "Ann", year
     * "1999", no album, local file gives "Song (Ann, 1999)". The result is always passed through
     * the listening_to format string.
     */
    private String listeningToText(AudioItem item) {
        String stringToShare = "";
        if (item != null) {
            String location = item.location;
            String currentTrack = item.title;
            if (currentTrack != null && currentTrack.length() > 0) {
                String trackInfo = currentTrack;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }

                stringToShare = trackInfo;
                if (item.isRemote()) {
                    if (stringToShare.length() > 0) {
                        stringToShare += " ";
                    }
                    stringToShare += item.location;
                }
            } else if (location != null && location.length() > 0) {
                stringToShare = item.location;
            }
        }

        stringToShare = getString(R.string.listening_to, stringToShare);
        return stringToShare;
    }

    /**
     * Negative indices are ignored; otherwise the row is played and a play event is recorded.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsPlayEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio610146");
    }

    /**
     * Group ids carry the action and item ids carry the row position, which onContextItemSelected
     * decodes: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid
     * position adds nothing. The track-info entry needs a non-null item, and the ringtone entry
     * also needs isPhoneIdle.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption
                    && isPhoneIdle()) {
                contextMenu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Names the three RingtoneManager types for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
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
     * Remember a ringtone request across the asynchronous permission steps; -1 means none.
     * pendingType also serves as the permission request code, so onRequestPermissionsResult can
     * map codes 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Last step before a sound is set. If WRITE_EXTERNAL_STORAGE is already granted, the sound is
     * set at once and the pending request cleared. Otherwise the permission is requested, after an
     * explaining dialog when Android asks for a rationale, and onRequestPermissionsResult finishes
     * the job.
     */
    private void checkStoragePermissionThenSet(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code here, matching the
                                // direct request below, which uses type.
                                ActivityCompat.requestPermissions(Audio610146.this, new String[]
                                                {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Codes 1 to 3 map to ringtone, notification and alarm; other values set nothing but
            // still clear the pending request.
            switch (type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need first; on OK it opens the system screen where the user can let this
     * package modify system settings. onActivityResult, matched by WRITE_SETTINGS_CODE, continues
     * with the storage check, and cancel or back clears the pending request.
     */
    private void checkWriteSettingsThenSet(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; dismissing with
     * back or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage request made with codes 1 to 3. An empty grantResults, which occurs when
     * the request was interrupted, counts as denied. Other codes go to super. The pending request
     * is cleared in every case, after it has been used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 set a sound,
     * first sending the user to the write-settings screen if the app may not write settings, then
     * checking storage permission. 4 shares the row's text, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 to 19 pause, stop, reset or delete, and
     * 6 opens track info. Unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            boolean handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, index);
                        } else {
                            checkWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, index);
                        } else {
                            checkWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, index);
                        } else {
                            checkWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        String stringToShare = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Share text for the row, falling back to the app name when the built
                            // text is empty; the chooser opens only when a share intent was built.
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                stringToShare = listeningToText(item1);
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download with autoplay: the cache download carries a PendingIntent
                            // that, when fired, starts AudioService's play action for this row.
                            // Live streams and items that cannot be downloaded are skipped.
                            PendingIntent autoPlayIntent = null;
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // Android does not match it to an earlier one built from an equal
                            // intent and its new extras are kept.
                            int autoPlayId = IdGenerator.next();
                            Playlist notificationList = playlist;
                            String trackTitle = audioItem.title;

                            Intent itemIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    this, AudioService.class);
                            itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                            // The play intent names the playlist and the manager prefix, and it
                            // carries a second PendingIntent that loads the saved playlist file.
                            if (notificationList != null) {
                                itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                        notificationList.playlistId);
                            }

                            String prefix = Audio610146_PlaylistManager.getPrefix();
                            itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent2 = Audio610146_PlaylistManager.createLoadIntent(this,
                                    "Audio610146_playlist.json");
                            int pendingFlags = 0;
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), playlistIntent2, pendingFlags);
                            itemIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);

                            pendingFlags = 0;
                            autoPlayIntent = PendingIntent.getService(this, autoPlayId, itemIntent,
                                    pendingFlags);

                            if (autoPlayIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with the same location, the autoplay flag and the
                                // PendingIntent starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.location, false,
                                            true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.location);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                analyticsPlayEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio610146");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: the same eligibility checks, with no autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.location, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.location);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.location);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    analyticsPlayEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio610146");
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; on other rows they do nothing.
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset: for the current track, the player seeks to 0 and the saved progress for
                // that location is zeroed. For any other row only the saved progress is zeroed,
                // which needs the cache service. Rows are redrawn only when something was reset.
                case 18:
                    // reset
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getLocation(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getLocation(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.location);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.location);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Track info: the item is stashed and the progress dialog shown; onPrepareDialog
                // starts the lookup from gettingTrackInfo.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            if (!handled) {
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Return from the write-settings screen. resultCode is not consulted; canWriteSettings
     * decides. If writing is now allowed and a request is pending, the flow continues to the
     * storage step; if it is still not allowed, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    checkStoragePermissionThenSet(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid row, not a live stream, and
     * isPhoneIdle for ringtones; each failure shows its own toast. When every check passes,
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneIdle()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds to AudioService with a START intent unless the screen is already bound or binding,
     * registers the three local receivers, then refreshes the controls, which show the stopped
     * state while no service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so repeated start and stop cycles never register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Cached widget lookups. onStop clears trackTitleView and seekBar, and updateControls finds
     * the seek bar again on each call.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * statusText keeps the last title requested even when the view is missing; it is saved in
     * instance state and compared with the no_track placeholder elsewhere.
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
     * True when the service holds a playlist that isSamePlaylist matches with the local one,
     * whatever its play state; false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(aPlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Syncs all transport widgets with the service. With the service holding this playlist, the
     * seek bar is enabled and sized to the track, the position and times are filled in, and a
     * one-second progress updater is posted while playing. Otherwise everything resets to "0:00"
     * and the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when nothing useful is shown: no
                    // cached view, no status text, or the no_track placeholder. A now-playing text
                    // set by a broadcast is therefore not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getTrackTitle();
                        setTrackTitle(text);
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and it is shown as "0:00"; the
                    // duration below follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater posts itself again each second while playing, so one post
                    // here starts the cycle.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the thumb whenever a service is connected.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    int time = progress;
                                    audioService.seekTo(time);
                                }
                                String text;

                                text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackInfoProgress();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, it keeps that list and nothing is handed
        // over. With no playlist in the service, the new list is handed over directly. Otherwise,
        // unless the service's list is already identical to the local one, the service's current
        // track is located in the new list and made current, and the service's playback state is
        // copied across.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item is the track the
                    // service reports. Otherwise the service's current item is searched for in the
                    // new list, first as an item and then by location. Example: the service list's
                    // index is 4 but the service plays X, which is found at row 2 of the new list,
                    // so row 2 becomes current. An index that stays -1 or lies outside the new
                    // list is not applied.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610146_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After the super call, loads the content ad into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saves the track-info lookup and dialog, the refresh spinner and refresh action flags,
     * expandability and the status text. The dialog's scroll offset is read from its view and
     * written only while the dialog is ready.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // lastUrl is kept so a restored screen still recognises a live stream it has already
        // looked up.
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the current modes. Shuffle shows as on unless the mode
     * is SEQUENTIAL; repeat defaults to off, with single and all for ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleOption = shuffleMenuItem.getSubMenu();
            if (shuffleOption != null) {
                int checkedId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleItem = shuffleOption.findItem(checkedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatOption = repeatMenuItem.getSubMenu();
            if (repeatOption != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatOption.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Every optional section (artist, album, year, stream server, description) follows
                // one rule: heading, divider and text are shown only when the value is non-empty
                // and hidden otherwise, so a dialog reused from an earlier track does not keep old
                // sections.
                if (trackInfoReady && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty or missing title is replaced by the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean serverHasInfo = false;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        serverHasInfo = true;
                    }
                    if (serverHasInfo) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    serverHasInfo = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        serverHasInfo = true;
                    }
                    if (serverHasInfo) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    serverHasInfo = false;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        serverHasInfo = true;
                    }
                    if (serverHasInfo) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    serverHasInfo = false;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        serverHasInfo = true;
                    }
                    if (serverHasInfo) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (scView != null) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (scView != null) {
                            scView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    serverHasInfo = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        serverHasInfo = true;
                    }
                    if (serverHasInfo) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout, once the
                            // description text has been laid out.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Picks the lookup by the kind of item. A live stream whose location differs from
                // lastUrl is queried by StreamInfoTask, while the same location shows the dialog
                // with TrackInfo2.none() and no fetch. Other items are read through AssetInfoTask
                // for assets or RemoteInfoTask otherwise. The task is stored in trackInfoTask so
                // that a cancel or onDestroy can stop it.
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (isNewUrl(gettingTrackInfo.location)) {
                            final AudioItem item = gettingTrackInfo;
                            gettingTrackInfo = item;
                            TrackInfo2Loader.DownloadListener2 listener = new Audio610146$TrackInfoDownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.location});
                        } else {
                            showTrackInfo(gettingTrackInfo, TrackInfo2.none());
                        }
                    } else {
                        final AudioItem item = gettingTrackInfo;
                        gettingTrackInfo = item;
                        TrackInfoListener listener = new Audio610146$TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.location;
                                // Asset paths are prefixed with the playlist folder when it has
                                // one: folder "audio" and location "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioEx) {
                                // If the asset cannot be opened, the lookup ends here and a
                                // fallback runnable holding the item is posted, so it runs after
                                // onPrepareDialog has returned.
                                ioEx.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio610146$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.location});
                        }
                    }
                } else {
                    // Nothing to fetch, so the progress dialog is removed and a toast says no info
                    // could be had. This is posted so it runs after the current showDialog call has
                    // finished.
                    if (handler != null) {
                        handler.post(new Audio610146$TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Ends the lookup, then on the handler swaps the progress dialog for the info dialog. Posting
     * runs the dialog work on the main thread after the caller returns, whichever thread the
     * caller is on.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            final AudioItem item1 = item;
            final TrackInfo2 info1 = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String titleText;
                    String shoutcastText;
                    if (info1 != null) {
                        // Stream info extends the title with a blank line and the stream title, if
                        // one was sent, and builds the server block one item per line: online or
                        // offline, current of total listeners, peak, maximum and bitrate. With no
                        // info, or with the none marker, only the item title is used and the
                        // server block is empty.
                        if (info1 != TrackInfo2.none()) {
                            String lineFeed = System.getProperty("line.separator");
                            String trackTitle = item1.title;
                            if (info1.getStreamTitle().length() > 0) {
                                trackTitle += lineFeed + lineFeed + info1.getStreamTitle();
                            }
                            titleText = trackTitle;

                            String serverState;
                            String currentListeners;
                            String peakListeners;
                            String maxListeners;
                            String bitrate;
                            int statusId;

                            // Any non-zero online value counts as online.
                            if (info1.online != 0)
                                statusId = R.string.metadata_status_online;
                            else
                                statusId = R.string.metadata_status_offline;
                            serverState = getString(statusId);
                            currentListeners = getString(R.string.metadata_current_listeners,
                                    info1.currentListeners, info1.totalListeners);
                            peakListeners = getString(R.string.metadata_peak_listeners,
                                    info1.peakListeners);
                            maxListeners = getString(R.string.metadata_max_listeners,
                                    info1.maxListeners);
                            bitrate = getString(R.string.metadata_bitrate, info1.bitrate);

                            shoutcastText = serverState + lineFeed;
                            shoutcastText += currentListeners + lineFeed;
                            shoutcastText += peakListeners + lineFeed;
                            shoutcastText += maxListeners + lineFeed;
                            shoutcastText += bitrate;
                        } else {
                            titleText = item1.title;
                            shoutcastText = "";
                        }
                    } else {
                        titleText = item1.title;
                        shoutcastText = "";
                    }
                    // Album, artist and year are emptied, which hides those sections; the
                    // description comes from the item, and the dialog opens scrolled to the top.
                    trackInfoTitle = titleText;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;

                    // trackInfoReady must be set before showDialog, because onPrepareDialog fills
                    // the views only when it is true.
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item1.location);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastUrl, so a null location never triggers a
     * stream query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Builds the two managed dialogs; Android reuses each built dialog until removeDialog is
     * called for its id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear trackInfoReady, so the dialog is not recorded as
                // showing when state is saved.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoReady = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoReady = false;
                    }
                };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener);
                return builder.create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so it is rebuilt next time; with no task running, cancelling only dismisses it.
                DialogInterface.OnCancelListener cancelListener2 =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(cancelListener2);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action when showShareAction is set and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner start deferred by
     * startRefreshSpinner is carried out now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Menu actions; anything not handled here goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String stringToShare = "";
                // The share text comes from the service's current track when the service has one,
                // in the listening_to format, with the location appended for remote items.
                // Otherwise it comes from the local current item. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackInfo;
                    String currentTrack = audioService.getTrackTitle();
                    if (currentTrack == null
                            || currentTrack.length() <= 0
                            || currentTrack.equals(getString(R.string.no_track))) {
                        trackInfo = "";
                    } else {
                        trackInfo = currentTrack;
                        trackInfo = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.location;
                    }

                    stringToShare = trackInfo;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentPlaying = playlist.getCurrentItem();
                    String trackInfo = listeningToText(currentPlaying);
                    stringToShare += trackInfo;
                }

                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle entries apply the mode but report the item as unhandled, so super also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat entries need a playlist; without one they fall through to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // Refresh saves the scroll row first so it survives the rebuild of the list, then
            // expands the playlist from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio610146");
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reads the service position once a second and posts itself again only while playing, so it
     * stops by itself after a pause or stop. A -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives player broadcasts. Each one is ignored while the service holds another playlist, so
     * playback started elsewhere does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the service's title and the pause button and resets the
                    // time. Playing runs a full updateControls, which also restarts the progress
                    // updater. Paused makes the current time blink. Stopped zeroes the time, shows
                    // play and blanks the title unless the no_track placeholder is already
                    // showing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackInfoProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTrackInfoProgress();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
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
                        hideTrackInfoProgress();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // After any state change the rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (seekBar != null) {
                    int extra = 0;
                    int position =
                            intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", extra);
                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track placeholder. While the service is
                // stopped, a non-empty text is blanked unless the placeholder is already showing,
                // as in the Stopped state handling.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState playbackState = null;
                    if (audioService != null) {
                        playbackState = audioService.getPlaybackState();
                    }
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, since TRACK_CHANGED is excluded; its
                // message, when present, replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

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
     * Handles manager results. LOADED and EXPANDED adopt the list the manager holds, reapply the
     * stored shuffle and repeat modes, sync the service and redraw. NOT_LOADED falls back to
     * expanding from resources, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list: true when the service has no list or held the old one.
                boolean serviceHasCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610146_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes overwrite those carried by the loaded list, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the list back with the reapplied modes.
                    savePlaylist();

                    // A service that had no list, or held the old one, is then given the new
                    // object.
                    if (serviceHasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610146_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio610146.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name; statuses other than
                    // ERROR_EXPANDING change nothing.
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

    /**
     * Each tick flips the current time between visible and invisible. blinkVisible starts false,
     * so the first tick hides the time and the second shows it. The blinker is started when the
     * service is paused, and hideTrackInfoProgress stops it and leaves the time visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Default colours that stay until applyThemeColor assigns theme colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

	/**
	 * Sets up the views, restores saved state and chooses where the playlist comes from. The
	 * broadcast manager is fetched first because onStart, which follows, registers receivers with
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610146_activity_title);

        // The music controls are inflated from their stub; an inflated id of NO_ID leaves the
        // inflated layout's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View child = stub.inflate();
            if (child == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport and mode buttons all route to onClick.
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
        ImageButton iButton = (ImageButton) findViewById(R.id.prev);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.next);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // isRecreating is true when a track-info dialog was showing or a lookup was in progress,
        // and it makes the playlist load use a max age of 0.
        boolean isRecreating = false;
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (trackInfoReady) {
                isRecreating = true;
            }

            lastUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                isRecreating = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not active, expandable lists are loaded from the saved file with the
        // refresh action enabled, and other lists are built directly from the resource arrays and
        // shown. If the manager is active, expandability is recomputed on a fresh start, and the
        // spinner is shown while the manager is still expanding.
        boolean canRetrieveList = Audio610146_PlaylistManager.isActive(this);
        if (!canRetrieveList) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio610146_track_types,
                    R.array.Audio610146_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0;
                if (!isRecreating) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before it
                    // is widened to long.
                    final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
                    maxAge = ONE_DAY_IN_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio610146/playlist_65";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio610146_track_files,
                        R.array.Audio610146_track_titles,
                        R.array.Audio610146_track_descriptions,
                        R.array.Audio610146_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610146_track_types,
                        R.array.Audio610146_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio610146_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take its colours from the toolbar theme.
        int color = -1;
        applyThemeColor(color);
    }

    /**
     * For expandable playlists, returning to the screen re-expands the playlist if the manager's
     * last status was EXPANDED, or reloads the saved file with a one-day limit if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio610146_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
                long maxAge = ONE_DAY_IN_MILLISECS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels cache work, unbinds the
     * player, unregisters the receivers, forgets cached views and stops the spinner. Resetting
     * bindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isReleasingManager = Audio610146_PlaylistManager.isSaving(this);
            if (!isReleasingManager) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the title colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarTitleColor) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(toolbarTitleColor);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity. It must be set before execute, because doInBackground reads its
         * playlist and services from the worker thread.
         */
        Audio610146 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = CachePolicy.isStorageReady();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.location;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // If the downloaded flag is set but the file is missing or storage is
                            // not ready, the flag is cleared. If the flag is clear but the state
                            // is DOWNLOADED, the flag is set when the file exists and the state is
                            // reset to NONE otherwise.
                            if (activity.audioCacheService.isInCache(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item on this playlist is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.location, false);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setState(location, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged in any other
                            // state.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setState(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.location;
                            if (activity.audioCacheService.isInCache(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                // Without a player service only the file checks run; an entry
                                // whose flag and file already agree is skipped and does not count
                                // as a change.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The steps the track-info callback files (Audio610146$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio610146 owner, AudioItem item, TrackInfo2 info) {
        // Static, so the separate listener and runnable classes can act on the owner they hold.
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio610146 owner) {
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio610146 owner) {
        // The next showDialog goes through onCreateDialog, which inflates a new trackInfoView.
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio610146 owner) {
        owner.trackInfoScrollY = 0;
    }
}
