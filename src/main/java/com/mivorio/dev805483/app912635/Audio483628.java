/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads, and offers per-track
 * actions from a context menu (ringtone, share, download, track info). In onCreate the playlist is
 * either requested from the Audio483628_PlaylistManager service, which answers with local
 * broadcasts handled by PlaylistManagerReceiver, or built directly from resource arrays. onStart
 * binds the audio service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them. The activity's playlist field, the audioService reference and the pending
 * permission fields are shared by these paths, so the order of binding, loading and broadcasts
 * decides which playlist the service ends up playing.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item click,
 * context menu and ad callback target, so the PlaylistAdapter built in refreshList is passed this
 * activity three times.
 */
public class Audio483628 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    private static boolean showIntro = true;
    /**
     * Static resolver shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available; -1 is the value used here.
     */
    int shareSourceId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the "No track" label before overwriting it, and it is saved and restored
     * with the instance state.
     */
    private String statusText;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns a stream info result into the track info dialog; it clears infoLoadTask and
     * pendingItem first so a later onSaveInstanceState no longer stores the item as still being
     * fetched.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        // The dialog work is posted to the handler, which was created with the activity and so
        // runs on the thread that built it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dropping the progress dialog with removeDialog makes onCreateDialog build a new
                // one the next time info is requested, instead of reusing the old instance.
                removeDialog(DIALOG_TRACK_INFO2);
                // A null result or the TrackInfo2.empty() value (compared by reference) yields a
                // dialog with only the item title and no stream section.
                if (info == null  ||  info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";

                } else {
                    // Platform line separator, used to stack the stream details on separate lines.
                    String crlf = System.getProperty("line.separator");

                    String name = info.getStreamName();
                    // A stream name is added under the title after a blank line; for title "Jazz"
                    // and stream name "Radio" the title text becomes "Jazz", an empty line, then
                    // "Radio".
                    if (name.length() > 0) {
                        trackInfoTitle = item.title + crlf + crlf + name;

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero status counts as online; the remaining lines show current and
                    // unique listeners, the peak, the maximum and the bitrate, each formatted
                    // through string resources.
                    String s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    s += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    s += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    s += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                    s += crlf + getString(R.string.metadata_bitrate, info.bitrate);

                    // onPrepareDialog shows the stream section only when this text is non-empty,
                    // so the empty-info branch above hides it by storing "".
                    trackInfoShoutcast = s;
                }

                // Stream info carries no artist, album or year, so these are cleared and
                // onPrepareDialog hides their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Reset so the new dialog opens at the top; onPrepareDialog scrolls the
                // description to this value.
                trackInfoScrollY = 0;
                // Must be true before showDialog, because onPrepareDialog fills the dialog views
                // only while this flag is set.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Feature switches checked twice: when the context menu is built and again when a choice is
     * handled, so clearing one hides and disables that action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;
    private boolean shareEnabled = true;
    /**
     * Created in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader pendingLoader;
    /**
     * Extra keys for intents sent to AudioService; the download-and-play path and the play button
     * put the track index, player type, playlist id and title under these names.
     */
    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    private static final String KEY_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    private static final String KEY_TITLE = "com.mivorio.dev805483.app912635.extra.TITLE";
    private static final String ACTION_PLAY = "com.mivorio.dev805483.app912635.audio.action.PLAY";
    private static final String KEY_PLAYLIST_ID = "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";
    private static final String KEY_PLAYLIST_LOAD_INTENT = "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT";
    private static final String KEY_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Holds a ringtone request while a permission dialog or the system settings screen is open; -1
     * in both fields means nothing is pending, and every path clears them once the request is
     * applied or abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These three codes pick the sound type in applyRingtoneWithPermission and also serve as the
     * permission request codes, so onRequestPermissionsResult can tell the type from the request
     * code alone.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it, so
     * it must differ from any other code this activity starts an activity with.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share line "title (artist, album, year)" followed by the URI for remote items,
     * and wraps it in the listening_to format; with no title the URI alone is used, and a null
     * item gives the format with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null  &&  item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null  &&  artist.length() > 0);
                boolean hasAlbum = (album != null  &&  album.length() > 0);
                boolean hasYear = (year != null  &&  year.length() > 0);
                s = item.title;
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and ", " goes only between parts that are present; title "Song", no artist,
                // album "Hits", year "1999" gives "Song (Hits, 1999)".
                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }

                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }

                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // Remote items get their URI appended after a space, so a shared remote track also
                // carries where it can be found.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

            } else if (item.uri != null  &&  item.uri.length() > 0) {
                // Without a title the URI stands in; an item with neither leaves the text empty.
                s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * First step of applying a ringtone when settings writes are already allowed: without
     * WRITE_EXTERNAL_STORAGE it asks for it and returns, and onRequestPermissionsResult finishes
     * the job using the saved pending fields; with the permission it applies the change at once.
     */
    private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // Save the parameters in case we have to request permission instead of applying now.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The sound is applied only after external storage write access is confirmed.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // True when the platform wants a reason shown, typically after an earlier denial; the
            // confirm dialog explains first and requests only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code handed to the system is the pending
                                        // one, so the result callback's switch selects the same
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio483628.this,
                                                new String[]{permission},
                                                pendingRequestCode);
                                        break;

                                    // Cancel and any other button abandon the request; clearing
                                    // both fields stops a later callback from applying a stale
                                    // track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending request code and track index because we're not going to apply them.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        // Cancel by back button or click outside dialog should be same as pressing the negative button.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending request code and track index because we're not going to apply them.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, so the permission is requested directly with the sound
                // type's code.
                ActivityCompat.requestPermissions(Audio483628.this,
                        new String[]{permission},
                        requestCode);
            }

            // Nothing is applied here; onRequestPermissionsResult continues once the user answers.
            return;
        }

        // The write permission is in effect, so we can apply the requested change.
        int rt = -1;
        // Maps the request code to a RingtoneManager type; an unknown code applies nothing but
        // still clears the pending fields below.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                rt = RingtoneManager.TYPE_RINGTONE;
                setRingtoneOrSound(trackIndex, rt);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                rt = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneOrSound(trackIndex, rt);
                break;

            case REQUEST_ALARM_SOUND:
                rt = RingtoneManager.TYPE_ALARM;
                setRingtoneOrSound(trackIndex, rt);
                break;
        }

        // Clear the pending request code and track index because we've applied them.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only while the bound service holds the same playlist as this activity; progress
     * updates, transport buttons and service broadcasts are ignored or treated as idle otherwise.
     */
    private boolean isPlaybackActive() {
        return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Setting a ringtone needs mounted external storage; any other storage state fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. Ringtone options depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise refreshSpinning
     * records the request so onCreateOptionsMenu can start it once the menu exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;

        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the deferred flag, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Looked up lazily and cached; onCreate and updatePlayPauseButtons fill them on first use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last toolbar swatch color, applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Stops the pause blink and forces the current time visible, because the blink may have left
     * it INVISIBLE.
     */
    private void resetBlink() {
        if (blinkTimer != null  &&  currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True while the track info dialog is shown; cleared by its OK and cancel handlers, saved
     * across restarts, and makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Shows exactly one of play and pause; a playing flag counts only when the service plays this
     * playlist, so while another playlist plays the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean play = playing  &&  isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; onPrepareDialog uses it to decide
     * whether to start a stream info fetch.
     */
    private boolean isNewHtml(final String newHtml) {
        return newHtml != null  &&  !newHtml.equals(lastErrorHtml);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set when the cache service connects and null before that; download, delete and
     * download-and-play fall back to starting the cache service with intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask infoTask;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Used when the app may not write system settings: it saves the request, and on OK opens the
     * system screen where the user can allow it; onActivityResult then resumes with the saved
     * fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save the parameters in case we have to request permission instead of applying now.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the
                                // write-settings page for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                // The result arrives in onActivityResult under
                                // RESULT_WRITE_SETTINGS.
                                startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending request code and track index because we're not going to apply them.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                // Cancel by back button or click outside dialog should be same as pressing the negative button.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request code and track index because we're not going to apply them.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483628");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries at all.
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item shows a generic
                // header.
                menu.add(CONTEXT_MENU_TRACK_INFO2, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and telephony, since a device
            // without a phone radio has no ringtone to set.
            if (ringtoneEnabled  &&  hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Known groups report handled even when their feature switch is off or nothing could be
        // done, so the base class never sees them.
        boolean handled = true;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Permission chain: write-settings access first, then storage access inside
                    // applyRingtoneWithPermission, then the change itself.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_RINGTONE, id);

                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, id);

                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_ALARM_SOUND, id);

                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO2:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the info loader.
                        pendingItem = item2;
                        showDialog(DIALOG_TRACK_INFO2);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            // describeTrack wraps its text in the listening_to format; the
                            // fallback below uses the app name in the same format.
                            String shareText = describeTrack(item2);
                            // An empty text is replaced by the app-name version so the share never
                            // sends nothing.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            int errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        int errorId = R.string.error_no_playlist;
                        Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Play and buffer both go through playTrack, which hands the playlist to the service
            // and starts the track.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_BUFFER:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483628");
                break;

            case CONTEXT_MENU_PAUSE:
                // Pausing applies only when the service holds this playlist and the chosen row is
                // its current track; a pause on any other row does nothing.
                if (audioService != null  &&  playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())  // correct playlist
                            &&  playlist.isCurrent(id);                                 // correct track
                    if (playing) {
                        // Position and resume flag are reset before the pause action is sent.
                        audioService.lastPosition = 0;
                        audioService.setResumeRequested(false);

                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio483628.this, audioService.getClass());
                        startService(audioIntent);
                        // Leaves the switch exactly like the outer break below.
                        break;
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null  &&  playlist != null) {
                    boolean stopping = playlist.isSamePlaylist(audioService.getPlaylist())  // correct playlist
                            &&  playlist.isCurrent(id);                                  // correct track

                    if (stopping) {
                        audioService.lastPosition = 0;
                        audioService.setResumeRequested(false);

                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio483628.this, audioService.getClass());
                        startService(audioIntent);
                        break;
                    }
                }
                break;

            case CONTEXT_MENU_RESTART:
                // Restart sets the track's position to zero: the current track is also seeked in
                // the service, and any other track only has its stored cache progress reset.
                if (audioService != null  &&  playlist != null) {
                    boolean positionReset = false;
                    boolean corrTrack = playlist.isSamePlaylist(audioService.getPlaylist())  // correct playlist
                            &&  playlist.isCurrent(id);                                   // correct track
                    if (corrTrack) {
                        audioService.lastPosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemKey(id), 0);
                        }
                        positionReset = true;

                    } else if (audioCacheService != null) {
                        // Without a bound cache service a non-current track cannot be reset, and
                        // positionReset stays false.
                        audioCacheService.setProgress2(playlist.getItemKey(id), 0);
                        positionReset = true;
                    }

                    // Repaints the rows so a stored progress display drops to zero.
                    if (positionReset) {
                        RecyclerView recyclerView = Audio483628.this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    // Only downloadable items that are not live streams can be downloaded; others
                    // are silently skipped.
                    if (item2 != null  &&  item2.isDownloadable()  &&  !item2.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the URI and autoplay set to
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false);

                        } else {
                            Intent audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                            audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }

                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                // Download-and-play builds a PendingIntent that will start AudioService on this
                // track, and hands it to the cache service to fire once the download is done.
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(id);
                // Same rule as plain download: no null, non-downloadable or live-stream items.
                if (item2 == null  ||  !item2.isDownloadable()  ||  item2.type.isLiveStream()) {
                    break;
                }

                // A fresh request code per PendingIntent; extras are not part of PendingIntent
                // matching, so reusing a code for an equal intent with flags 0 would return an
                // existing PendingIntent with its old extras.
                int requestCode = IdGenerator.next();
                // Local copy of the field, which also shadows it inside this block.
                Playlist playlist = Audio483628.this.playlist;
                String title = item2.title;
                // The play intent carries track index, player type 0, the playlist id when there
                // is one, the playlist manager prefix and the title when non-empty.
                Intent audioIntent = new Intent(ACTION_PLAY, null, Audio483628.this, AudioService.class);
                audioIntent.putExtra(KEY_TRACK_INDEX, id);
                audioIntent.putExtra(KEY_PLAYER_TYPE, 0);
                if (playlist != null) {
                    audioIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                }
                audioIntent.putExtra(KEY_PLAYLIST_MANAGER_PREFIX, Audio483628_PlaylistManager.getPrefix());
                if (title != null  &&  !title.isEmpty()) {
                    audioIntent.putExtra(KEY_TITLE, title);
                }

                // A second PendingIntent wraps the manager's load intent for PLAYLIST_FILENAME and
                // travels inside the play intent.
                Intent loadIntent = Audio483628_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                audioIntent.putExtra(KEY_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pi = PendingIntent.getService(this, requestCode, audioIntent, 0);
                // A null PendingIntent is reported with a toast and nothing is downloaded.
                if (pi == null) {
                    int errorId = R.string.error_unable_to_start_audio_service;
                    Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();

                } else {
                    // Bound service: called directly with autoplay; otherwise the cache service is
                    // started with the same URI, autoplay true and the PendingIntent as extras.
                    if (audioCacheService != null) {
                        audioCacheService.downloadAndPlay(item2.uri, false, true, pi);

                    } else {
                        Intent audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                        audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
                        startService(audioCacheIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483628");
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DELETE: {
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(id);
                if (item2 == null) {
                    break;
                }

                Intent audioCacheIntent;
                // A bound cache service deletes directly and the switch ends here; otherwise the
                // cache service is started with a DELETE intent for the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(item2.uri);
                    break;
                }

                audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                startService(audioCacheIntent);
                break;
            }

            default:
                // Groups not handled here, and their handled result, come from the base class.
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void updateProgressView() {
        // Re-fetched on every call because onStop clears progressBar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            // The seek bar is enabled only while the service plays this playlist; otherwise the
            // else branch resets the whole display.
            final boolean enable = audioService != null  &&  isPlaybackActive();
            progressBar.setEnabled(enable);
            if (enable) {
                // Bound to this playlist but without a track: the bar shows zero and nothing else
                // changes here.
                if (!audioService.hasTrack()) {
                    progressBar.setProgress(0);

                } else {
                    // The bar's range is the track duration, so progress values are in the same
                    // units as getCurrentPosition.
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown (no view yet, no
                    // status, or the "No track" label), so an error text from a broadcast is kept.
                    if (titleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int time2;
                    time2 = audioService.getCurrentPosition();
                    // -1 means no known position; the bar shows zero and the label "0:00".
                    if (time2 != -1) {
                        progressBar.setProgress(time2);
                        time = TimeFormatter.format(time2);

                    } else {
                        progressBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // Total time uses the same -1 rule as the current position.
                    time2 = audioService.getDuration();
                    time = time2 != -1 ? TimeFormatter.format(time2) : "0:00";
                    setTotalTime(time);

                    // While playing, the ticker is scheduled one second ahead and keeps re-posting
                    // itself as long as playback continues.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                }

                // The listener is replaced on each call; it seeks only for user drags and only
                // while playback is active, but always updates the time label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser  &&  audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle display: empty bar, both times "0:00", play button shown, the "No track"
                // title and a visible, non-blinking time.
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Rows are repainted so no row still shows itself as playing.
                RecyclerView recyclerView = Audio483628.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named file, separate from the activity's default
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Key for the first fully visible row, stored in the activity's default preferences.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * File name shared by load, save, expand and the load intent built for download-and-play; all
     * of them must use the same name to reach the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio483628_playlist.json";
    /**
     * When set, track 0 plays once both the playlist and the service are present; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request for when the refresh menu item does not exist yet; also saved
     * across restarts.
     */
    private boolean refreshSpinning;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is built and stored by the playlist manager service (load, expand,
     * save); false when onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * One Toast reused by showToast, so quick successive messages replace the text instead of
     * queuing more toasts.
     */
    private Toast toast = null;

    private void showToast(final String msg) {
        // Null or empty messages show nothing.
        if (msg != null  &&  msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Replaced by the LOADED and EXPANDED broadcasts and by the service's own instance when the
     * bound service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with maxAge in milliseconds; the outcome
     * arrives later as a LOADED or NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.action.LOAD", null, this, Audio483628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Track whose info is being fetched; saved as a Parcelable so an interrupted fetch is redone
     * after a restart.
     */
    AudioItem pendingItem;
    /**
     * Track requested by the AutoPlayTrack extra on first launch; -1 means none, and it is cleared
     * once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Set when the connection callback arrives; bindingInProgress stops onStart from binding a
     * second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * The stored preference wins; because that lookup defaults to OFF, the playlist, service and
     * OFF fallbacks are reached only when no SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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
     * Stored names must match a RepeatMode constant, since Enum.valueOf throws
     * IllegalArgumentException for any other name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Load the mode from the preferences.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Preference key for the repeat mode in the named preference file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private Playlist.ShuffleMode loadShuffleModePref() {
        // Load the mode from the preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE"; changing the key would lose settings
     * already saved under it.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * the activity's default preferences; commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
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
     * Binding handshake: takes the service from the binder, refreshes the display, reconciles
     * playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Service class, cast the IBinder and get the Service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before the display refresh so later playTrack calls update the view instead of
            // binding again.
            serviceBound = true;

            // Whatever the case, update the track display.
            updateProgressView();

            // Blink the current time while playback is paused.
            if (audioService != null  &&  isPlaybackActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no tracks it gets this playlist; if it already holds the same
            // playlist, the activity adopts the service's instance so both share the current index
            // and state.
            if (playlist != null  &&  audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null  ||  oldPlaylist.size() == 0) {
                    // The service has no tracks yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // A fresh playlist starts at position zero with no resume.
                    audioService.lastPosition = 0;
                    audioService.setResumeRequested(false);

                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // The activity's own instance is discarded here and the adapter is pointed
                        // at the service's copy.
                        playlist = oldPlaylist;

                        audioService.lastPosition = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // If we jumped directly into one of the audio activities from an outside source,
                // play the desired track.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent wins over the generic auto-play of
                    // track 0, and each is consumed after one use.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the state of the shuffle and repeat indicators to correspond to the new settings.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Indicators are refreshed from the stored modes once the service is known.
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Service class, cast the IBinder and get the Service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // selectFile runs before loadAndMerge, so the activity's own cache file is merged
            // after the shared file is chosen.
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483628_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and the pending ad loader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Text shown by the track info dialog; filled before showDialog, read in onPrepareDialog and
     * saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved scroll position of the info dialog's description.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Managed dialog id for the track details.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Managed dialog id for the indeterminate progress shown while info loads.
     */
    private static final int DIALOG_TRACK_INFO2 = 3;
    /**
     * Context menu group ids; the group picks the action and the item id carries the track
     * position, so these must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO2 = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_BUFFER = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores it
     * and shows an optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String msg) {
        // Either may be missing; each is updated only if present.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Persisted so getRepeatMode returns it on later starts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist; turning shuffle off
     * changes only the mode and calls no reordering method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling reorders the activity's playlist immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when isSameOrder says its order differs from
        // the activity's, or when the activity has no playlist.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.isSameOrder(playlist)) {
                        p.shuffle();
                    }

                } else {
                    p.shuffle();
                }
            }
        }

        // The indicator, preference and toast follow the same order as in setRepeatMode.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the accent
     * color, ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iView != null) {
            // A null mode would throw here, so callers pass a resolved mode.
            switch (mode) {
                case OFF:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the muted tint; SHUFFLE only switches
     * the tint to the accent color and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton iView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Toggles the current time between visible and invisible while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the time alternates between
            // visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Listens for the audio service's state, position, text, track and error broadcasts while the
     * activity is started.
     */
    private AudioServiceReceiver audioReceiver;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a missing playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the old
                // playlist: true when the service has no playlist or holds the one being replaced.
                boolean play = audioService != null
                        &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read first so the new playlist keeps the user's repeat and shuffle
                // settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static holder rather than through the
                // intent.
                Playlist loaded = Audio483628_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is rebuilt and before the playlist is
                    // saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // The service gets the new playlist again with position zero when it was idle
                    // or on the replaced playlist.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.lastPosition = 0;
                    }

                    // Display and pause blink are refreshed against the new playlist.
                    updateProgressView();

                    // Blink the current time while playback is paused.
                    if (audioService != null  &&  isPlaybackActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from resources by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for LOADED, taken before the playlist changes.
                boolean resume = audioService != null
                        &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Expansion takes the same path as loading but does not save here, since the
                // expand request already asks the manager to save.
                Playlist expanded = Audio483628_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.lastPosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, ending the spinner started by
                // expandPlaylist.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant; valueOf throws otherwise.
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING is acted on; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the load, not-loaded, saved, expanded and error actions.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Updates the controls from audio service broadcasts; every broadcast is dropped while the
     * service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is playing another playlist.
            boolean playing = isPlaybackActive();
            // Keeps another playlist's playback from changing this screen.
            if (!playing) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                // The STATE extra must be present and name a PlaybackState constant, since valueOf
                // throws for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the pause button, the service's now-playing text and an
                    // empty, non-blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // progressBar may be null after onStop, so it is looked up again before
                        // being reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear the track title if the current status text is not the "No track" label.
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            // A stopped track clears the title unless the "No track" label is
                            // already shown; for example an error text is replaced by "".
                            String title = "";
                            setTrackTitle(title);
                        }
                        break;

                    case Playing: {
                        // Playing reruns the full progress refresh, which also restarts the
                        // one-second ticker.
                        updateProgressView();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change repaints the rows so the current-track display follows the
                // service.
                RecyclerView recyclerView = Audio483628.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the "No track" label; while stopped, any other text shows ""
                // unless the "No track" label is the current status.
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (title == null  ||  title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null) {
                    // While stopped, keep a status text other than the "No track" label.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }

            // Track changes need no work here; the state broadcasts refresh the display.
            if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until a later broadcast overwrites it.
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; onReceive compares the
     * action strings and changes no activity state.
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
     * Checks every precondition in turn, each failure showing a toast and returning: storage
     * mounted, a playlist, a valid track, not a live stream, and a phone radio for the ringtone
     * type. Then it starts SetRingtoneService with the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        // The sound type's display name goes into the message, e.g. "notification sound".
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Audio483628.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            int errorId = R.string.error_no_playlist;
            Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index leaves item null and gives the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            int errorId = R.string.error_could_not_get_selected_item;
            Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to install as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    Audio483628.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
        // device.
        if (!hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Audio483628.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The folder goes along with the item so the service can find the track's file.
        Intent intent = new Intent(Audio483628.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the button code; the cancel
     * listener covers the back button and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Cleared in onStop and looked up again by updateProgressView and the Stopped broadcast.
     */
    private SeekBar progressBar;
    /**
     * Updates the seek bar and time once per second and re-posts itself only while the service is
     * playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no known position; the label shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);

                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);

                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio483628.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Starting colors; applyThemeColors replaces both in onCreate.
     */
    private int tintColor = -1 ^ 0x20000000;
    private int accentColor = -1 ^ 0x20000000;

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private TextView currentTimeView;
    /**
     * The cached view is the same one the blink runnable toggles.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Cached on first use, like the current-time view.
     */
    private TextView totalTimeView;
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons and the saved
     * state still see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks the track current and, when the adapter has the item and the service is bound, hands
     * the playlist to the service and sends the play action with the position; without the service
     * only the current index moves.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter must be a PlaylistAdapter; refreshList is what installs it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.lastPosition = 0;
            audioService.setResumeRequested(false);

            // Now make sure the selected track is playing
            // so the user will immediately see its progress.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The position rides on the play action as the track index extra.
            audioIntent.putExtra(KEY_TRACK_INDEX, position);
            startService(audioIntent);

            // Force the title view to be looked up again.
            titleView = null;

            // A bound service only needs the display refreshed; otherwise the same play intent is
            // used to bind.
            if (serviceBound) {
                updateProgressView();

            } else {
                bindingInProgress = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and rebinds it to the current playlist afterwards,
     * restores the scroll position, and then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Nothing happens without the recycler view, including the auto-play below.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483628));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist; a service paused on this playlist keeps its place.
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service state stopped it from
                // playing.
                autoPlayTrack = -1;

            } else {
                // Without a pending auto-play there is nothing more to do, and autoPlayPending
                // stays as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist) {
                    playTrack(0);
                }
            }

            // Reached only with both a playlist and a service present.
            autoPlayPending = false;
        }
    }

    // Brings the playlist that the service holds in line with the newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the service's playlist with a new one: a different playlist in the service is
        // left alone, while a different version of the same playlist has its current track and
        // state carried over before the service switches.
        if (audioService != null  &&  newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called before the comparison below.
                Playlist.prepare();
                // At both call sites the playlist field already holds newPlaylist, so this
                // compares the service's copy with the new one.
                if (!current.matches((Object) playlist)) {
                    // The service is playing some other playlist, so neither its playlist nor its
                    // position is touched.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is looked up in the new playlist, first by item equality
                    // and then by URI. Service on "B" at 3, new list has "B" at 5 with index 3
                    // stale: 5 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1  ||  !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    // An index not found or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new playlist reports the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service had no playlist or held the same one; the position is
            // reset to zero.
            audioService.setPlaylist(newPlaylist);
            audioService.lastPosition = 0;
        }
    }

    /**
     * Created with the activity, so posted work runs on the thread that built it.
     */
    private final Handler handler = new Handler();
    private TextView titleView;

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path.
     */
    private boolean isCachedFileAvailable(String name) {
        return audioCacheService != null  &&  name != null  &&  name.length() > 0
                &&  new File(audioCacheService.getCacheFilePath(name)).exists();
    }

    /**
     * Brings the cache service's per-track records in line with files on storage and with what the
     * audio service is playing; returns whether any record changed so onPostExecute can repaint
     * the list. activity must be set before execution, since doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483628 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requestRefresh = false;
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null  &&  activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();

                final int count = activity.playlist.size();
                if (activity.audioService != null) {
                    // With a bound audio service the pass also checks playback states; without it,
                    // the second loop only checks files.
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used as the current item, so no
                    // row is treated as the current track.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0; i < count; ++i) {
                        // Checked at the top of each item so a cancel in onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            // Only tracks known to the cache service are checked against files.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A download whose file is missing or whose storage is unavailable
                                // is marked not downloaded.
                                if (cacheItem.downloading) {
                                    boolean fileExists = storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        requestRefresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record without its file goes back to NONE; with
                                    // the file, its downloaded flag is confirmed. Both cases
                                    // request a refresh.
                                    boolean fileExists = storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                                    } else {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    requestRefresh = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the track can be downloaded and is not a live stream.
                                if (autoDownload  &&  state == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isDownloadable()  &&  !item.type.isLiveStream();
                                    if (canDownload) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // when the service is on another playlist or another track.
                                    boolean wrongTrack = !isCurrent;
                                    if (!wrongTrack) {
                                        wrongTrack = !isCurrentTrack;
                                    }
                                    if (wrongTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        requestRefresh = true;
                                    }
                                }
                            }
                            // The current track gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change otherwise.
                            if (isCurrent  &&  isCurrentTrack) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setState(url, newState);
                                    requestRefresh = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without an audio service only the download and file checks run; no playback
                    // states and no auto-download.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloading) {
                                    boolean fileExists = storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        requestRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                                    } else {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    requestRefresh = true;
                                }
                            }
                        }

                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed into a Boolean that onPostExecute unboxes.
            return requestRefresh;
        }

        /**
         * Runs on the UI thread; the list is repainted only when the task was not cancelled and
         * something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            final Boolean yesNo = (Boolean) result;
            if (!isCancelled()  &&  yesNo) {
                if (activity.recyclerView != null) {
                    RecyclerView lv = activity.recyclerView;
                    RecyclerView.Adapter adapter = lv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Restored from and saved to the instance state under "LastBad7Html"; isNewHtml compares item
     * URIs with it.
     */
    volatile String lastErrorHtml;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set; a cleared request is never applied.
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                // Clear the pending request code and track index because we can't apply them without permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;
        int rt = -1;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                rt = RingtoneManager.TYPE_RINGTONE;
                // An empty result array, as after an interrupted request, counts as denied.
                permissionGranted = grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneOrSound(pendingTrackIndex, rt);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                rt = RingtoneManager.TYPE_NOTIFICATION;
                permissionGranted = grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneOrSound(pendingTrackIndex, rt);
                }
                break;

            case REQUEST_ALARM_SOUND:
                rt = RingtoneManager.TYPE_ALARM;
                permissionGranted = grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneOrSound(pendingTrackIndex, rt);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request code and track index whether we're able to apply them or not.
        pendingRequestCode = -1;
        // Clearing after every result, including codes the base class handled, stops a stale
        // request from being applied later.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio483628_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_THRESHOLD);
            }
        }
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; it fits in an int before widening to long.
     */
    private static final long PLAYLIST_REFRESH_THRESHOLD = 1000 * 60 * 60 * 24;

    /**
     * Asks the playlist manager to build the playlist from the resource arrays; the result arrives
     * as PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483628_PlaylistManager.class);
        // An empty playlist with this name, the current modes and this class name is placed in the
        // manager's static holder before the service starts, for the expansion to fill.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built in onCreate.
        playlistBuilder.name = "Audio483628/playlist_93";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio483628_PlaylistManager.setPlaylist(playlistBuilder.build());

        // The manager receives resource ids, not the arrays, and reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483628_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483628_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483628_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483628_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshSpinner();
    }

    /**
     * The current playlist is placed in the manager's static holder before the SAVE request is
     * started, so the service saves this playlist.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.action.SAVE", null, this, Audio483628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio483628_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483628_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps the inflated layout's own id, and
        // a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button routes to onClick; missing buttons are skipped.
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

        // The recycler must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was in progress; either makes the
        // playlist load with a zero max age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was interrupted; onPrepareDialog starts it again when the
            // progress dialog is restored.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the deferred spinner and refresh-item flags, and whether the playlist comes
            // from the manager.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a restart after rotation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 stays off; only an explicit AutoPlayTrack starts a track.
        autoPlayPending = false;

        // While the manager is busy, its broadcasts will deliver the playlist; otherwise this
        // decides how the playlist is obtained.
        if (!Audio483628_PlaylistManager.isBusy(this)) {
            // Expandability is decided by the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483628_track_types, R.array.Audio483628_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normal starts accept a stored playlist up to one day old; while track info is
                // shown or pending the max age is 0.
                loadPlaylist(!showingTrackInfo  &&  !trackInfoPending ? PLAYLIST_REFRESH_THRESHOLD : 0L);

            } else {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio483628/playlist_93";
                Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this,
                        R.array.Audio483628_track_files,
                        R.array.Audio483628_track_titles,
                        R.array.Audio483628_track_descriptions,
                        R.array.Audio483628_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // Built with the stored modes, the AUTOMATIC source and this class name, like the
                // expanded playlist.
                playlist = builder.build();
                refreshList();
            }

        } else {
            // On a fresh start expandability is still computed so the refresh item appears.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio483628_track_types, R.array.Audio483628_track_files);
            }
            // If the manager is expanding, the spinner is shown now or deferred until the menu
            // exists.
            if (Audio483628_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is assumed to exist; only a null display is guarded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch color yet, so the accent color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag so the dialog is not restored
                                // after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO2: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running loader, forgets the item and removes the
                        // dialog so a new request starts fresh; with no loader running nothing is
                        // cleared.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO2);
                        }
                    }
                });
                break;
            }

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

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

        // The refresh item is kept only while needRefreshAction is set; otherwise it is removed
        // and startRefreshSpinner falls back to the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes menu creation through its overload with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        // The service reference is dropped here; unbinding happens in onStop.
        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh so restoreListPosition returns to
                // it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483628");
                handled = true;
                break;

            // Repeat choices need a playlist; without one they are passed to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text unless it is empty or the "No track"
                // label, adding the URI for a remote current item; otherwise the playlist's
                // current track is described.
                if (audioService != null  &&  audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null  &&  nowPlaying.length() > 0  &&  !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null  &&  currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }

                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Any empty result becomes the app-name version of the listening_to text.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle choices change the mode and still report unhandled, so the base class
            // sees them too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action when bound and reports handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled  ||  super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Cleared so the flag reflects only a retain that happened after this pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while the info is meant to be shown.
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the "track has no title" text instead.
                    titleText.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow the same rule:
                // heading, divider and text are visible only when the text is non-empty.
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the restored text has been
                            // laid out; before layout scrollTo would have no content to move in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Ends the method after the description is shown, as the return below does
                        // when it is hidden.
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

        } else if (id == DIALOG_TRACK_INFO2) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get stream info instead of tags, but only for a URI that differs
                // from lastErrorHtml.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // The task is stored so a cancel or onDestroy can stop it, and its result
                        // goes to showTrackInfo.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A URI matching lastErrorHtml skips the fetch and shows a title-only dialog.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                // Shared listener for asset and remote tag loaders; it clears the loader fields
                // and swaps the progress dialog for the details dialog on the handler.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoLoadTask = null;
                        pendingItem = null;
                        if (handler == null) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO2);
                                // An empty title from the tags falls back to the item title;
                                // artist, album and year are shown as returned.
                                trackInfoTitle = title != null  &&  title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                // Asset tracks are read through an AssetFileDescriptor, other tracks by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoLoadTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder uses the URI alone.
                        String path = folder != null  &&  !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        // On failure the loader fields are cleared and a title-only dialog is
                        // shown through the handler.
                        e.printStackTrace();
                        infoLoadTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track has its tags read from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                infoLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next handler turn, after this method returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO2);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved only while an item is pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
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

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops a second bind while the first connection is still pending.
        if (!serviceBound  &&  !bindingInProgress) {
            bindingInProgress = true;
            // A START action intent with player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so repeated onStart calls
        // without onStop do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is accepted by the filter; PlaylistManagerReceiver has no branch for
            // it.
            filter.addAction("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state or the live position depending on whether the service is already
        // bound.
        updateProgressView();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable  &&  !Audio483628_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding happens only after a connection was made; both binding flags are then cleared.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        titleView = null;
        progressBar = null;
        // Clears the deferred spinner flag as well.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int color1, final int color2) {
        if (color1 != -1) {
            toolbarColor = color1;
            LinearLayout moreBar = (LinearLayout) findViewById(R.id.music_controls);
            if (moreBar != null) {
                moreBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color2);
    }

    private void applyThemeColors(int color2) {
        // Without a given color, take the accent color from the toolbar theme.
        if (color2 == -1) {
            // A toolbar theme resource id of 0 means none, and the accent color keeps its previous
            // value.
            int parentId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (parentId != 0) {
                Context context = ThemeUtils.getThemedContext(this, parentId);
                color2 = ThemeUtils.getForegroundColor(context);
                accentColor = color2;
            }

        } else {
            // A given color is used as the accent directly.
            accentColor = color2;
        }

        // The tint starts as the accent and becomes a muted version of it when the toolbar theme
        // is found.
        tintColor = accentColor;  // default value in case the following parent check fails
        int parentId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (parentId != 0) {
            Context context = ThemeUtils.getThemedContext(this, parentId);
            tintColor = ThemeUtils.getMutedColor(context, accentColor);
        }

        // Play, pause, previous, next, the title and both times use the accent color; shuffle and
        // repeat use the tint, which updateShuffleIndicator and updateRepeatIndicator later change
        // per mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the playlist to the service first, so the index below refers to this
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.lastPosition = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index is 0.
                audioIntent.putExtra(KEY_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                audioIntent.putExtra(KEY_PLAYER_TYPE, 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483628");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent;
                audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(audioIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent;
                audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(audioIntent);
            }

        } else if (id == R.id.prev) {
            // With the service on this playlist the service moves the track; otherwise only the
            // playlist's current index moves and the rows are repainted.
            if (isPlaybackActive()) {
                Intent audioIntent;
                audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(audioIntent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclerView = Audio483628.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent audioIntent;
                audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(audioIntent);

            } else {
                if (playlist != null) {
                    // Recorded as a manual advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = Audio483628.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(Audio483628.this, errorId, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles: SEQUENTIAL switches to SHUFFLE and any other mode switches back to
            // SEQUENTIAL, each with a toast.
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
