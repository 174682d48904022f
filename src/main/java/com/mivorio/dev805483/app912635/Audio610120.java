/*
 * Runs a playlist screen around a bound AudioService. onCreate builds the playlist from resources
 * or asks Audio610120_PlaylistManager to load or expand it. onStart binds the service and
 * registers three local receivers, and onStop saves, unbinds and unregisters. Buttons and menu
 * items send start intents to the service, and service broadcasts update the controls only while
 * isPlaylistActive holds. Long-press actions lead to a permission chain for sounds, to sharing, to
 * cache downloads, or to a track info fetch shown in two managed dialogs. Shuffle and repeat modes
 * are kept in a named preferences file.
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
 * Screen for one audio playlist with play, pause, previous, next, shuffle and repeat controls. It
 * binds AudioService between onStart and onStop and listens to local broadcasts from that service,
 * SetRingtoneService and Audio610120_PlaylistManager. The playlist is built from the Audio610120
 * resource arrays when it is not expandable. Otherwise it is loaded from, or expanded into,
 * "Audio610120_playlist.json" by the playlist manager, and the result comes back by broadcast.
 */
public class Audio610120 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {
    private static boolean firstLaunch = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration-change
     * restart, and reset to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the next refreshList or service connection plays track 0 and then clears it. An
     * autoplay request wins over it and clears it too.
     */
    private boolean pendingRefresh;
    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * starts the spinner when it sees this flag. The flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that method
     * removes the item. startRefreshSpinner and stopRefreshSpinner check it, so a spinner request
     * made while it is null is only remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up again in updatePlaybackUi and in the Stopped broadcast handling, and cleared in
     * onStop. progressUpdater and the POSITION_CHANGED handler do nothing while it is null, so a
     * stopped screen takes no position updates.
     */
    private SeekBar seekBar;
    /**
     * Play and pause are looked up once and then kept. trackTitleView and seekBar are different,
     * because onStop clears them. updatePlayPauseButtons also fills these two lazily if onCreate
     * could not find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A null value here also makes updatePlaybackUi replace the title with the service's
     * now-playing text. Dropping the reference therefore forces a title refresh on the next UI
     * update.
     */
    private TextView trackTitleView;
    /**
     * Filled by setCurrentTime. Until that first lookup, the blink runnable and resetTitleBlink
     * leave the label's visibility untouched.
     */
    private TextView currentTimeView;
    /**
     * True while the track info dialog should be open. It is set before
     * showDialog(DIALOG_TRACK_INFO), cleared by the dialog's OK button and by cancel, and saved so
     * that onPrepareDialog can tell whether a restored dialog still needs filling.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, by refreshList or by onServiceConnected, whichever gets to it with a service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. Several checks compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Pending ringtone request across the permission round trips. permissionRequestCode holds the
     * menu group 1-3, which is also used as the permission request code. permissionRingtoneType
     * holds the list position. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    /**
     * Null until onCreate builds it or a manager broadcast delivers it. onServiceConnected can
     * later swap it for the service's matching object, after which both fields share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Set in onCreate. playTrack and several handlers read its adapter without a null check, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and set back to null only in onDestroy, so it keeps its value
     * after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Cache menu actions call it directly when it is non-null, and
     * otherwise send AudioCacheService intents carrying the same URL.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives. Checking both in onStart keeps a second bind from starting while the first is still
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart to
     * onStop. That is what lets onStart skip a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process. The field is set in onCreate, before any onStart
     * registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches that are checked twice: onCreateItemContextMenu leaves a disabled option
     * out, and onContextItemSelected ignores its group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is always shown as an action with its
     * icon, or is removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Filled lazily by setTotalTime, which only updatePlaybackUi calls.
     */
    private TextView totalTimeView;
    /**
     * Visibility the next blink tick applies. Each tick flips it, so one full blink takes two
     * ticks.
     */
    private boolean titleVisible = false;

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The timer can fire before the view has been looked up. Until then it does nothing
            // and leaves titleVisible unchanged.
            if (currentTimeView != null) {
                // Example: starting from false, the first tick hides the label, the second shows
                // it again, and so on while the timer runs.
                int visibility;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    private AdLoader adLoader;

    /**
     * Static, so one checker serves every instance. isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentReachability =
            new MivorioActivity.ParentChecker();
    /**
     * Starting colours. applyToolbarColors replaces both, so they matter only until it first runs.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private Toast toast = null;
    /**
     * Passed to AppUtils.getAppName when a share falls back to the app name. It starts at -1.
     */
    int appIconRes = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Cancelled with interruption and cleared in onStop, so a reconciliation pass does not outlive
     * the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves and onRestart reloads. It is saved across recreation because a create
     * that interrupts a load does not recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Last background colour from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Created with the thread's default looper while the activity is built, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read once in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Tints the player controls. color -1 means the primary colour comes from the toolbar theme
     * attribute. If that attribute is missing as well, the previous primaryColor stays. The accent
     * is the theme's secondary colour derived from the primary, or the primary itself when the
     * theme attribute is missing. Views that are not in the layout are skipped.
     */
    private void applyToolbarColors(int color) {
        // A return of 0 from ThemeUtils.resolveResourceId is treated as an unresolved attribute,
        // both here and for the accent below.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }

        // The accent starts as the primary so that it still has a value when no toolbar theme
        // resolves.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Views are looked up by id on every call instead of through the cached fields. Tinting
        // therefore works before onCreate caches them and after onStop clears some of them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's alpha and replaces its colour, so each button becomes a
            // solid shape in primaryColor.
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The title and both time labels take primaryColor as plain text colour, matching the
        // tinted buttons.
        TextView trackHeaderTitleView = (TextView) findViewById(R.id.track_title);
        if (trackHeaderTitleView != null) trackHeaderTitleView.setTextColor(this.primaryColor);

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(this.primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the accent colour here whatever their mode is.
        // updateShuffleIndicator and updateRepeatIndicator repaint them per mode afterwards.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) totalTimeTextView.setTextColor(this.primaryColor);
    }

    @Override
    protected void setContentView() {
        // The layout must supply the ids that onCreate uses, including recycler, which onCreate
        // uses without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category label for analytics. The trackEvent calls below pass the same "Audio" literal
        // directly.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610120_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of possible parent screens come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only while a service reference exists and this playlist matches the one the service
     * holds. Playback broadcasts and the seek bar are ignored when this is false, so playback of
     * another list does not alter this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check exists and the
     * answer is always true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a rationale before sending the user to the system write-settings screen. The request
     * is stored first so onActivityResult can resume it. Negative, any other button and cancel all
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int selectedItem) {
        // Stored before the dialog opens so that every button path, and the round trip through the
        // settings screen, see the same two values.
        this.permissionRequestCode = ringtoneType;
        this.permissionRingtoneType = selectedItem;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio610120.this.permissionRequestCode = -1;
                                Audio610120.this.permissionRingtoneType = -1;
                                return;
                            // Positive keeps the pending values. onActivityResult reads them when
                            // the settings screen returns with code 50.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this application, or the settings
                                // screen opens for a different app.
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                // Request code 50 must match the case in onActivityResult.
                                startActivityForResult(requestIntent, 50);
                                break;
                            default:
                                Audio610120.this.permissionRequestCode = -1;
                                Audio610120.this.permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio610120.this.permissionRequestCode = -1;
                        Audio610120.this.permissionRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups that startRingtoneRequest passes on.
     * They map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty grantResults array, as
     * delivered when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first entry is read because exactly one permission,
                // WRITE_EXTERNAL_STORAGE, was requested with this code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The list position comes from the field that startRingtoneRequest stored
                    // before asking. Example: row 5 in group 1 arrives here as code 1 and becomes
                    // setItemAsRingtone(5, TYPE_RINGTONE).
                    setItemAsRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes handled by the superclass,
        // so a later result cannot reuse a stale position.
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * The settings screen reports no grant in its result code, so canWriteSettings is checked
     * again. The stored request continues only when both pending values are set. This leads into
     * the storage permission step, which may raise another request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // These fields are not part of the saved instance state. If the activity is
                    // recreated during the settings visit, both are -1 here and the request does
                    // not resume.
                    if ((this.permissionRequestCode != -1) && (this.permissionRingtoneType != -1)) {
                        // Write-settings is granted at this point, so re-entering
                        // startRingtoneRequest leads to the storage permission check next.
                        startRingtoneRequest(
                                this.permissionRequestCode,
                                this.permissionRingtoneType
                        );
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionRingtoneType = -1;
                }
                break;
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * ringtoneType here is the menu group 1-3, not a RingtoneManager constant. If storage
     * permission is missing, the request continues in onRequestPermissionsResult and the pending
     * state is kept until then. If permission is already held, the item is set at once and the
     * pending state is cleared.
     */
    private void startRingtoneRequest(final int ringtoneType, final int selectedItem) {
        // Stored first so that the rationale dialog and the system prompt can both find the
        // request later.
        this.permissionRequestCode = ringtoneType;
        this.permissionRingtoneType = selectedItem;
        // This runs only once canWriteSettings is true. onContextItemSelected checks it before
        // calling here, and onActivityResult checks it again before resuming.
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (write != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the system permission prompt is shown only after
            // the user confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio610120.this.permissionRequestCode = -1;
                                        Audio610120.this.permissionRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored group number becomes the request code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(
                                                Audio610120.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio610120.this.permissionRequestCode
                                        );
                                        break;
                                    default:
                                        Audio610120.this.permissionRequestCode = -1;
                                        Audio610120.this.permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio610120.this.permissionRequestCode = -1;
                                Audio610120.this.permissionRingtoneType = -1;
                            }
                        }
                );
            } else {
                // Example: group 2 requests with code 2, and onRequestPermissionsResult maps code
                // 2 to TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            // Returning here keeps the pending values for the permission callback.
            return;
        }

        // Groups other than 1-3 do nothing but still clear the pending state.
        switch (ringtoneType) {
            case 1:
                setItemAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * ringtoneType is a RingtoneManager constant here. Checks run in this order: external storage,
     * playlist, valid index, not a live stream, telephony for ringtones. Each failure shows its
     * own toast. The work itself is handed to SetRingtoneService, which reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsRingtone(int position, int ringtoneType) {
        // Example: the alarm option on row 4 reaches here, after the permission steps, as position
        // 4 with TYPE_ALARM.
        if (isExternalStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null. That shows the could-not-get-item
                // toast instead of throwing.
                if (p.isValidIndex(position))
                    item = p.getItem(position);
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds can
                        // still be set on devices without a phone.
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The item, its playlist folder and the type travel as extras. The service
                        // resolves the file from the folder and the item.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The outcome comes back later as a local broadcast to
                        // SetRingtoneReceiver, which is registered only between onStart and
                        // onStop.
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so
            // callers must pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service, so a failed lookup does not hide
     * the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, as on Wi-Fi-only tablets.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the view up lazily because onStop and playTrack drop the cached reference. statusText
     * is updated even when the view cannot be found, so the text is still saved and restored.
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
     * Same lazy lookup as setTrackTitle. This first lookup is also what lets the blink timer and
     * resetTitleBlink act, since both wait for currentTimeView.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup. Only updatePlaybackUi sets the total time.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Stops the pause blink and leaves the time visible, so it cannot be left hidden on an odd
     * tick. Nothing happens until the view has been looked up.
     */
    private void resetTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here. The music controls stub is inflated before the buttons are looked up, so
     * views inflated from it can be found. Playlist setup follows the restored state, and toolbar
     * colours are applied last, once all the tinted views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610120_activity_title);

        // Set up the music controls view stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsInflated = musicControls.inflate();
            if (controlsInflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up the main playback control buttons
        if (playButton == null) {
            // Each control is looked up once. A control missing from the layout simply gets no
            // listener.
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

        // Obtain a reference to the "previous track" button and add a click listener
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Obtain a reference to the "next track" button and add a click listener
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);
        // Vertical by default. restoreListPosition scrolls it, and saveListPosition reads its
        // first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load track data
        boolean trackInfoPending;
        // trackInfoPending also becomes true when a fetch was running at save time, as shown by a
        // saved pendingTrack. Either case makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // errorMessage is the URL that isNewBadHtml compares against. A live stream whose URL
            // equals it skips the network query and shows empty info.
            errorMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // onPrepareDialog restarts the fetch for this item when the progress dialog is
            // restored.
            if (pendingTrack != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back into the view at once. Without a saved title, the layout's
            // own text stays until a service update.
            if (statusText != null)
                setTrackTitle(statusText);

            // Lets onCreateOptionsMenu start a spinner again if one was waiting or running when
            // the state was saved.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch. After recreation the extra is ignored, so a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            // A missing extra leaves -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If an expandable playlist load in progress, don't process
        pendingRefresh = false;
        // While the manager is already loading, no second load starts. Its result arrives through
        // PlaylistManagerReceiver.
        if (!Audio610120_PlaylistManager.isLoading(this)) {
            // See if there is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610120_track_types, R.array.Audio610120_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist if it hasn't expired
                long maxAge = ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // Build the playlist for non-expandable playlists
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key must match the one expandPlaylist uses, so that the built and expanded
                // playlists are recognised as the same list.
                builder.key = "Audio610120/playlist_40";
                // Files, titles, descriptions and types come from four resource arrays, in that
                // argument order.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio610120_track_files,
                        R.array.Audio610120_track_titles,
                        R.array.Audio610120_track_descriptions,
                        R.array.Audio610120_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner is the class name, the same value expandPlaylist uses.
                resourceBuilder.owner = getClass().getName();
                // The built list goes straight to refreshList. The service gets it only in
                // onServiceConnected, which adopts it when the service's list is empty.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Load was interrupted, restore state
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these flags. A restored create keeps the saved
                // ones, because the manager that is still loading will deliver the list by
                // broadcast.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610120_track_types, R.array.Audio610120_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If stopped while expanding spawn progress indicator
            if (Audio610120_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make sure volume keys always control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Launch ad display
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If no default display is returned, displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applied with -1 so theme colours are used until onToolbarSwatchReady supplies a title
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * bgcolor -1 means no background swatch, so the controls keep their colour. titleColor is
     * passed through, and -1 there again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bgcolor, int titleColor) {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            // Looked up by the stub's id. Because onCreate kept the layout's own id when
            // inflating, this resolves only if the music_controls layout root carries that id.
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * The list position is saved here, so a refresh or reload can scroll back to it through
     * restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * When coming back, the manager's status decides what to do. EXPANDED starts a new expansion,
     * SAVED reloads the file with a 24-hour max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists come from resources and have no saved file to check again.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio610120_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The running track info task is cancelled so its result does not post a dialog into a
     * destroyed activity. Once cancelled with true, an AsyncTask no longer delivers onPostExecute.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // The blink runnable reads this activity's fields, so the timer is stopped before the
        // activity goes away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that this stop is part of a configuration-change restart. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match the ones read in onCreate. Scroll position is stored only while
     * the info dialog is showing. Otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent when no fetch is running. onCreate then reads null and starts nothing.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The stored key is "LastBad7Html", not "LastBadHtml". onCreate reads the same spelling.
        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view just before saving, so a restored dialog
        // reopens at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Saved even when null. A restored null title makes onPrepareDialog show the
        // track_has_no_title text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate restores this first and passes it to setTrackTitle, so the title survives
        // rotation without waiting for the service.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onStart binds to AudioService unless a bind is already done or pending, then registers the
     * three receivers. All of this is undone in onStop, so the UI is only updated while the screen
     * is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type from preferences
        streamType = PodcastPreferences.getPlayerType(this);

        // Create the connection to the service, if not already bound
        if ((!serviceBound) && (!serviceBinding)) {
            // Raised before bindService so a second onStart, or playTrack, does not start another
            // bind before the connection arrives.
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev805483.app912635.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            // Player type 0 is sent here, while streamType read above is not used for the bind.
            bindIntent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                    0
            );
            // BIND_AUTO_CREATE creates the service if needed. The connection callback comes later
            // on the main thread and sets serviceBound.
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create a receiver to monitor audio playback
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered once. onStop unregisters it and sets the field to null
            // so the next onStart registers again.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver to monitor ringtone setting
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a receiver to monitor playlist loading and saving
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the user interface to reflect current state
        updatePlaybackUi();
    }

    /**
     * onStop saves an expandable playlist unless a save is already running, stops the cache sync,
     * unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping while a save runs avoids a second SAVE overwriting the shared playlist object
        // mid-save.
        if (playlistExpandable && (!Audio610120_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // Kill any pending sync tasks once the activity is stopped
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread if the task is running.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An in-flight bind that has not connected yet is not unbound here.
        if (serviceBound) {
            unbindService(audioConnection);
            // Both flags drop together so that the next onStart starts a fresh bind.
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop the receivers from modifying the view
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so setTrackTitle finds the view again after the restart.
        trackTitleView = null;

        // With seekBar null, progressUpdater neither updates nor reposts itself, which ends its
        // once-per-second chain.
        seekBar = null;
        // This also clears startProgressWhenReady, so the spinner comes back only if onRestart
        // starts a new expansion.
        stopRefreshSpinner();
    }

    /**
     * Receives the AudioService instance. It refreshes the UI, starts the blink if this list is
     * paused, reconciles the two playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference obtained here may be null. Every later step checks audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set here and not when binding starts. onStop unbinds only when this is true.
            serviceBound = true;

            // If the service was already playing, update the UI
            updatePlaybackUi();

            // If service was paused, make the time blink
            if (audioService != null) {
                // The check runs before the reconciliation below, so only a service that already
                // holds a matching list starts the blink here.
                if (isPlaylistActive()
                        && (audioService.getState()
                        == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Make sure the service and activity playlists match
            if ((playlist != null) && (audioService != null)) {
                // An empty service playlist gets this one, rewound. A matching one replaces this
                // activity's playlist, so both share one object and one current index. A
                // different, non-empty list in the service is left alone and keeps playing.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    // Update service playlist
                    audioService.setPlaylist(playlist);
                    // Setting queuePosition to 0 with auto-resume off is the same rewind that
                    // playTrack and the pause and stop menu items apply.
                    audioService.queuePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // Replace activity playlist with service playlist
                    playlist = svcPlaylist;

                    // Rewind service
                    audioService.queuePosition = 0;
                    audioService.setAutoResume(false);

                    // Refresh list view adapter with new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // If autoplaying, start now
                if (autoPlayTrack >= 0) {
                    // Autoplay wins over pendingRefresh, and both requests are cleared after one
                    // is used.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) { // Otherwise check if pending refresh
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            // The indicators are refreshed after the connection because the service can now answer
            // when no preferences are available.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Receives the AudioCacheService instance. The cache file names are set on every connection,
     * before this activity makes any other cache call through the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audio610120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Moves the seek bar and current time, then reposts itself every 1000 ms while the service is
     * playing. The chain ends on pause, on stop, or when seekBar is cleared. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the view runs the callback on the UI thread about one
                        // second later, which keeps the chain on the same thread as the rest of
                        // the UI.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The share item is shown as an action when shareActionVisible is set and removed otherwise.
     * The refresh item stays only for expandable playlists. A spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed rather than hidden, so onOptionsItemSelected cannot receive the share id
            // from this menu.
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Kept so that the spinner methods can expand and collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // With refreshMenuItem null, later spinner calls only update the flag.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The value returned here decides whether the menu is shown, and the superclass overload
        // supplies it.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then persists it. commit
     * writes synchronously, so the next getRepeatMode sees it. A null or empty toastText shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service gets the mode even when it plays another list. The playlist field gets
            // it only when a playlist exists.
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
                // Stored by enum name, which getSavedRepeatMode parses back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The indicator button passes a message. The options menu passes null and stays silent.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins. The playlist, the service and OFF are used only when getPrefs
     * returns null, because a present preferences file always yields a value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns null only when getPrefs does. A file without the key yields OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be a RepeatMode constant name. valueOf throws
            // IllegalArgumentException for any other string.
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
                )
            );
        }
        return savedRepeatMode;
    }

    /**
     * Same precedence as getRepeatMode. SEQUENTIAL is the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Returns null only when getPrefs does. Without the key it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // "PLAYLIST_MODE" holds the shuffle mode. A stored value that is not a ShuffleMode
            // name makes valueOf throw.
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        return savedShuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist right away. Switching back to SEQUENTIAL only
     * changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Update the playlist and persist the setting for future sessions
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each SHUFFLE request draws a new order, even when the list is already shuffled,
                // as with the menu's shuffle-on item.
                playlist.shuffle();
            }
        }

        // The service's list may be this same object after onServiceConnected, or an unrelated
        // list.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            // The mode field of the service's list changes even when that list is unrelated to
            // this screen.
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this list's.
                // This avoids shuffling twice when orders already agree, as when both fields hold
                // the object adopted in onServiceConnected.
                if ((playlist == null) || (!svcPlaylist.hasSameShuffleOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }
        // The indicator and the preference follow the requested mode even without a playlist or a
        // service.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Modes live in this named file. List position and playback state go to the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        // MODE_PRIVATE limits the file to this app. The keys REPEAT_MODE and PLAYLIST_MODE live
        // here.
        return getSharedPreferences(
                "com.mivorio.dev805483.app912635.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Defaults to the top of the list when no position was saved.
     */
    private void restoreListPosition() {
        // getPreferences uses a file named after this activity class, separate from the one
        // getPrefs returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Example: a saved 12 scrolls the list so that row 12 is brought into view.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh, so the position is stored before the next
     * restoreListPosition reads it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when the list is empty or no row
            // fits fully, for example when one row is taller than the screen.
            if (listPosition == -1) {
                listPosition = 0; // No item is completely visible
            }

            // Written to the per-activity file from getPreferences, not to the named mode file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    // Without a playlist only the scroll position is written.
                    if (playlist != null) {
                        // Playback state is stored by enum name, next to the current track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. The refresh path saves and then expands, and it
                    // reads this index back in refreshList.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode sets the icon and tint. OFF uses the accent colour, ALL_TRACKS and ONE_TRACK use
     * the primary, and ONE_TRACK also swaps the icon. Unknown values look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    // The plain repeat icon is set again so that leaving ONE_TRACK restores it.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // applyToolbarColors has already painted this with the accent. The mode decides whether
        // the primary colour replaces it.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only changes the tint, so it relies
                    // on SEQUENTIAL having set the shuffle icon.
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the playlist to the list adapter and starts a pending auto-play.
     */
    private void refreshList() {
        // Called from onCreate and broadcasts, which can run before the list view is set up.
        if (recyclerView == null) {
            return;
        }

        // If no adapter has been set up do it now
        if (recyclerView.getAdapter() == null) {
            // Created once, with this activity passed for all three listener parameters and with
            // the row layout. Later calls only swap the playlist.
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio610120
                )
            );
        } else {
            // Send the new playlist to the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved position is restored after every adapter update, so a reloaded list does not
        // jump to the top.
        restoreListPosition();

        // Start auto-play unless the service is busy with this playlist
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different list.
            // Playback of this same list, or of anything playing, is never interrupted. Both
            // requests are cleared whether or not playback started. Without a service they stay
            // pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on a different list and autoPlayTrack is 2.
                // isUpdate is false, so track 2 plays.
                boolean isUpdate = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isUpdate)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isUpdate = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isUpdate)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing more to do. pendingRefresh is
                // already false here.
                return;
            }

            pendingRefresh = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * "Audio610120_playlist.json". Completion arrives as PLAYLIST_EXPANDED, and failure as an
     * ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager to load and persist the playlist
        Intent loadIntent = new Intent(
            "com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio610120_PlaylistManager.class
        );

        // Create an empty playlist for PlaylistManager to repopulate
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The empty playlist is handed over through the manager's static setLoadedPlaylist before
        // startService, so it is in place when the manager runs. The key and owner match onCreate
        // so the result is seen as the same list.
        builder.key = "Audio610120/playlist_40";
        // AUTOMATIC matches the source that onCreate sets for the list built from resources.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come from getShuffleMode and getRepeatMode, so the saved preferences seed the
        // new list.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        // Communicate with manager through a shared object
        Audio610120_PlaylistManager.setLoadedPlaylist(builder.build());

        // Send the resources that describe how to build the playlist
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610120_track_files);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610120_track_titles);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610120_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610120_track_types);

        // Specify the file list is to be saved after expanding
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio610120_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService returns before the work runs. The PLAYLIST_EXPANDED broadcast carries the
        // result back.
        startService(loadIntent);

        // Start progress indicator if requested
        startRefreshSpinner();
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
            "com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.action.LOAD",
            null,
            this,
            Audio610120_PlaylistManager.class
        );
        // maxAge travels as a long extra. onCreate passes 0 or 86400000, and onRestart passes
        // 86400000.
        loadIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
            "Audio610120_playlist.json"
        );
        loadIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(loadIntent);
    }

    /**
     * With no refresh item yet, startProgressWhenReady stays true and onCreateOptionsMenu calls
     * this method again once the item exists.
     */
    private void startRefreshSpinner() {
        // When refresh button is present kick it off
        boolean waitForRefreshButton = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForRefreshButton = false;
        }

        // Option menu will catch up later if it needs to
        startProgressWhenReady = waitForRefreshButton;
    }

    /**
     * Clearing the flag also cancels a spinner request that onCreateOptionsMenu has not acted on
     * yet.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Reset the flag to cancel any pending animation
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through the same static slot that expandPlaylist
     * uses, then starts the SAVE action.
     */
    private void savePlaylist() {
        // Start the PlaylistManager to save the playlist
        Intent saveIntent = new Intent(
            "com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.action.SAVE",
            null,
            this,
            Audio610120_PlaylistManager.class
        );

        // The same file name that loadPlaylist and expandPlaylist use, so a save is what the next
        // load reads.
        saveIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
            "Audio610120_playlist.json"
        );

        // Communicate the playlist through a shared object
        Audio610120_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when either side is missing. A null service playlist is replaced without
        // copying the index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this activity's playlist object, the new list is
                // not re-pointed and takes only the playback state.
                if (!svcPlaylist.isSameAs(playlist)) {
                    // The service is playing an unrelated list, so that list is left in place.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is looked up in the new list, first as an
                    // item and then by URL. No current item gives -1.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: index 3 in the service's list no longer holds the item being
                    // played, and that item sits at row 5 of the new list, so indexOf returns 5.
                    if ((index == -1) || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves that list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        // A found index moves the new list's selection onto the playing item.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // one.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is rewound to queue position 0 whenever it gets the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.queuePosition = 0;
        }
    }

    /**
     * The menu item id carries the list position and the group id the action. Groups 1-3 set
     * sounds, 4 shares, 6 shows track info, 11-13 and 19 act on the download cache, 14-18 control
     * playback. These group numbers must match onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item that was clicked from the MenuItem
        int position = item.getItemId();
        // Items without a position go to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The group number is passed on as the ringtone request code. A disabled
                    // option still counts as handled.
                    if (ringtoneEnabled) {
                        // Write-settings is checked first. If it is granted, the request goes
                        // straight to the storage step. Otherwise the rationale dialog and the
                        // settings screen come first.
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String description = describeItem(item1);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes))
                                        : description;
                                // ACTION_SEND with text/plain and EXTRA_TEXT is the standard
                                // plain-text share request.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        // Only downloadable, non-live items start a download. Other items fall
                        // through, and the choice still counts as handled.
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Otherwise getService
                            // with flags 0 would return an earlier matching PendingIntent carrying
                            // its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist1 = playlist;
                            final String title = item1.title;

                            // Start playback of the item once it is downloaded
                            Intent playIntent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            // The play intent names the track by row index, and the list by id and
                            // by the manager's action prefix.
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio610120_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            // The service gets a PendingIntent for the manager's LOAD action on
                            // "Audio610120_playlist.json", next to the manager's action prefix.
                            Intent loadIntent = Audio610120_PlaylistManager.createLoadIntent(this, "Audio610120_playlist.json");
                            // A second fresh request code keeps this LOAD PendingIntent separate
                            // from earlier ones with the same intent.
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // With flags 0, getService may return null only in unusual cases, and
                            // then the error toast is shown instead of a download.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download with autoplay is requested through a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAndPlay(item1.url, false, true, playPendingIntent);
                                } else {
                                    Intent addIntent = new Intent(
                                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    addIntent.putExtra(
                                            "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            item1.url
                                    );
                                    addIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    // The same PendingIntent travels as the AUTOPLAY_INTENT extra,
                                    // with AUTOPLAY set to true.
                                    addIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(addIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                // Recorded with the same Audio, Play and Audio610120 labels as row
                                // taps and the play button.
                                Analytics.trackEvent("Audio", "Play", "Audio610120");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Downloads without playing. The URL is also the key that the
                                // cache service uses for isCached and setProgress.
                                audioCacheService.download(item1.url, false);
                            } else {
                                Intent addIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                addIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                    item1.url
                                );
                                addIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                    false
                                );
                                startService(addIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound service. Without it, this choice does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.url);
                            }
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the item.
                case 15: {
                    // The same path as a row tap, and tracked the same way.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio610120");
                    break;
                }
                case 16: {
                    // Pause only if the item is the active one
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // The queue is rewound and auto-resume disabled before pausing, as for
                        // stop. Both actions affect only the item that is current in an active
                        // playlist.
                        audioService.queuePosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop only if the item is the active one
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.queuePosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                    break;
                }
                case 18: {
                    // Reset the progress of the item, rewinding it if active
                    if ((audioService != null) && (playlist != null)) {
                        boolean isUpdate = false;
                        // An active current item is also rewound in the player. The stored
                        // progress is reset through the cache service when bound. The list is
                        // redrawn only if something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.queuePosition = 0;
                            audioService.setAutoResume(false);
                            // seekTo(0) rewinds the player, and setProgress with 0 resets the
                            // stored progress for that URL.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUrl(position),
                                        0);
                            }
                            // Only an active current item rewinds the player. Resetting the stored
                            // progress needs the cache service in both branches.
                            isUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUrl(position),
                                    0);
                            isUpdate = true;
                        }
                        if (isUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                // Called directly when the service is bound, and otherwise sent as
                                // a DELETE intent keyed by the same URL.
                                audioCacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                deleteIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                    item1.url
                                );
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // starts the fetch from it.
                            pendingTrack = item1;
                            // The progress dialog is managed, so it is recreated with the
                            // activity. onPrepareDialog then restarts the fetch from the saved
                            // pendingTrack.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the superclass, including its return value.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Each case checks audioService itself, because the buttons can be pressed before the
     * connection arrives.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service, replacing any other
                        // list, and plays its current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;

                        Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                        );

                        // Example: with row 4 current, TRACK_INDEX is 4. The index is the
                        // playlist's own, not an adapter position.
                        int seekPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", seekPosition);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio610120");
                    }
                    break;
                case R.id.pause:
                    // Pause and stop go to the service whatever list it is playing. Unlike prev
                    // and next, they do not check isPlaylistActive.
                    if (audioService != null) {
                        startService(
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            )
                        );
                    }
                    break;
                // R.id.stop is handled both here and in onOptionsItemSelected, so a view and a
                // menu item with this id behave the same way.
                case R.id.stop:
                    if (audioService != null) {
                        startService(
                            new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            )
                        );
                    }
                    break;
                case R.id.prev:
                    // With an active playlist the service changes tracks. Otherwise only the local
                    // selection moves, and nothing plays.
                    if (isPlaylistActive()) {
                        startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                        );
                    } else if (playlist != null) {
                        // Moves only the local selection. All rows are redrawn so that the change
                        // shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                        );
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The button toggles between the two shuffle modes.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Example: from SEQUENTIAL, a tap switches to SHUFFLE, reshuffles the list
                        // and shows audio_shuffle_is_on.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Read through getRepeatMode, so the saved preference, not the service, sets
                    // where the cycle starts.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row taps from PlaylistAdapter arrive here. playTrack uses the same number both as the
     * playlist index and as the adapter position.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        // Start the service playing the selected item
        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio610120");
    }

    /**
     * Builds the long-press menu for one row. PlaylistAdapter calls it through its
     * ContextMenuListener.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the list position and its group the action number read in
        // onContextItemSelected. Invalid positions get no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // An item that cannot be read still gets the sound and share options, under a
                // generic header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is hidden on devices without telephony, matching the check in
            // setItemAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null URL that differs from errorMessage.
        return (html != null) && (!html.equals(errorMessage));
    }

    /**
     * Contents of the track info dialog. They are saved in onSaveInstanceState so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, in pixels. It is saved only while the
     * dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until showTrackInfo or
     * a failure clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewBadHtml, and saved under LastBad7Html. Declared
     * volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String errorMessage;

    /** Ends the lookup the progress dialog stood for: no task or item is left waiting. */
    void dismissLoading() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Task callbacks may arrive off the UI thread. The dialog work is posted to the handler, while
     * the task and pending item are cleared right away. Null or empty info shows only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem audioitem, final DownloadResult info) {
        // Clear info and task
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Update track info with the retrieved data
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        // Without info, the item's own title is used, and the status text is
                        // cleared so that its section is hidden.
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Morning Show", two separators, then "Current Song".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = audioitem.title
                                    + nl + nl
                                    + songTitle
                            ;
                        } else {
                            trackInfoTitle = audioitem.title;
                        }

                        // A non-zero status reads as online. Listener counts and bitrate follow,
                        // one per line.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        )
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners),
                                    Integer.valueOf(info.uniqueListeners))
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(info.peakListeners))
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(info.maxListeners))
                                + nl
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))
                        ;
                    }
                    // Artist, album and year are cleared so their sections stay hidden. The scroll
                    // position resets for new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    trackInfoScrollY = 0;

                    // Show track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioitem.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs. Dismissing or cancelling the track info dialog clears showingTrackInfo
        // so it is not reopened after recreation. Cancelling the progress dialog stops a running
        // fetch.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies one. The view is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the fetch reports only completion and no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancel only dismisses the dialog in the usual way.
                        if (trackInfoTask != null) {
                            // After cancel(true) the task's onPostExecute no longer runs, so no
                            // info dialog follows the cancelled progress dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
     * Ids handled here. Any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids 2 and 3 are also used as literals by Audio610120$TrackInfoLoadedListener.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The info dialog's content view. It is null until onCreateDialog builds it.
     */
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs every time a managed dialog is shown, including after recreation, so both dialogs
        // are rebuilt from fields here.
        if (id == DIALOG_TRACK_INFO) {
            // A restored dialog that is no longer meant to show keeps its old views.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Set track info
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            // The title section is always visible. Only its text changes.
            if (text != null) {
                text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set up the track artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown or hidden together, depending on
            // whether its text is non-empty.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Set up the track album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Set up the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Set up the shoutcast text
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // trackInfoShoutcast is non-empty only after showTrackInfo received real info, or
            // after a restore from such a state. Every other path sets it to an empty string.
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Set up the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Only the description branch restores scrolling, so without a description the
                    // dialog opens at its top.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved position is applied after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Nothing to fetch, for example when the dialog is restored after the fetch ended.
            // Removal is posted rather than done while the dialog is being prepared.
            if (pendingTrack == null) {
                if (handler != null) {
                    handler.post(new Audio610120$TrackInfoErrorRunnable(this));
                }
                return;
            }

            final AudioItem audioitem = pendingTrack;
            // A live stream is queried only when its URL differs from errorMessage. Otherwise empty
            // info is shown at once.
            if (audioitem.type.isLiveStream()) {
                if (isNewBadHtml(audioitem.url)) {
                    pendingTrack = audioitem;
                    // StreamInfoTask runs with the stream URL as its single argument and reports
                    // to the listener.
                    final MetadataTask.DownloadListener2 listener = new Audio610120$TrackInfoDownloadListener(this, audioitem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener, audioitem);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioitem.url});
                } else {
                    // Passing TrackInfo2.empty() meets showTrackInfo's reference check, so only
                    // the title and description are shown.
                    showTrackInfo(audioitem, TrackInfo2.empty());
                }
            } else {
                TrackInfoListener listener;
                pendingTrack = audioitem;
                listener = new Audio610120$TrackInfoLoadedListener(this, audioitem);
                // Assets are read through a file descriptor, with the playlist folder prefixed
                // when set. openFd throws IOException for a missing or compressed asset, which
                // ends the fetch and shows the item's own info.
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener, audioitem);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = audioitem.url;
                        // Example: folder "audio" with url "intro.mp3" opens "audio/intro.mp3". A
                        // null or empty folder uses the url alone.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        // openFd runs on the UI thread before execute. The task only reads from
                        // the descriptor.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio610120$TrackInfoFallbackRunnable(this, audioitem));
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener, audioitem);
                    trackInfoTask = remoteInfoTask;
                    // Non-asset items are fetched by URL in the task.
                    remoteInfoTask.execute(new String[]{audioitem.url});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up shuffle submenu
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        // Runs before each display of the menu, so the checked entries follow modes that the
        // buttons have changed.
        if (sub != null) {
            SubMenu shuffleMenu = sub.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry that matches the current mode.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set up repeat submenu
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu repeatMenu = sub.getSubMenu();
            if (repeatMenu != null) {
                // Same precedence as the indicator: the saved preference comes first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch sets itemSelectionProcessed only when the choice is fully handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean itemSelectionProcessed = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist. Without one they are not handled here
                // and go to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // The toast text is null, so menu choices show no toast, unlike the indicator
                    // buttons.
                    setRepeatMode(repeatMode, null);
                    itemSelectionProcessed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemSelectionProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemSelectionProcessed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices apply even without a playlist. They are not marked as processed,
                // so the superclass still receives them.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.refresh:
                // Save the list position
                saveListPosition();

                // Start the PlaylistManager to load and persist the playlist
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio610120");

                itemSelectionProcessed = true;
                break;

            case R.id.goto_current_track:
                // This option only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelectionProcessed = true;
                break;

            case R.id.share:
                // Generate the share text here so it honors the current track
                String shareText = "";
                AudioItem audioItem;
                // The text prefers the service's now-playing text plus the current item's
                // shareable URL. Next comes the playlist's current item. If both give nothing, the
                // app name is used.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String trackHeaderTitle = audioService.getNowPlayingText();
                    if ((trackHeaderTitle != null) && (trackHeaderTitle.length() > 0)
                    && (!trackHeaderTitle.equals(getString(R.string.no_track)))) {
                        // Example: now-playing text "Song A" with a shareable URL gives
                        // listening_to filled with "Song A", then a space and the URL.
                        shareText = getString(R.string.listening_to, trackHeaderTitle);
                    }

                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null)
                    && (audioItem.hasShareableUrl())) {
                        if (shareText.length() > 0) {
                            // A space separates the text from the URL only when some text comes
                            // before it.
                            shareText = shareText + ' ';
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if ((playlist != null)
                && (playlist.getCurrentIndex() != -1)) {
                    audioItem = playlist.getCurrentItem();
                    // describeItem already wraps its text in listening_to, so this branch does not
                    // add it again.
                    shareText = describeItem(audioItem);
                }

                // With no service track and no current item, the share text becomes listening_to
                // with the app name.
                if (shareText.length() == 0) {
                    CharSequence appTitle = AppUtils.getAppName(this, appIconRes);
                    shareText = getString(R.string.listening_to, appTitle);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);
                itemSelectionProcessed = true;
                break;

            case R.id.stop:
                // Stop counts as handled even without a service, so the superclass never sees it.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                itemSelectionProcessed = true;
                break;
        }

        // The superclass runs only when nothing above marked the item as handled.
        return itemSelectionProcessed || super.onOptionsItemSelected(item);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused so fast taps replace its text instead of queuing several toasts.
            if (toast == null) {
                // Created once with empty text. Later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. The menu group numbers 1-3 must be
     * converted first, as startRingtoneRequest does.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resid);
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Mirrors AudioService broadcasts in the controls and list while this playlist is the active
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before any field is touched.
            if (!isPlaylistActive()) {
                return;
            }

            // Get information from the audio service and reflect it in the UI
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                    0
                );
                // The state extra must be a PlaybackState name. A missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Reflect the currently loaded file in the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a reset time, before audio
                        // starts.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // Looked up again because onStop cleared it and updatePlaybackUi may
                            // not have run since.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // Only clear the title if showing a real track
                        if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                            // The placeholder no_track text is left as it is. A real title is
                            // cleared when playback stops.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi sets the maximum and restarts the progress chain. The
                        // buttons are then set from this broadcast.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused starts the blink. Any later state stops it through
                        // resetTitleBlink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar that updatePlaybackUi has already found.
                if (seekBar != null) {
                    // 0 is used when the extra is absent.
                    int progress = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    // The value is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi takes from getDuration.
                    String currentTime = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTime);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackHeaderTitle = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When stopped with a real title showing, the title is
                // blanked, which matches the Stopped state handling.
                if ((trackHeaderTitle == null) ||
                        (trackHeaderTitle.length() == 0)) {
                    // Example: an empty extra shows the no_track placeholder.
                    trackHeaderTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackHeaderTitle = "";
                }
                setTrackTitle(trackHeaderTitle);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A missing message leaves the title alone. Any error text replaces it and is kept
                // in statusText.
                if (errorText != null) {
                    setTrackTitle(errorText);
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
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Reconciles cache states for every playlist item in the background and reports whether any
     * state changed. Each loop checks isCancelled, because onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

        /**
         * Read from the worker thread in doInBackground and from the UI thread in onPostExecute.
         */
        Audio610120 activity;

        @Override
        protected Object doInBackground(Void... params) {
            boolean changedCacheFile = false;
            // Without a playlist or a cache service nothing changes and false is returned.
            if ((activity.playlist != null) &&
            (activity.audioCacheService != null)) {
                // Wi-Fi state is sampled once per run, so every item sees the same values.
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean wifiConnected = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playlistActive =
                        activity.playlist.matches(
                            activity.audioService.getPlaylist()
                        );
                    // svcTrack is only used together with playlistActive, so the placeholder item
                    // never affects the outcome.
                    AudioItem audioItem = playlistActive ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean svcTrack =
                                item.isSameTrack(audioItem);
                            // Items that are not in the cache skip this reconciliation, but can
                            // still get the service-track state below.
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                                // A retained item keeps retention only while Wi-Fi is available
                                // and its file exists. A downloaded item becomes retained under
                                // the same conditions, or drops to NONE.
                                if (cacheItem.retained) {
                                    if (wifiAvailable
                                    && Audio610120.isCachedFile(
                                        activity,
                                        cacheItem.fileName
                                    )) {
                                        // Still viable
                                    } else {
                                        activity.audioCacheService.setRetained(
                                            uri, false
                                        );

                                        changedCacheFile = true;
                                    }
                                } else if (cacheItem.state
                                == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable
                                    && Audio610120.isCachedFile(
                                        activity,
                                        cacheItem.fileName
                                    )) {
                                        activity.audioCacheService.setRetained(
                                            uri, true
                                        );
                                    } else {
                                        activity.audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changedCacheFile = true;
                                }

                                CacheItem.CacheState cacheState =
                                    cacheItem.state;
                                // Queued downloads start only on a connected Wi-Fi and only for
                                // downloadable items that are not live streams. PLAYING or
                                // STREAMING entries that are not the service's current track
                                // become STOPPED.
                                if (wifiConnected
                                && (cacheState ==
                                CacheItem.CacheState.QUEUED)) {
                                    // download(url, false) starts the queued item without
                                    // autoplay.
                                    if (item.isDownloadable()
                                    && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                            .download(item.url, false);
                                    }
                                } else if ((
                                (cacheState ==
                                CacheItem.CacheState.PLAYING
                                ) ||
                                (cacheState ==
                                CacheItem.CacheState.STREAMING
                                )
                                )
                                && (!playlistActive
                                || (!svcTrack)
                                )
                                ) {
                                    // No longer playing, stop any in-process download
                                    activity.audioCacheService.setState(
                                        uri,
                                        CacheItem.CacheState.STOPPED);

                                    changedCacheFile = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped track keeps its cache state.
                            if (playlistActive && svcTrack) {
                                boolean bool =
                                    activity.audioService.isPlaying();
                                if (bool) {
                                    bool =
                                        activity.audioService.isStreaming();
                                    // isStreaming chooses between STREAMING and PLAYING for the
                                    // current track.
                                    activity.audioCacheService.setState(uri,
                                        bool ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING
                                        );
                                    changedCacheFile = true;
                                } else {
                                    bool =
                                        activity.audioService.isPaused();
                                    if (bool) {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED
                                        );
                                        changedCacheFile = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only retention and downloaded states are reconciled.
                    // Queued and playing states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem =
                            activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (wifiAvailable
                                    && Audio610120.isCachedFile(
                                        activity,
                                        cacheItem.fileName
                                    )) {
                                        // Keep it
                                    } else {
                                        activity.audioCacheService.setRetained(
                                            uri, false
                                        );

                                        changedCacheFile = true;
                                    }
                                } else if (
                                cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED
                                ) {
                                    if (wifiAvailable
                                    && Audio610120.isCachedFile(
                                        activity,
                                        cacheItem.fileName
                                    )) {
                                        activity.audioCacheService.setRetained(
                                            uri, true
                                        );
                                    } else {
                                        activity.audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changedCacheFile = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService =
                    activity.audioCacheService;
            }
            // Boxed to fit the Object result type. onPostExecute unboxes it.
            return Boolean.valueOf(changedCacheFile);
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean isChanged =
                (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if ((!isCancelled())
            && isChanged
            && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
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
     * Applies the playlist manager's results. The loaded or expanded playlist replaces this one,
     * keeps the saved shuffle and repeat modes, and is passed on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old one.
                boolean refreshNeeded =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                // Modes are read before replacing the playlist, so the current preferences
                // override whatever the loaded file contains.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes through the same static slot that expandPlaylist and
                // savePlaylist fill. Null means nothing is applied.
                Playlist loadedPlaylist = Audio610120_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio610120.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList, so any pending autoplay sees the
                    // service holding the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once with the modes applied.
                    savePlaylist();

                    // Example: the service held the old list, so refreshNeeded was true. The
                    // service now holds the new object and is rewound, even if syncServicePlaylist
                    // left it alone.
                    if (refreshNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }

                    // Update ui
                    updatePlaybackUi();

                    // If service was paused, make the time blink
                    if (audioService != null) {
                        if (isPlaylistActive() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for PLAYLIST_LOADED, computed before the playlist field is
                // replaced.
                boolean refreshNeeded =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio610120_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio610120.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike PLAYLIST_LOADED, no save is made here, because expandPlaylist asked
                    // the manager to save after expanding.
                    if (refreshNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }
                }

                // Runs even when no playlist was delivered, so a null result still ends the
                // spinner.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Inside this branch, the local name hides the activity's statusText field.
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops
                    // the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

    }

    /**
     * The seek bar is looked up again on every call. Without a service or an active playlist,
     * every control resets to the idle "no track" look.
     */
    private void updatePlaybackUi() {
        // Update the user interface to reflect playback state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // In the idle branch the title becomes the no_track placeholder. The Stopped handler
            // and the share text treat that placeholder as no real title.
            if ((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // All rows are redrawn so that none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Update the currently loaded track if music service is already playing
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress and seekTo use the
                    // same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Make sure current track title is visible
                    if ((trackTitleView == null)
                    || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when nothing real is shown,
                        // so an error text set by a broadcast survives a refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the progress
                    int progress = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no position or no duration yet, and is shown as
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.formatTime(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    // Update the progress once per second
                    if (audioService.isPlaying()) {
                        // Each call starts another progress chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a loaded track, the bar stays enabled but empty.
                    seekBar.setProgress(0);
                }

                // Make sure user can move the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the active playlist. Without a service
                        // the bar does nothing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even when another list is
                                // active. Only the seek itself is skipped in that case.
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's real playing state once the UI is rebuilt.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this playlist is the one playing. Exactly one of the two buttons
        // is visible.
        boolean playActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track and has the service play it.
     *
     * @param index Index of the track to play
     */
    private void playTrack(int index) {
        // The selection moves even when nothing can be played, so the list still shows the chosen
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The cast assumes that refreshList installed a PlaylistAdapter, and recyclerView comes
        // from onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, not the playlist, so an index the adapter cannot
            // resolve sends nothing to the service.
            audioItem = adapter.getItem(index);
        }

        // Start the service playing the selected item
        if ((audioItem != null) && (audioService != null)) {
            // The service is handed this playlist and rewound before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.queuePosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            // Example: playTrack(2) sets the current index to 2 and sends TRACK_INDEX 2.
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // With no connection yet, the play intent is also used to bind. The UI then updates in
            // onServiceConnected rather than here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            // Update the user interface to reflect playback state
            updatePlaybackUi();
        }
    }

    /**
     * Displays a confirmation dialog before asking for a permission.
     *
     * @param message        Main message of the confirmation dialog.
     * @param clickListener  The button click listener
     * @param cancelListener Called when user cancels without making a selection
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // clickListener is passed twice, so each listener given to this method must handle every
        // `which` value.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise true when the cache
     * path for that name exists on disk.
     */
    static boolean isCachedFile(Audio610120 activity, String fileName) {
        return (activity.audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(activity.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Builds the share text. Title "Intro" with artist "Band" and album "Live" gives "Intro (Band,
     * Live)", followed by a space and the URL when the item has a shareable URL. An item without a
     * title shares its URL alone. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        StringBuilder description = new StringBuilder("");
        if ((item != null)
        && (item.title != null)
        && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // With no artist, album or year, the title appears without parentheses.
            if (hasArtist || hasAlbum || hasYear) {
                description.append(item.title);
                description.append(" (");
                if (hasArtist) {
                    description.append(artist);
                    if (hasAlbum) {
                        description.append(", ");
                        description.append(album);
                    }
                    // Example: artist "Band" and a year give "Intro (Band, year)". With album
                    // "Live" as well, it reads "Intro (Band, Live, year)".
                    if (hasYear) {
                        description.append(", ");
                        description.append(year);
                    }
                } else if (hasAlbum) {
                    description.append(album);
                    if (hasYear) {
                        description.append(", ");
                        description.append(year);
                    }
                } else if (hasYear) {
                    description.append(year);
                }
                description.append(")");
            } else {
                description.append(item.title);
            }
            if (item.hasShareableUrl()) {
                if (description.length() > 0) {
                    description.append(' ');
                }
                description.append(item.url);
            }
        } else if ((item != null) &&
        (item.url != null) &&
        (item.url.length() > 0)) {
            // With no title but a URL, the URL is used alone, without the shareable-URL test.
            description.append(item.url);
        }

        return getString(R.string.listening_to, description.toString());
    }

}
