/*
 * Runs a screen that lists a fixed set of audio tracks in a RecyclerView, with play, pause,
 * previous/next, seek, shuffle and repeat controls. Playback runs in a bound AudioService: buttons
 * and menu items send it start-service intents, and local broadcasts report its state back to
 * AudioServiceReceiver, which updates the controls. The playlist is either built directly from
 * resource arrays or, when expandable, loaded or expanded by a background playlist manager whose
 * broadcasts reach PlaylistManagerReceiver; that receiver swaps in the new list and syncs it into
 * the service. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds, unregisters and drops cached views. A per-track context menu sets a track as
 * a ringtone, notification or alarm sound through SetRingtoneService after permission checks,
 * shares it, or fetches its info through a progress dialog (id 3) followed by an info dialog (id
 * 2).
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
import android.graphics.PorterDuff;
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

public class Audio609951 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    private static boolean staticFlag = true;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
     * time before binding, so nearly every use is null-checked first.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects; while it is null, cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService instead of calling
     * it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Inflated once in onCreateDialog(2) and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * uses it to choose between binding and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued so onStart does not bind a second time while a connection is
     * still pending; onStop resets it together with serviceBound.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Whether the track resource arrays describe a playlist the manager must expand; decides
     * whether onStop saves the list and onRestart reloads it, and survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * onServiceConnected and refreshTrackList consume it.
     */
    private boolean pendingExpand;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * The activity's own list; it can be replaced by the service's instance when they match in
     * onServiceConnected, or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; comparing it with the no_track string tells whether an
     * error or status message is currently shown.
     */
    private String statusText;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Blink phase: when true the next tick makes the current time visible, otherwise invisible.
     */
    private boolean blinkOn = false;
    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily, so ticks that come before the lookup do nothing;
            // each tick that does run flips blinkOn so consecutive ticks alternate.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so posted dialog work runs there after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast, so a quick series of messages replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Default tint until applyToolbarColors derives the real foreground color from the toolbar
     * theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their "off" state; applyToolbarColors sets it
     * to a secondary foreground color, or to primaryColor when the theme attribute is missing.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker for parent navigation.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    // Task to get metadata for selected track
    TrackInfoTask metadataTask;
    /**
     * Item whose info lookup is running; it is written to the saved state so a recreated activity
     * sees that a lookup was in progress and shows the dialog again.
     */
    AudioItem pendingItem;
    /**
     * Compared with item URLs by isNewFailedUrl and restored from the saved state in onCreate.
     */
    volatile String lastFailedUrl;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultIconRes = -1;
    /**
     * The six track* strings below are what onPrepareDialog shows in the info dialog;
     * showTrackInfo fills them and the saved state carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible; its buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    // Item to set as sound when permission to write settings is granted
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    // Track to play automatically on start
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates seek bar, times and buttons as soon as the service is reachable, before any
            // playlist sync.
            refreshControls();
            // Resumes the paused-time blink when the service is already paused on this activity's
            // playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this one is adopted so activity and
                // service share one object and its current index; an empty or missing service list
                // is replaced by ours; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                }
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different list; e.g. after ours was just handed to the service, only the
                // stopped case can pass. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingExpand = false;
                }
                else if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }
            // The icons reflect the saved preferences, which take priority over the playlist's own
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Configures the newly bound cache service with its data files before any cache action
            // uses it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio609951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBinding with the flag keeps later code from using a session of a
            // service that is gone.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * "Audio".toLowerCase() + "_event" yields "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and that a ringtone is only set on a device with telephony;
     * each failure shows its own toast and returns. soundType is 1 for ringtone, 2 for
     * notification or 4 for alarm, matching soundTypeName.
     */
    private void setTrackAsSound(int itemId, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Streams can't be set as ringtones or anything else
                        Toast.makeText(Audio609951.this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        // Don't set a ringtone when running on a wifi-only device
                        Toast.makeText(Audio609951.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the sound type are handed to
                    // SetRingtoneService; its results come back as broadcasts to
                    // SetRingtoneReceiver.
                    Intent service = new Intent(Audio609951.this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(service);
                    return;
                }
                Toast.makeText(Audio609951.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio609951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Audio609951.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result stays true; from
     * API 23 on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package, and its result arrives in onActivityResult under code 50. Any other
     * button or a cancel clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Must match the case 50 in onActivityResult, which resumes the
                                // pending sound request.
                                final int REQUEST_CODE = 50;
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons; it tells them apart by the which argument, as the
     * callers' switch statements do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when the phone type is anything other than NONE; a missing TelephonyManager also counts
     * as telephony, so the ringtone option stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels; any other value, for example 3, throws
     * IllegalArgumentException, which is why the alarm request code 3 is translated to type 4
     * before reaching setTrackAsSound.
     */
    private String soundTypeName(int soundType) {
        int label;
        switch (soundType) {
            case 1:
                label = R.string.ringtone;
                break;

            case 2:
                label = R.string.notification_sound;
                break;

            case 4:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(label);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later checks against no_track
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily and cached; onStop never clears this one, unlike titleView and seekBar.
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

    /**
     * The seek bar is looked up again on every call because onStop clears it. With a service
     * playing this playlist, the bar, times, title and buttons follow the service; otherwise
     * everything is reset to the "no track" state.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so getCurrentPosition and seekTo
                    // values can be used as progress directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when it is empty, unset, or the placeholder, so
                    // an error message set by a broadcast survives; a null titleView, as
                    // playTrackAt leaves it, also forces the update.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String s;
                    // getCurrentPosition returns -1 when no position is known, which is shown as
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.formatTime(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        s = TimeFormatter.formatTime(dur);
                    }
                    else {
                        s = "0:00";
                    }
                    setTotalTime(s);
                    // Starts the once-a-second progress loop; progressUpdater reschedules itself
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only when the service plays this
                // playlist; the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view is known; the visibility is forced because the blink may
     * have stopped in its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                // Force visibility
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the playlist's current index first so the list highlights the choice at once, then
     * reads the item through the adapter; when the adapter yields no item, or the service is not
     * bound yet, no play request is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // Set track index immediately
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Make sure audio service's playlist is current
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setShouldResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached view makes refreshControls treat the title as unset and
                // replace it with the service's now-playing text.
                titleView = null;
                // If the connection is not up, binding with the same intent delivers
                // onServiceConnected, which refreshes the controls; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, saves it, updates the icon and
     * optionally shows a toast. A service list with the same tracks as ours, such as one adopted
     * in onServiceConnected, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String noticeText) {
        // Change stored mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle if shuffle mode is turned on
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameTracks(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, the key loadSavedShuffle reads; commit writes synchronously
        // before the method returns.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    /**
     * Repeat mode goes to the service, this playlist, the icon and the preferences under
     * REPEAT_MODE, the key loadSavedRepeat reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String noticeText) {
        // Pass repeat mode to audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update UI
        updateRepeatIcon(mode);
        // Save new setting
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is created on first use and its
     * text replaced.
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
     * SEQUENTIAL and unknown modes show the shuffle icon in the dimmer indicator color; SHUFFLE
     * only changes the tint to primaryColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both tinted with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A color of -1 means "derive it": the foreground color of the toolbar theme becomes
     * primaryColor, and if that theme attribute is missing primaryColor keeps its earlier value.
     * The indicators get a secondary foreground color derived from primaryColor, then every
     * control is re-tinted.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * loadSavedRepeat defaults to OFF whenever preferences exist, so the playlist, service and OFF
     * fallbacks are only used when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeat();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: saved preference (default SEQUENTIAL), then playlist,
     * then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffle();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getSettingsPrefs() {
        // One private preferences file holds both the shuffle and repeat modes for this screen.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * Uses the activity's own preferences, not the settings file, to scroll back to the first row
     * recorded by saveListScroll.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible (for example an empty
     * list), plus the playlist's player state and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Posted from refreshControls and from itself every 1000 ms; once onStop clears seekBar the
     * loop ends, and it also ends when the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;

            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                pos = audioService.getCurrentPosition();
                String timeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.formatTime(pos);
                }
                else {
                    seekBar.setProgress(pos);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever tags are present, then appends a stream
     * URL after a space; e.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". Without a title only the URL is used. The text is then wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Detailed description of current track
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    // Have some kind of ID3 tags
                    String infoText = " (";
                    if (haveArtist) {
                        infoText += artist;
                        if (haveAlbum) {
                            infoText += ", " + album;
                        }
                        if (haveYear) {
                            infoText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        infoText += album;
                        if (haveYear) {
                            infoText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        infoText += year;
                    }
                    infoText += ")";
                    title += infoText;
                }
                itemText = title;
                if (item.hasStreamUrl()) {
                    if (title.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist counts as not playing here, so this screen shows
        // the play button.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play and pause always get opposite visibility, so exactly one of them shows when both
        // views exist.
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
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Callers assign the field before calling, so the isEqualTo check compares the service's list
     * with newPlaylist itself. A different list with another identity leaves the service
     * untouched; one with the same identity has its current track carried into the new list before
     * the new list is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the current item is located in the new list by item, then
                    // by URL, and -1 is kept when nothing matches.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Hands the manager an empty playlist with this screen's name and saved modes, then asks it to
     * expand it from the resource arrays and save the result to the JSON file. The spinner shown
     * here is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // Expand playlist in background service
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609951_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609951/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist auxPlaylist = builder.build();
        Audio609951_PlaylistManager.setPlaylist(auxPlaylist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609951_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609951_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609951_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609951_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609951_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Also cancels a deferred start, so a menu built later does not spin again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll. The auto-play checks repeat those in onServiceConnected for the case where the
     * service was bound before the playlist arrived.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609951);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Start up specified track if service has already finished
        // its intialization
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: plays when stopped, or when paused on a different
                // list; a service playing another list keeps playing and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // No longer need to auto play
                autoPlayTrack = -1;
                pendingExpand = false;
            }
            else {
                if (pendingExpand) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    // No longer need to auto play
                    pendingExpand = false;
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise whatever isSameAs
     * decides about the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(currentPlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; null yields false.
     */
    private boolean isNewFailedUrl(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                result = true;
            }
        }

        return result;
    }

    // *****************************************************
    // Broadcast receivers
    // *****************************************************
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
                AudioService.PlaybackState serviceState = null;
                // valueOf throws if the extra is missing or not a PlaybackState name.
                serviceState = AudioService.PlaybackState.valueOf(stateName);
                switch (serviceState) {
                // Preparing shows the pause button early and zeroes the position so the previous
                // track's time does not linger.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Clear status message from an error, if there is one
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // refreshControls reads duration and position again and restarts the progress
                // loop.
                case Playing:
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Only the paused state starts the blink; Preparing, Stopped and Playing each stop
                // it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    // Do nothing
                    break;
                }

                // Rows are redrawn after every state change so the current-track highlight follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same units as the seek bar range set from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Check if we were stopped; if so, don't change status text, as it's likely an error message
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Don't wipe out error message that's been set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The message takes the title slot; statusText then no longer equals no_track,
                // which the Stopped and text-changed branches check before overwriting it.
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces this one and is synced
     * into the service, a list that could not be loaded triggers an expansion, and errors only
     * matter for hiding the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; a service with no list also counts as current.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Save current repeat & mode, as we don't expect them to change as a result of the refresh
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the result over through static state rather than the
                // broadcast.
                Playlist newPlaylist = Audio609951_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set up playlist from current information
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Synchronize with audio service
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once; the expanded branch below does not do
                    // this because expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Hands the new list over even in cases where syncServicePlaylist left the
                    // service untouched.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Save current repeat & mode, as we don't expect them to change as a result of the refresh
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio609951_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set up playlist from current information
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Synchronize with audio service
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // Done with refresh action; hide it
                hideRefreshAction();
            }
            else if ("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't care when this happens
            }
            else if ("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
    // *****************************************************
    // End of broadcast receivers
    // *****************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609951_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share becomes an always-visible action when enabled. The refresh item is kept and remembered
     * only when needRefresh is set, and a refresh requested before the menu existed starts its
     * animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // Save reference to refresh button
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    checkId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false so super also sees them; repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Saves the scroll first because expansion replaces the adapter's list and
            // refreshTrackList restores from the saved position.
            saveListScroll();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio609951");
            handled = true;
            break;

        // Share text comes from the prepared service (now-playing text plus any stream URL), else
        // from the playlist's current item, else names the app.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // Want to create share text with any available ID3 tag info
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                // If we have a stream, add it in
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasStreamUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                text = describeItem(item1);
            }
            if (text.length() == 0) {
                // Not playing yet -- let user know what the current channel is
                text = getString(R.string.listening_to, AppUtils.getAppName(Audio609951.this, defaultIconRes));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;

        default:
            break;
        }
        // Anything not handled here falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609951");
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes; the ringtone entry also needs telephony.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                // Get display name for item if possible
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen; if writing is now allowed, the pending
     * request goes on to the storage permission step, otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            // See if it was granted
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // Try to set sound now
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                // Couldn't write settings anyway
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
            break;

        default:
            // Do nothing
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the track index and the group id picks the action; -1 is passed straight to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            int group = item.getGroupId();
            switch (group) {
            // Groups 1 to 3 need write-settings access first; request codes 1, 2, 3 later map to
            // sound types 1, 2, 4.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    }
                    else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    }
                    else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    }
                    else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);
                        if (selItem != null) {
                            String text = describeItem(selItem);
                            if (text.length() == 0) {
                                String name = AppUtils.getAppName(Audio609951.this, defaultIconRes);
                                text = getString(R.string.listening_to, name);
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setType("text/plain");
                            shareIntent = sendIntent;
                        }
                        else {
                            Toast.makeText(Audio609951.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio609951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Remembers the item and opens the progress dialog; its onPrepareDialog starts the
            // actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        pendingItem = selItem;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PendingIntent that makes AudioService play this track from this playlist,
            // with a nested PendingIntent to reload the saved list, and asks the cache service to
            // download the file and then fire it. Fresh request codes from IdGenerator keep the
            // two PendingIntents from matching each other or earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null && selItem.isCacheable() && !selItem.trackType.isLiveStream()) {
                        final int playIntentUri = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609951_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609951_PlaylistManager.createLoadIntent(Audio609951.this, "Audio609951_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, playIntentUri, playIntent, 0);
                        // Without a bound cache service the same request goes as a DOWNLOAD intent
                        // with the PendingIntent as an extra.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(selItem.url, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selItem.url);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio609951");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without auto-play, directly or through an intent when the cache service is
            // not bound.
            case 12:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null && selItem.isCacheable() && !selItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selItem.url);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.download(selItem.url, false);
                        }
                    }
                }
                break;

            // Only possible with a bound cache service; there is no intent fallback for this
            // action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        cacheService.refresh(selItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609951");
                break;

            // Pause and stop apply only when the chosen row is the service's current track on this
            // same playlist; the intent is sent after the switch.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // Restarts from position 0: the service seeks when this is its current track, and the
            // cache's stored position is reset in either case where a cache service exists; rows
            // are redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUrl(id), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUrl(id), 0);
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

            // Deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selItem.url);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.delete(selItem.url);
                        }
                    }
                }
                break;

            // Unknown groups return here, skipping the intent step and the true result below.
            default:
                return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Play pushes this playlist to the service and starts at its current index (0 without a
     * playlist); prev and next go to the service only when it plays this list, otherwise they just
     * move the local selection and redraw.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Setting the list first makes TRACK_INDEX refer to this playlist's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609951");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and refresh state, reads an
     * auto-play request on a fresh start, and then either builds the playlist or asks the manager
     * for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609951_activity_title);
        // Inflate the music controls
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            // NO_ID keeps the id the inflated layout declares for its own root view.
            View controlView = placeholder.inflate();
            if (controlView == null) {
                // Hide placeholder
                placeholder.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Speed up, as we're not changing data size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean pendingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved pendingItem means a lookup was running,
        // which counts as an info dialog pending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Was any track requested on start?
        Intent intent = getIntent();
        // Only a fresh start reads the extra, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingExpand = false;
        // When the manager is idle, an expandable list is loaded from the saved file and a plain
        // one is built from the resources at once; when it is busy, its results arrive through
        // broadcasts once onStart registers the receiver.
        if (!Audio609951_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609951_track_types, R.array.Audio609951_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load to retrieve last expansion date to see if we should expand the list again
                final long PLAYLIST_EXPANSION_GRACE_PERIOD = 1000 * 60 * 60 * 24; // 24 hours
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same age onRestart uses; 0 is passed
                // instead while an info dialog is pending.
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? PLAYLIST_EXPANSION_GRACE_PERIOD : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609951/playlist_5";
                builder = builder.fromResources(this, R.array.Audio609951_track_files, R.array.Audio609951_track_titles, R.array.Audio609951_track_descriptions, R.array.Audio609951_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // On recreation the saved playlistExpandable and needRefresh are kept; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                // Activity is not being recreated from saved state
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609951_track_types, R.array.Audio609951_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio609951_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and its OK or cancel clears showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog so the next showDialog(3)
                            // creates it again and onPrepareDialog starts a new lookup.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Reloads the content ad into the same layout once the superclass has handled the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists need nothing on restart; an EXPANDED status re-runs the expansion,
        // a SAVED one reloads the file with the 24-hour age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio609951_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the dialog's scroll is only captured while the info
     * dialog is up, otherwise the previous value is left in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds (not starts) the service with a START action, registers each receiver once, and
     * refreshes the controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind while one is in flight; onServiceConnected then runs
        // the sync and auto-play logic.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds and
     * unregisters. Clearing seekBar also ends the progress loop, and clearing titleView makes the
     * next refresh take the service's title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio609951_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running lookup and stops the blink before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Release references
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persisting here means the scroll is saved before any rotation or background kill.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A color of -1 leaves the controls' background alone; textColor goes to applyToolbarColors,
     * where -1 again means "from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager reads the JSON file subject to the given maximum age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.action.LOAD", null, this, Audio609951_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609951_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager's static slot
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609951.PlaylistManager.action.SAVE", null, this, Audio609951_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609951_playlist.json");
        Audio609951_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item if the menu already exists; otherwise leaves startProgressWhenReady
     * set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        // Automatically start refresh animation as soon as button becomes available
        startProgressWhenReady = start;
    }

    /**
     * Dialog 2 is filled from the track* fields, each section hidden when its text is null or
     * empty; dialog 3 starts the lookup that eventually shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                // Artist
                View line = trackInfoView.findViewById(R.id.artist_heading);
                View othLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && trackArtist.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                line = trackInfoView.findViewById(R.id.album_heading);
                othLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && trackAlbum.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                line = trackInfoView.findViewById(R.id.year_heading);
                othLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && trackYear.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                othLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                line = trackInfoView.findViewById(R.id.description_heading);
                othLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && trackDescription.length() > 0) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out its text;
                            // scrolling earlier would be limited by an empty layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (othLine != null) {
                        othLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query their stream info unless the URL equals lastFailedUrl, in
                    // which case empty info is shown at once; other items read tags from an asset
                    // or a remote URL.
                    if (item.trackType.isLiveStream()) {
                        boolean newUrl = isNewFailedUrl(item.url);
                        if (newUrl) {
                            pendingItem = item;
                            // Start async task to get 7HTML status
                            StreamInfoTask infoTask = new StreamInfoTask(new Audio609951$TrackInfoDownloadListener(this, item));
                            metadataTask = infoTask;
                            infoTask.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener receiver = new Audio609951$TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            metadataTask = assetTask;
                            try {
                                String relativeUrl = item.url;
                                // Assets live under the playlist's folder; e.g. folder "music" and
                                // URL "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    relativeUrl = playlist.folder + "/" + relativeUrl;
                                }
                                assetTask.execute(getAssets().openFd(relativeUrl));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                // Showing the item's own info is posted so it runs after showDialog
                                // has finished with the progress dialog.
                                if (handler != null) {
                                    handler.post(new Audio609951$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                }
                else {
                    // With no pending item, an error runnable is posted through the handler.
                    if (handler != null) {
                        handler.post(new Audio609951$TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;

        default:
            // Do nothing
            break;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap so it runs after the caller
     * returns: the progress dialog is removed, the fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as "no info".
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String title = "";
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after two line
                            // separators; e.g. "Radio" and "Song" give "Radio", a blank line, then
                            // "Song".
                            title = item.title + sep + sep + trackInfo.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        trackTitle = title;
                        String shoutcast = "";
                        // A non-zero streamStatus reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        String status = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status
                                + sep  + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + sep  + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + sep  + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + sep  + getString(R.string.metadata_bitrate, trackInfo.bitrate)
                                ;
                        trackShoutcast = shoutcast;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Tag fields are cleared so tags from an earlier track are never shown for
                    // this one.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE: if missing, either explains why
     * first or asks at once, using the request code so onRequestPermissionsResult can continue; if
     * granted, sets the sound now, mapping code 3 to alarm type 4.
     */
    private void setSoundWithPermission(int requestCode, int itemId) {
        // Save request to set ringtone to retry after permission granted
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int permCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // We need to ask user for permission before we can save the ringtone
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell user why we need this permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, which at click time equals the
                                    // requestCode passed in above.
                                    ActivityCompat.requestPermissions(Audio609951.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already granted
            switch (requestCode) {
            case 1:
                setTrackAsSound(itemId, 1);
                break;

            case 2:
                setTrackAsSound(itemId, 2);
                break;

            case 3:
                setTrackAsSound(itemId, 4);
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Codes 1, 2, 3 continue the stored request as sound types 1, 2, 4 if the first result is
     * granted; the pending request is cleared afterwards for every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(code, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * the service's playback state, in the background; the UI redraws only if something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio609951 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Skipped after cancellation, so a task cancelled in onStop never touches the adapter.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With the audio service present, both download and playback states are checked; without
         * it, only whether downloaded or downloading files still exist.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean available = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.allowsDownloads();
                if (owner.audioService != null) {
                    // Check if audio service is still playing this list
                    boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, comparing against the empty item means
                    // no row counts as current.
                    AudioItem currentItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int maxIndex = owner.playlist.size();
                    for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
                        AudioItem datum = owner.playlist.getItem(i);
                        if (datum != null) {
                            String url = datum.url;
                            boolean isCurrent = datum.isSameTrack(currentItem);
                            if (owner.cacheService.contains(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                // A download in progress is marked not downloaded when the network
                                // is down or its file is missing.
                                if (item.downloading) {
                                    if (!(available && owner.isCachedFileAvailable(item.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && owner.isCachedFileAvailable(item.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        // Mark it gone
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items start downloading once downloads are allowed,
                                // unless they are live streams or not cacheable.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (datum.isCacheable() && !datum.trackType.isLiveStream()) {
                                        owner.cacheService.download(datum.url, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    // No longer playing this track
                                    owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service skips
                            // this step.
                            if (playing && isCurrent) {
                                // Make sure state of the current track matches the audio service
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Just make sure each item is still on disk
                    int maxIndex = owner.playlist.size();
                    for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
                        AudioItem datum = owner.playlist.getItem(i);
                        if (datum != null) {
                            String url = datum.url;
                            if (owner.cacheService.contains(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                if (item.downloading) {
                                    if (available && owner.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && owner.isCachedFileAvailable(item.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        // Mark it gone
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // The steps the track-info classes (Audio609951$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(Audio609951 audio, AudioItem item, DownloadResult result) {
        // Lets the track-info helper classes reach the private instance method.
        audio.showTrackInfo(item, result);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio609951 audio) {
        // Clears the same two fields showTrackInfo clears at its start.
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609951 audio) {
        audio.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609951 audio) {
        audio.trackInfoScrollY = 0;
    }
}
