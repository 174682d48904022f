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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so row taps end in onItemClick and row menus in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio610141 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {
    
    /**
     * audio_main must hold the views looked up later: the music_controls ViewStub, the recycler,
     * contentAdLayout, and the track title, time and seek bar views that sit in the inflated
     * controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio610141_activity_title); }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    /**
     * Delegates to one static ParentChecker shared by every instance of this activity, with
     * "material" as the key it checks.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Static, so the checker and whatever it records outlive a single activity instance and are
     * shared across recreations.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    /**
     * A primaryColor of -1 means the swatch gave no background color, so the controls keep their
     * layout background; the text color goes to applyThemeColors either way, where -1 again means
     * look the color up from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Looks the controls up by music_controls; after the stub is inflated with NO_ID the
            // inflated root keeps the id from its own layout, so this returns null unless that
            // layout uses the same id, and then only toolbarColor is recorded.
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    private int toolbarColor;
    
    /**
     * Mirrors the text last passed to setTrackTitle; it survives recreation through the
     * "StatusText" key and is compared with R.string.no_track to decide whether a new title may
     * replace the current one.
     */
    private String statusText;
    
    private static boolean firstRun = true;
    
    /**
     * Cancelled with interruption and cleared in onStop, so a running cache sync does not outlive
     * the visible activity.
     */
    private Audio610141.CacheSyncTask cacheTask;
    
    /**
     * Lowercases the fixed word, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The info dialog's content view, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset; it is replaced each time onCreateDialog
     * builds dialog 2.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved while the dialog shows, restored in
     * onPrepareDialog through a posted scrollTo, and zeroed whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo or by the callback objects through
     * resetTrackInfoFields, read by onPrepareDialog for dialog 2, and saved in onSaveInstanceState
     * so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; showDialog(3) reads it in onPrepareDialog, a non-null
     * value is saved as "GettingTrackInfo", and it is cleared when the lookup ends, fails or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewErrorHtml with a live item's uri to decide whether to query the stream
     * again; volatile, so a value written on one thread is seen by readers on another.
     */
    volatile String lastErrorHtml;
    
    /**
     * Builds "title (artist, album, year)" plus the uri when the item shows it, and wraps the
     * result in R.string.listening_to. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)"; an item with an empty title uses its uri alone, and a null
     * item passes an empty string to the format.
     */
    private String describeNowPlaying(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    trackDesc = item.uri;
                }
            } else {
                trackDesc = trackTitle;
                // Each part counts as present only when it is non-null and non-empty, so an empty
                // artist is skipped rather than printed as a blank before a comma.
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesis is added only when at least one part exists; commas go only
                // between parts that are present, so album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc += " (";
                    if (hasArtist) {
                        trackDesc += artist;
                        if (hasAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc += album;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }
                // The uri is appended after a space, or alone if the description is still empty.
                if (item.showsUri()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }
    
    /**
     * Passed to AppUtils.getAppTitle when a share text comes out empty.
     */
    int fallbackTitleId = -1;
    
    
    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, the
     * controls stub is inflated before any control lookup, and the recycler gets its layout
     * manager before refreshTrackList can attach an adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state holds an item whose info was still being fetched, and used
        // below to skip the playlist age limit.
        boolean gettingTrackInfo = false;
        
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio610141_activity_title);
        
        // Inflates the controls layout into the stub's place; NO_ID keeps the inflated root's own
        // id, and if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // The button fields start null on a new instance; once found they are reused by
        // updatePlayPauseButtons, which looks them up again only if still null.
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The recycler is assumed present; later code calls getAdapter on it without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you KNOW that changes in content do not change the layout
        // size of the RecyclerView
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        // Restores with the same keys onSaveInstanceState writes; missing keys read as false, null
        // or the 0 default, which is also the state of a fresh start.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is pushed to the view at once so the controls do not flash the
            // placeholder until the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Restores the refresh-progress request and menu state; onCreateOptionsMenu reads both
            // flags when the menu is built.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreation does not replay
        // the track; -1, the default, means no request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        
        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its saved JSON with a maximum age of 86400 * 1000 = 86,400,000 ms (24 hours), or with 0
        // while a track-info dialog is showing or being fetched; otherwise the playlist is built
        // directly.
        if (!Audio610141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.exists(this,
                    R.array.Audio610141_track_types, R.array.Audio610141_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets a refresh action, which onCreateOptionsMenu keeps
                // only while this flag is set.
                needRefreshAction = true;
                boolean skipExpirationCheck = showingTrackInfo || gettingTrackInfo;
                loadPlaylist(skipExpirationCheck ? 0 : (long) 86400 * 1000);
            } else {
                // Builds the playlist from the four resource arrays with a fixed id, the persisted
                // shuffle and repeat modes, and this class as owner, then attaches it to the list
                // right away with no broadcast round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio610141/playlist_61";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio610141_track_files,
                        R.array.Audio610141_track_titles,
                        R.array.Audio610141_track_descriptions,
                        R.array.Audio610141_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                
                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start still decides whether the playlist is
            // expandable so the refresh action shows; a recreation keeps the restored flags
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.exists(this,
                        R.array.Audio610141_track_types, R.array.Audio610141_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is requested before the menu exists; startRefreshProgress records that in
            // showRefreshProgress so onCreateOptionsMenu shows it later.
            if (Audio610141_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout linearLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
        
        // Records the display rotation at creation in displayRotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady may recolor the controls again later.
        applyThemeColors(-1);
    }
    
    private int displayRotation = -1;
    
    private int autoPlayTrack = -1;
    
    /**
     * The pending pair holds a set-as request while a dialog, permission prompt or settings screen
     * is open; -1 means none, and every outcome path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Maps the three request codes back to sound types (1 to ringtone 1, 2 to notification 2, 3 to
     * alarm 4) and runs setAsSound with the index stored before the prompt. Only the first result
     * is checked because one permission is requested. The pending pair is cleared after any
     * result, including codes left to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Turns a sound type into its display name for the error toasts; any other value throws, for
     * example 3, which is the alarm request code rather than the alarm type 4.
     */
    private String getSoundTypeName(int soundType) {
        int typeName = 0;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(soundType));
        }
        return getString(typeName);
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and that a ringtone is only set on a device
     * with telephony; each failure shows its own toast and returns. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // Devices whose phone type is NONE cannot ring, so only the ringtone type is
                    // refused there; notification and alarm sounds still go ahead.
                    if (!hasTelephony() && soundType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // The service's RINGTONE_SET and ERROR broadcasts are the ones
                    // SetRingtoneReceiver is registered for in onStart.
                    final Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
                            item);
                    ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Before API 23 no special grant exists, so writing system settings counts as allowed; from
     * API 23 on the system is asked.
     */
    private boolean canWriteSystemSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * With no TelephonyManager the device is treated as having telephony; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            telephony = tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }
    
    /**
     * Second step of the set-as chain: records the request, then asks for external storage write
     * permission, first through a rationale dialog when the system says one should be shown. The
     * answer arrives in onRequestPermissionsResult. If permission is already held, setAsSound runs
     * at once with the given index.
     */
    private void requestStorageAndSetAs(int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogInterfaceOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every button other than OK, including any value not listed, clears the
                        // pending request; OK asks the system using the stored code, so the result
                        // switch in onRequestPermissionsResult sees the same code.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610141.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                        }
                    }
                };
                // Cancelling the dialog with back or an outside tap skips the button listener, so
                // the cancel listener clears the pending pair as well.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        dialogInterfaceOnClickListener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already available
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Returning from the write-settings screen: the result code is not used, canWrite is asked
     * again, and a grant with a request still pending continues to the storage step; a refusal
     * drops the request. Other request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * First step of the set-as chain when system settings cannot be written: after OK, the system
     * screen for this package opens with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * OK and Cancel share one listener that tells them apart by the button id, while dismissing
     * without a button goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }
    
    /**
     * Picks the accent color from textColor or, for -1, from the toolbar theme's text color, then
     * derives a secondary color from it. With -1 and no toolbar theme attribute, the accent keeps
     * its previous value. Transport buttons and time and title texts take the accent; the shuffle
     * and repeat indicators take the secondary color until updateShuffleIcon and updateRepeatIcon
     * recolor them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int menuOverlaySchemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (menuOverlaySchemeId != 0) {
                Context context =
                        ThemeUtils.getThemedContext(this, menuOverlaySchemeId);
                accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            accentColor = textColor;
        }
        // The secondary color falls back to the accent when the theme gives nothing to derive it
        // from.
        secondaryColor = accentColor;
        int menuOverlaySchemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (menuOverlaySchemeId != 0) {
            Context context =
                    ThemeUtils.getThemedContext(this, menuOverlaySchemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }
        
        ImageView imageView;
        
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    
    /**
     * Starting colors, used until applyThemeColors finds theme colors.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    
    
    /**
     * Asks the manager service to load the saved playlist JSON no older than maxAgeMillis; the
     * outcome comes back as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.action.LOAD", null,
                this, Audio610141_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610141_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Each entry's item id carries the row position and its group id picks the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An
     * invalid position leaves the menu empty; a null item gets a generic header and no info entry
     * but still gets the other entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check setAsSound makes
                // again later.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Managed dialogs: 3 is the progress shown while track info is fetched and 2 is the info
     * dialog itself. The system keeps a built dialog and calls onPrepareDialog on each show, so
     * removeDialog is what forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the pending item and
                // removes the dialog so the next showDialog(3) creates a fresh one; nothing
                // happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
                
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per build and kept in trackInfoView, so onPrepareDialog fills the
                // same views that are shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which makes
                                // onSaveInstanceState stop saving the scroll offset and
                                // onPrepareDialog stop refilling the fields.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * Runs on every show. For dialog 3 it starts the lookup that matches the pending item:
     * StreamInfoTask for live streams, AssetInfoTask for bundled assets and RemoteInfoTask
     * otherwise. Results return through callback objects holding this activity and the item, which
     * end in showTrackInfo or the resetTrackInfoFields and related helpers below. For dialog 2 it
     * copies the saved fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLive()) {
                        // A live stream is queried again only when isNewErrorHtml accepts its uri;
                        // otherwise its info is shown at once from StreamInfo.empty(), which shows
                        // only the title and description.
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new AudioItemTrackCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new AudioItemInfoCallback(this, item);
                        // Assets are opened relative to the playlist folder; for example folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemSetupRunnable(this, item));
                                }
                                
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed, with a toast, through
                    // a posted runnable. This runs after the current show finishes rather than from
                    // inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio610141.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
                
            case 2:
                // Filled only while showingTrackInfo is set and the view exists; each of the five
                // sections below shows its heading, divider line and text only for a non-empty
                // value and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // An empty or missing title shows the R.string.track_has_no_title text
                        // instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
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
                    
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling before layout would be clamped to the old
                            // content height.
                            final ScrollView scrollView =
                                    (ScrollView)
                                            trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }
    
    /**
     * True for a non-null string that differs from lastErrorHtml; a null uri always gives false.
     * For example, with lastErrorHtml still null, any non-null uri counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }
    
    /**
     * The share item is forced into the toolbar with its icon when sharing is enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored so start and stop of refresh progress can expand or collapse its action view.
     * Progress requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Checks the radio items that match the current modes: SEQUENTIAL checks shuffle off and any
     * other mode checks shuffle on, while repeat starts at off and switches to single or all by
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu parent = item.getSubMenu();
            if (parent != null) {
                int currentMode = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = parent.findItem(currentMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu parent = item.getSubMenu();
            if (parent != null) {
                int currentMode = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        currentMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = parent.findItem(currentMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }
    
    /**
     * Items that return false here, including both shuffle items, also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the restoreListPosition inside
                // refreshTrackList returns the list to where it was.
                saveListPosition();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Refresh", "Audio610141");
                handled = true;
                break;
            // Repeat changes need a playlist; without one the item is left unhandled and goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's current title unless it is the
                // R.string.no_track placeholder, adds the uri when the item shows it, else
                // describes the playlist's current track, and falls back to the app title when
                // everything is empty.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrent());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a start command carrying the service's stop action, addressed to the
            // service's own class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * The item id carries the row position; -1 marks a menu item that is not a per-row entry and
     * goes straight to super. Known groups return true; any other group is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) { // Context menu
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the chosen row, as a row tap does.
                case 14:
                case 15:
                    playTrackAt(position);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play", "Audio610141");
                    
                    break;
                // The share text is built only when the item exists; otherwise a toast explains
                // whether the item or the whole playlist was missing, and no share starts.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.get(position);
                            if (item2 != null) {
                                String shareText = describeNowPlaying(item2);
                                if (shareText.length() == 0) {
                                    String defaultTitle =
                                            AppUtils.getAppTitle(this, fallbackTitleId);
                                    shareText = getString(R.string.listening_to,
                                            defaultTitle);
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 1 to 3 start the set-as chain: when system settings cannot be written,
                // the settings screen comes first and onActivityResult continues to the storage
                // step; otherwise the storage step runs at once. Each ends in setAsSound with the
                // row's position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAs(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAs(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAs(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // The pending item must be set before showDialog(3), because onPrepareDialog reads
                // it to choose and start the lookup.
                case 6:
                    // Details
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                    
                // Downloads a remote, non-live track and then plays it. A play intent for
                // AudioService, carrying the position, player type 0, playlist id, manager prefix,
                // title and a pending reload of the playlist JSON, is wrapped in a PendingIntent
                // and handed to the cache service, or sent with a DOWNLOAD intent when no cache
                // service is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
                            // A fresh request code per PendingIntent keeps separate requests from
                            // being merged, since with flags 0 a matching existing PendingIntent
                            // would otherwise be reused.
                            final int requestCode = IdGenerator.nextId();
                            Playlist q = playlist;
                            final String title = item2.title;
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                    0);
                            if (q != null) {
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", q.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio610141_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio610141_PlaylistManager.createLoadIntent(this, "Audio610141_playlist.json");
                            int loadCode = IdGenerator.nextId();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            
                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(item2.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio",
                                        "Play", "Audio610141");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay; like group 11 it accepts only remote,
                // non-live items and falls back to a DOWNLOAD intent when no cache service is
                // bound.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Deletes the item's cached file, through the bound service or through a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Groups 16 and 17 act only when the service holds this playlist and the row is
                // usable; the service's index and active flag are reset first, then the pause or
                // stop action is sent.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isUsable(position)) {
                        audioService.trackIndex = 0;
                        audioService.setActive(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isUsable(position)) {
                        audioService.trackIndex = 0;
                        audioService.setActive(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets a track's progress to 0: on the playing playlist the player also seeks to
                // 0, and on another playlist only the cached progress changes. The list is then
                // redrawn so the row shows its new progress.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateListItems = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isUsable(position)) {
                            audioService.trackIndex = 0;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            updateListItems = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                        playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position), 0);
                            updateListItems = true;
                        }
                        if (updateListItems) {
                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    
    /**
     * These view references are found lazily on first use; onStop clears trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    /**
     * Marks the track current in the activity's playlist, reads it through the adapter, and when
     * both the item and the service exist hands the playlist to the service and sends its play
     * action with the track index. If the service is not bound yet, the same intent is used to
     * bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again, and
            // lets refreshPlaybackUi treat the title as not yet shown.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind twice while a connection is
     * pending; cleared in onStop with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * On connect the controls are refreshed, a paused track of this playlist starts blinking, and
     * the two playlists are reconciled: an empty service gets ours, and a matching one replaces
     * ours so both share one object. A pending auto-play request then runs, with autoPlayTrack
     * taking precedence over startPlaybackOnLoad, and the mode icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //Get the service  object from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // get() on the binder's reference can yield null; every use below checks audioService
            // first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setActive(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the one already in service
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setActive(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrackAt(0);
                    startPlaybackOnLoad = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        // Only the bound flag is cleared; the audioService reference itself stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    // Where AudioCacheService hooks into app
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        // The cache file is selected before the per-activity file is merged into it; in the other
        // order the merge would go into whichever file was selected before.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //Get the service  object from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio610141_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };
    
    /**
     * Local broadcasts stay inside this process; the receivers below are registered on this
     * manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AdLoader pendingCacheInfo;
    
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
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (! isPlaylistPlaying()) return;
            
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing name makes valueOf
                // throw NullPointerException and an unknown one IllegalArgumentException.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                        break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                    }
                        break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                        break;
                    // On stop the seek bar and time reset, the play button returns, and the title
                    // is blanked unless it is null or already the R.string.no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                    }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing indicator follows the
                // service.
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while a seek bar is cached, which is not the case
                // between onStop and the next refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; non-empty text is replaced by "" when the
                // service has stopped and the title already shows something other than the
                // placeholder. For example, stopped with statusText "Song" leaves the title blank
                // rather than showing the new text.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                npText = "";
                            }
                        }
                    }
                }
                setTrackTitle(npText);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; an error without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
     * the service connects asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * One private preferences file holds the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity",
                Context.MODE_PRIVATE);
    }
    
    /**
     * SEQUENTIAL is the stored default, so the result is null only when no preferences object is
     * available; a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * OFF is the default when nothing has been saved; as with shuffle, null comes back only
     * without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * With nothing saved the index is 0, which scrolls to the top.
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
     * Saves the first fully visible row, with NO_POSITION (-1) turned into 0, plus the playlist's
     * playback state and current track; commit writes synchronously, so the values are on disk
     * before onPause or a refresh moves on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * mode must be non-null because its name is stored.
     */
    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }
    
    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }
    
    private Playlist playlist;
    
    /**
     * True when the service holds a playlist matching ours, whether or not audio is sounding; the
     * controls and receivers use it to decide whether service events belong to this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    /**
     * statusText is updated even when no title view is found, so the text still survives through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and colors it with the accent; SEQUENTIAL and any other
     * mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK gets the repeat-one drawable, while ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only by accent versus secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor =
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    // The SRC_IN filter set on the next line replaces this one, so the accent
                    // color is what remains.
                    button.setColorFilter(primaryColor);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback state on a background thread, returning whether any entry changed. The
     * activity field must be assigned before execution, and the loops stop early once the task is
     * cancelled. onPostExecute redraws the rows only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio610141 activity;
        
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean autoRemove = NetworkState.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean thisPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty(),
                    // which keeps the playing-state updates below from marking any row here.
                    AudioItem currentItem = thisPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int n = 0; n < playlistSize && ! isCancelled(); ++ n) {
                        AudioItem item = activity.playlist.get(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisItem = item.matches(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // exists is false whenever NetworkState reports no connection,
                                    // so while offline every retained entry loses its retained
                                    // mark, as does one whose file is missing.
                                    boolean exists = online && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = online && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when NetworkState allows
                                // automatic downloads, and only for remote, non-live items.
                                if (autoRemove && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisPlaying || !thisItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other service states leave it
                            // alone.
                            if (thisPlaying && thisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the retained and downloaded checks run, since no
                    // playback state is available to compare.
                    int playlistSize = activity.playlist.size();
                    for (int n = 0; n < playlistSize && ! isCancelled(); ++ n) {
                        AudioItem item = activity.playlist.get(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean exists = online && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = online && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast matches it.
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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
     * Applies the mode to the activity's playlist, shuffling it when turned on, and to the
     * service's playlist, which is shuffled only when isSameAs does not report it as the
     * activity's playlist. The icon and preference follow; a null or empty message shows no toast,
     * as from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            ! servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        saveShuffleMode(mode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Applies the mode to the service and the activity's playlist, then redraws the icon and
     * persists it; the message works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        saveRepeatMode(mode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Attaches an adapter the first time, with this activity as all three listeners, or swaps the
     * playlist into the existing one, then restores the scroll position. Pending auto-play runs
     * only once the service is connected, so an early call leaves the request for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter trackListAdapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio610141);
                trackList.setAdapter(trackListAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so play starts when the service is stopped, or
                    // paused on a different playlist; paused on this playlist it does not. The
                    // autoPlayTrack request is dropped either way.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (startPlaybackOnLoad) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrackAt(0);
                        }
                    } else {
                        // With no auto-play request of either kind there is nothing more to clear.
                        return;
                    }
                }
                startPlaybackOnLoad = false;
            }
        }
    }
    
    private boolean startPlaybackOnLoad;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    // Hands the new playlist to the service, carrying over the service's current track
    // when the service holds a matching but different playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The session is reset before any comparison below; the playback state is copied
                // and the service takes the new playlist whenever it already held one.
                Playlist.resetSession();
                // When the service holds a playlist unlike ours, it must match the new one or the
                // service keeps its own. For a match, the service's index is kept if it still
                // points at the service's current item; otherwise that item is searched for in the
                // new playlist by item, then by uri, and -1 leaves the new playlist's index
                // unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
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
            audioService.trackIndex = 0;
        }
    }
    
    /**
     * Reacts to the manager's results: loaded and expanded playlists replace ours and get the
     * persisted modes, NOT_LOADED starts an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as ours when it has
                // no playlist or its playlist matches the one being replaced, and only then is it
                // handed the new playlist below.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager, which also
                    // makes it the manager's current playlist.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.startBlinking();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but without saving, since the expand
                // request asked the manager to save afterwards, and without refreshing the
                // controls.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistReceiver;
    
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True while progress has been requested but no refresh menu item exists to show it on;
     * onCreateOptionsMenu applies it.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    
    /**
     * Makes a playlist with the fixed id, the persisted modes and this class as owner, but without
     * the resource arrays, the manager's current playlist, then asks the manager to expand the
     * four arrays into it and save the result to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio610141_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio610141/playlist_61";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio610141_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610141_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610141_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610141_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610141_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610141_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    
    /**
     * The SAVE intent carries only the file name, so the playlist to save must be set as the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.action.SAVE", null,
                this, Audio610141_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610141_playlist.json");
        Audio610141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    boolean showingTrackInfo;
    
    /**
     * With a menu item the action view expands at once; without one the request is stored and
     * applied when the menu is created.
     */
    private void startRefreshProgress() {
        boolean startWhenActionReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        showRefreshProgress = startWhenActionReady;
    }

    /**
     * Clearing the flag also stops a later onCreateOptionsMenu from restarting the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Looks the seek bar up again on every call, then either shows the service's track of this
     * playlist (duration, position, title, play state and a seek listener) or resets every control
     * to the idle placeholder and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // yet or the text is missing or the placeholder, so an error or stopped-state
                    // text set by a broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int startPosition = audioService.getPosition();
                    // -1 from the service means no position yet; the bar and time then show the
                    // start.
                    if (startPosition != -1) {
                        seekBar.setProgress(startPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(startPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int endPosition = audioService.getDuration();
                    if (endPosition != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(endPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps rescheduling itself while
                        // the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still holds this
                        // playlist; progress set by code reaches here with fromUser false and is
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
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
                
                resetStatusBlink();
                
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Stops the blinker and leaves the time visible, so a stop mid-blink cannot leave it hidden;
     * without a cached time view nothing is stopped.
     */
    private void resetStatusBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stopBlinking();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private Toast toast = null;
    /**
     * Reuses one Toast, so quick repeated mode toggles replace the text on screen rather than
     * queuing several toasts.
     */
    private void showToast(String message) {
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
     * Binds the playback service with a START intent unless bound or already binding, registers
     * the three receivers once each on the local broadcast manager, and refreshes the controls,
     * which show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets both bind flags so onStart binds again, unregisters and nulls
     * the receivers so onStart registers them again, drops cached views, and collapses refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (! Audio610141_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }
    
    private PlayerType playerType = PlayerType.STREAM;
    
    @Override
    public void onClick(View v) {
        
        if (v != null) {
            int vId = v.getId();
            
            if (vId == R.id.play) {
                // Play hands the service the activity's playlist and plays from its current index,
                // or from 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.currentIndex();
                    }
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play", "Audio610141");
                    
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.prev) {
                // When the service holds this playlist, previous and next go to it; otherwise only
                // the playlist's own cursor moves and the rows are redrawn, with no playback
                // started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                // back to OFF, with a toast naming the new mode.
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
    
    /**
     * The stored preference wins; the playlist, the service and SEQUENTIAL are consulted in that
     * order only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Same order as getShuffleMode, ending at OFF.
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
     * Each tick alternates the current-time view between visible and invisible; started when
     * playback pauses, stopped by resetStatusBlink and by onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, which an adapter can report for a row no longer bound, are ignored.
        if (position < 0) return;
        
        playTrackAt(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio",
                "Play", "Audio610141");
        
    }
    
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    
    /**
     * Copies the service position to the seek bar and time each second and reschedules itself only
     * while the service reports playing; once onStop clears the seek bar, the chain ends. A
     * position of -1 sets the bar to -1 and the time to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int startPosition = audioService.getPosition();
                    if (startPosition != -1) {
                        seekBar.setProgress(startPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(startPosition));
                    } else {
                        seekBar.setProgress(startPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Saving the scroll position here means it is stored before the activity can be killed in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListPosition();
        
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    }
    
    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
        return;
    }
    
    @Override
    protected void onUserLeaveHint() {
        return;
    }
    
    /**
     * Cancels a running info lookup and forgets its item before teardown, drops the service
     * reference, and stops the blinker so it no longer touches the time view.
     */
    @Override
    public void onDestroy() {
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        
        audioService = null;
        
        blinker.stop();
        super.onDestroy();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again, SAVED reloads the file with a 24-hour age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status =
                    Audio610141_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400L*1000L);
            }
        }
    }
    
    /**
     * Uses the keys onCreate reads back; the info dialog's scroll offset is captured only while it
     * is showing, and an absent offset restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    /**
     * Ends the lookup at once so onSaveInstanceState no longer records it, then on the UI thread
     * replaces the progress dialog with the info dialog. showingTrackInfo is set before
     * showDialog(2), because onPrepareDialog fills the fields only while it is set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastString = "";
                    // The comparison is by reference, so only the exact instance from
                    // StreamInfo.empty() counts as having no stream info.
                    if (info != null && info != StreamInfo.empty()) {
                        String delim = System.getProperty("line.separator");
                        String infoTitle = item.title;
                        // A non-empty stream description follows the title after a blank line, for
                        // example "Radio", two line separators, then "Jazz".
                        if (info.getDescription().length() > 0) {
                            infoTitle += delim + delim + info.getDescription();
                        }
                        trackInfoTitle = infoTitle;
                        // Lists online or offline status, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String shoutcastInfo =
                                (info.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline));
                        shoutcastInfo += delim +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        shoutcastInfo += delim +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        shoutcastInfo += delim +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        shoutcastInfo += delim +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                        shoutcastString = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Request codes: 50 identifies the write-settings screen in onActivityResult, and 1 to 3 are
     * the permission request codes that come back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    
    /**
     * Sound types given to SetRingtoneService; the alarm type is 4 while its request code is 3,
     * which is why the switches map one to the other rather than passing codes through.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // The steps the track-info callback files (AudioItemInfoCallback...) take around filling the
    // fields.

    /**
     * Ends the lookup, so onSaveInstanceState no longer records one in progress, and empties the
     * info fields, which the callback files then fill.
     */
    void resetTrackInfoFields() {
        infoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void fillTrackInfoFields() {
        removeDialog(2);
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
