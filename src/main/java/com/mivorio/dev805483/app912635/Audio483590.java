/*
 * Runs a screen that lists one playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle and repeat. onCreate
 * either builds the playlist straight from string array resources or asks
 * Audio483590_PlaylistManager to load or expand it, and that service's local broadcasts later
 * replace the playlist field. onStart binds AudioService and registers three local receivers,
 * onServiceConnected reconciles this screen's playlist with the service's, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes live in shared preferences, and a context menu
 * offers sharing, a track info dialog and setting a track as a sound.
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

public class Audio483590 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares the same resolver; isParentReachable asks it
     * whether this screen may navigate up to its parent, passing the "material" key.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();


    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs; the broadcasts this screen listens to
     * travel only inside the process through it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * The trackInfo strings hold what the info dialog (id 2) displays: fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * row whose value is null or empty.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoTitle;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * under "StatusText", and comparing it with the no_track string decides whether
     * updatePlaybackUi overwrites the title and whether a Stopped broadcast blanks it.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
     * reapplied by onPrepareDialog through a posted scrollTo, and reset to 0 whenever freshly
     * fetched info is shown.
     */
    int trackInfoScrollY;

    /**
     * Flipped on each blinkTask tick; its value before the flip decides whether that tick shows or
     * hides the current-time label.
     */
    private boolean titleVisible = false;

    /**
     * Result of Playlist.hasResourceTracks over the track type and file arrays. When true the
     * playlist comes from Audio483590_PlaylistManager through load, expand and save intents
     * instead of being built in onCreate, and onStop and onRestart also talk to that service.
     */
    private boolean playlistExpandable;

    /**
     * Set when bindService is called so onStart does not issue a second bind while one is
     * outstanding; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;

    /**
     * The empty body means the superclass's onUserLeaveHint handling never runs for this screen.
     */
    @Override

    protected void onUserLeaveHint()

    {
    }


    /**
     * Reads the names from the activity_000_classes string array resource on each call; nothing is
     * cached in a field.
     */
    @Override

    public String[] getParentClassNamesArray()

    {

        return getResources().getStringArray(R.array.activity_000_classes);

    }


    /**
     * Created while the activity object is constructed, so it posts to that thread's looper;
     * showTrackInfo and the lookup error paths post through it so dialog calls run there, whatever
     * thread reaches them.
     */
    private final Handler handler = new Handler();


    /**
     * The list shown on screen. It stays null until it is built in onCreate or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast arrives, and onServiceConnected swaps it for the service's
     * own object when both describe the same playlist, so later index changes are shared.
     */
    private Playlist playlist;


    /**
     * Created in onCreate; restoreScrollPosition moves it and saveScrollPosition reads the first
     * fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up in onCreate and dereferenced without null checks by playTrack, the service
     * receiver and updatePlaybackUi, so the audio_main layout must contain a view with the
     * recycler id.
     */
    protected RecyclerView recyclerView;


    /**
     * The play and pause buttons are looked up lazily wherever they are needed;
     * updatePlayPauseVisibility keeps one of them visible and the other gone.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;


    /**
     * The seek bar and title view are cleared in onStop, so the next updatePlaybackUi or
     * setTrackTitle finds the views again. A null seekBar also ends the progressRunnable chain and
     * makes POSITION_CHANGED broadcasts skip the bar.
     */
    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * Cached by setCurrentTimeText on first use; blinkTask and stopBlink act on the label only
     * once this cache is set.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;


    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * in the bundle so a recreated screen builds the same menu.
     */
    private boolean needRefreshAction;

    /**
     * True while a refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu then expands the action view. It is saved as
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean progressRunning;

    /**
     * The refresh item of the current options menu, or null when the menu has not been created yet
     * or the item was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Item whose track info is being fetched. It is set before showDialog(3), saved as a
     * parcelable only while non-null, and a restored value tells onCreate that a lookup was in
     * progress.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared as soon as results are shown.
     */
    TrackInfoTask metadataTask;

    /**
     * Compared against a live item's uri by isHtmlChanged to decide whether the stream is queried
     * again; it round-trips through the saved state bundle. Being volatile, a write made on one
     * thread is seen by reads on any other.
     */
    volatile String streamInfoMessage;

    /**
     * When true, the next onServiceConnected or refreshList that finds both a playlist and a
     * service plays track 0; onCreate resets it to false and both paths clear it after acting.
     */
    private boolean refreshPending;

    /**
     * Passed unchanged to AppUtils.getAppName whenever the share text would otherwise be empty.
     */
    int fallbackIndex = -1;

    /**
     * Together with pendingRingtoneType, remembers a sound request across permission and settings
     * dialogs: the request code (1 ringtone, 2 notification, 3 alarm) and the playlist position of
     * the chosen track. -1 in either means no request is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;

    private int pendingRingtoneType = -1;


    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start. onServiceConnected
     * or refreshList plays it once and sets it back to -1, so it fires at most once per launch.
     */
    private int autoPlayTrack = -1;


    /**
     * Last toolbar swatch reported by the base class, used as the control bar background.
     */
    private int toolbarColor;


    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * A single Toast reused by showToast: each message sets new text on the same object instead of
     * creating another toast.
     */
    private Toast toast = null;


    /**
     * True while the info dialog (id 2) is meant to be open; its OK button and its cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Root view of the info dialog, inflated in onCreateDialog(2); onPrepareDialog and
     * onSaveInstanceState find the rows and the scroll view inside it.
     */
    private View trackInfoView;


    /**
     * accentColor tints play, pause, previous, next and the time and title texts; iconColor tints
     * the shuffle and repeat indicators in their inactive state. Both start from this ARGB value
     * until applyToolbarTheme replaces them.
     */
    private int accentColor = 0xdfffffff;

    private int iconColor = 0xdfffffff;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingConfig;


    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy. Uses check it for
     * null because the bind completes asynchronously after onStart returns.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and either onStop or onServiceDisconnected; playTrack binds
     * again whenever it is false.
     */
    private boolean serviceBound = false;


    /**
     * Set by cacheConnection. When it is null, download and delete requests fall back to
     * startService intents addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * Cancelled and cleared in onStop so no cache pass keeps running after the screen stops.
     */
    private CacheSyncTask cacheTask;


    /**
     * A non-null receiver field means it is registered with broadcastManager; onStart creates and
     * registers each one only when null, and onStop unregisters and nulls it, so registrations
     * never double up.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Feature switches: the ringtone, notification, alarm and share flags gate both the context
     * menu entries and their handlers, while showShareAction decides whether the options menu
     * keeps the share item.
     */
    private boolean allowRingtone = true;

    private boolean allowNotification = true;

    private boolean allowAlarm = true;

    private boolean allowShare = true;

    private boolean showShareAction = true;


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override

        public void onReceive(final Context context, final Intent intent)
        {
        }

    }


    /**
     * On API 23 and later asks Settings.System.canWrite; below that it returns true without any
     * check, so the write-settings prompt is never offered on those versions.
     */
    private boolean canWriteSettings()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            return Settings.System.canWrite(this);

        }

        else
        {

            return true;

        }

    }

    /**
     * A null TelephonyManager counts as telephony present. Otherwise PHONE_TYPE_NONE, as reported
     * by a device without a phone radio, returns false, which hides the ringtone entry and blocks
     * ringtone requests.
     */
    private boolean hasTelephony()
    {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Inflates the menu, then trims it: share is pinned to the action bar or removed, and the
     * refresh item is kept only while needRefreshAction is set. A spinner requested earlier
     * through progressRunning is started here because refreshMenuItem now exists. The final call
     * goes to the base class's three-argument overload.
     */
    @Override

    public boolean onCreateOptionsMenu(final Menu menu)
    {

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)

        {

            final MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {

                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }

        else

        {

            menu.removeItem(R.id.share);

        }


        if (needRefreshAction)

        {

            // Keeping this reference is what lets showRefreshAction and hideRefreshAction expand
            // and collapse the spinner later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)

            {

                showRefreshAction();

            }

        }

        else

        {

            // Clearing the field makes a later showRefreshAction only record progressRunning
            // instead of touching an item that is no longer in the menu.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }


        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Returns true for items handled here; for anything else, including items that leave
     * eventDispatched false such as the shuffle entries, the superclass result is returned. Repeat
     * items act only while a playlist is present.
     */
    @Override

    public boolean onOptionsItemSelected(final MenuItem item)
    {

        boolean eventDispatched = false;


        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;


        switch (item.getItemId())
        {

            // Always answers with the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                eventDispatched = true;

                break;


            // Saves the list position first, then asks the playlist manager to rebuild the
            // playlist; expandPlaylist also shows the refresh spinner until the result arrives.
            case R.id.refresh:

                saveScrollPosition();

                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Refresh", "Audio483590");

                eventDispatched = true;

                break;


            case R.id.repeat_mode_off:

                if (playlist != null)
                {

                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    eventDispatched = true;

                }

                break;


            case R.id.repeat_mode_single:

                if (playlist != null)
                {

                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    eventDispatched = true;

                }

                break;


            case R.id.repeat_mode_all:

                if (playlist != null)
                {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    eventDispatched = true;

                }

                break;


            // Share text comes from the service when it has a track: the title wrapped in
            // listening_to unless it is empty or equals the no_track text, then the uri appended
            // for a remote item. A remote item titled Rain gives listening_to(Rain), a space and
            // its uri. Without a service track the local current item is passed to describeItem.
            case R.id.share:

                String temp = "";

                if (audioService != null && audioService.hasTrack())
                {

                    temp = audioService.getTrackTitle();

                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                    {

                        temp = getString(R.string.listening_to, temp);

                    }

                    else

                    {

                        temp = "";

                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {

                        if (audioItem.isRemote())
                        {

                            if (temp.length() > 0)
                            {

                                temp += " ";

                            }

                            temp += audioItem.uri;

                        }

                    }

                }

                else

                {
                    if (playlist == null || playlist.currentIndex() == -1)
                    {

                        temp = "";

                    }

                    else
                    {

                        temp = describeItem(playlist.currentItem());

                    }

                }


                // Any path that produced nothing falls back to listening_to with the app name, so
                // the shared text is never empty.
                if (temp.length() == 0)

                {

                    temp = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));

                }


                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, temp);

                startActivity(sendIntent);


                eventDispatched = true;

                break;


            case R.id.shuffle_mode_off:

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);

                break;


            case R.id.shuffle_mode_on:

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);

                break;


            // Stop is sent as a startService intent carrying the service's own stop action and
            // class; without a service reference nothing is sent, but the item still counts as
            // handled.
            case R.id.stop:

                if (audioService != null)
                {

                    startService(new Intent(audioService.getStopAction(), null, Audio483590.this, audioService.getClass()));

                }

                eventDispatched = true;

                break;

        }


        return eventDispatched || super.onOptionsItemSelected(item);

    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     * getShuffleMode and getRepeatMode read the saved preferences first, so the checks follow what
     * setShuffleMode and setRepeatMode last stored.
     */
    @Override

    public boolean onPrepareOptionsMenu(final Menu menu)
    {

        // Shuffle

        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {

            final SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null)
            {

                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                {

                    menuItem.setChecked(true);

                }
            }

        }


        // Repeat

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)

        {

            final SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null)

            {

                // OFF is the starting choice, so any repeat mode other than ONE_TRACK or
                // ALL_TRACKS checks the off entry.
                int selectedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {

                    case ONE_TRACK:

                        selectedId = R.id.repeat_mode_single;

                        break;


                    case ALL_TRACKS:

                        selectedId = R.id.repeat_mode_all;

                        break;

                    default:

                        break;

                }


                final MenuItem menuItem = subMenu.findItem(selectedId);

                if (menuItem != null)

                {

                    menuItem.setChecked(true);

                }
            }

        }


        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Dispatches the control bar buttons by view id. Previous and next go to the service only when
     * it holds this screen's playlist; otherwise they just move the local cursor and repaint the
     * rows. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override

    public void onClick(final View view)
    {

        if (view != null)

        {

            final int id = view.getId();

            if (id == R.id.play)

            {

                // Play hands this screen's playlist to the service first, then asks to start at
                // the playlist's current index, or 0 without a playlist. Player type 0 is the same
                // value onStart binds with. Without a service reference the tap does nothing.
                if (audioService != null)

                {

                    audioService.setPlaylist(playlist);

                    audioService.pendingIndex = 0;


                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);

                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                    startService(intent);


                    getEventName();

                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio483590");

                }

            }

            else if (id == R.id.pause)

            {

                if (audioService != null)

                {

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

            }

            else if (id == R.id.stop)

            {

                if (audioService != null)

                {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

            }

            else if (id == R.id.prev)

            {

                // isCurrentPlaylistPlaying has already checked audioService for null, so the
                // service's action can be read here.
                if (isCurrentPlaylistPlaying())

                {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                }

                else if (playlist != null)

                {

                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)

                    {

                        adapter.notifyDataSetChanged();

                    }

                }

                else

                {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }

            else if (id == R.id.next)

            {

                if (isCurrentPlaylistPlaying())

                {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                }

                else if (playlist != null)

                {

                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)

                    {

                        adapter.notifyDataSetChanged();

                    }

                }

                else

                {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }

            else if (id == R.id.indicator_shuffle)

            {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)

                {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                }

                else

                {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            }

            else if (id == R.id.indicator_repeat)

            {

                switch (getRepeatMode())

                {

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
     * Views are wired before the saved state is read, so restoring statusText through
     * setTrackTitle runs after the control bar stub is inflated. The playlist is then built
     * directly, loaded through the playlist manager, or left for a manager broadcast when that
     * service is already busy.
     */
    @Override

    public void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio483590_activity_title);

        // The control bar comes from a stub; if inflation yields nothing the stub is set GONE so
        // it takes no space.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)

        {

            stub.setLayoutResource(R.layout.music_controls);

            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)

            {

                stub.setVisibility(View.GONE);

            }

        }


        // Buttons missing from the layout are skipped; only those found get this activity as click
        // listener.
        if (playButton == null)

        {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null)

        {

            playButton.setOnClickListener(this);

        }


        if (pauseButton == null)

        {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null)

        {

            pauseButton.setOnClickListener(this);

        }


        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)

        {

            prevButton.setOnClickListener(this);

        }


        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)

        {

            nextButton.setOnClickListener(this);

        }


        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)

        {

            shuffleButton.setOnClickListener(this);

        }


        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)

        {

            repeatButton.setOnClickListener(this);

        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes never resize the recycler itself, so it can avoid relaying
        // out itself when rows change.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);


        // showTrackInfo becomes true when the info dialog was open or a lookup was in flight at
        // the last save; it selects the maximum age passed to loadPlaylist below.
        boolean showTrackInfo = false;

        if (savedInstanceState != null)

        {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showTrackInfo = showingTrackInfo;


            streamInfoMessage = savedInstanceState.getString("LastBad7Html");


            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)

            {

                showTrackInfo = true;

            }


            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)

            {

                setTrackTitle(statusText);

            }


            // The refresh-related flags come back so onCreateOptionsMenu rebuilds the same menu
            // and, if requested, the spinner.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");


        }


        Intent buildIntent = getIntent();

        // Extras are read only on a fresh start; a recreated activity gets the same launch intent,
        // and reading AutoPlayTrack again would start the track a second time.
        if (buildIntent != null && savedInstanceState == null)

        {

            autoPlayTrack = buildIntent.getIntExtra("AutoPlayTrack", -1);

            buildIntent.getBooleanExtra("fromNotification", false);

        }


        refreshPending = false;

        // While the playlist manager is idle, this screen decides how to get its playlist. When it
        // is already loading or expanding, the result arrives later as a broadcast and playlist
        // stays null until then.
        if (!Audio483590_PlaylistManager.isLoadingOrExpanding(this))
        {

            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio483590_track_types, R.array.Audio483590_track_files);


            if (playlistExpandable)

            {

                needRefreshAction = true;

                // A normal start passes 1000*60*60*24 = 86,400,000 ms, one day, as the maximum
                // age; when the info dialog must come back, 0 is passed instead.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 1000 * 60 * 60 * 24);

            }

            else
            {

                // Tracks that need no manager are built straight from the four string arrays. The
                // id, modes and class name match those expandPlaylist uses, and refreshList then
                // binds the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio483590/playlist_71";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio483590_track_files, R.array.Audio483590_track_titles, R.array.Audio483590_track_descriptions, R.array.Audio483590_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();

            }

        }

        else
        {

            // Only a fresh start recomputes the expandable flags here; after recreation the values
            // restored from the bundle above are kept.
            if (savedInstanceState == null)
            {

                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio483590_track_types, R.array.Audio483590_track_files);


                needRefreshAction = playlistExpandable;

            }


            // An expansion already running shows the spinner, deferred through progressRunning if
            // the menu has not been created yet.
            if (Audio483590_PlaylistManager.isExpanding(this))

            {

                showRefreshAction();

            }

        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)

        {

            lastRotation = display.getRotation();

        }


        // -1 means no contrast color is known yet, so applyToolbarTheme derives the accent from
        // the toolbar theme.
        applyToolbarTheme(-1);

    }

    /**
     * Rotation of the default display at onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog drops it, while
     * onPrepareDialog runs before every show. Id 2 is the track info dialog and id 3 the progress
     * dialog shown while the info is fetched.
     */
    @Override

    protected Dialog onCreateDialog(final int id)
    {

        Dialog dialog = null;

        switch (id)

        {

            case 2:

                // The inflated view is kept in trackInfoView so onPrepareDialog can refill the
                // same dialog for each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override

                    public void onClick(final DialogInterface di, final int which)
                    {

                        showingTrackInfo = false;

                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()

                {

                    @Override

                    public void onCancel(final DialogInterface di)
                    {

                        showingTrackInfo = false;

                    }

                }).create();

                break;


            case 3:

                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, a cancel leaves all
                // state alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()

                {

                    @Override

                    public void onCancel(final DialogInterface di)
                    {

                        if (metadataTask != null)
                        {

                            metadataTask.cancel(true);

                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(3);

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
     * For id 2 it copies the trackInfo fields into the info rows; for id 3 it starts the lookup
     * whose result later opens id 2. Rows with no text are hidden together with their heading and
     * divider.
     */
    @Override

    protected void onPrepareDialog(final int id, final Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);


        if (id == 2)
        {

            if (showingTrackInfo && trackInfoView != null)

            {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {

                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                }


                View heading = trackInfoView.findViewById(R.id.artist_heading);

                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream info, description) follows
                // the same rule: heading, divider and text become visible only with non-empty
                // text, otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.VISIBLE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.VISIBLE);

                    }


                    if (textView != null)

                    {

                        textView.setText(trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);

                    }

                }

                else

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.GONE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.GONE);

                    }


                    if (textView != null)

                    {

                        textView.setVisibility(View.GONE);

                    }

                }


                heading = trackInfoView.findViewById(R.id.album_heading);

                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.VISIBLE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.VISIBLE);

                    }


                    if (textView != null)

                    {

                        textView.setText(trackInfoAlbum);

                        textView.setVisibility(View.VISIBLE);

                    }

                }

                else

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.GONE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.GONE);

                    }


                    if (textView != null)

                    {

                        textView.setVisibility(View.GONE);

                    }

                }


                heading = trackInfoView.findViewById(R.id.year_heading);

                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.VISIBLE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.VISIBLE);

                    }


                    if (textView != null)

                    {

                        textView.setText(trackInfoYear);

                        textView.setVisibility(View.VISIBLE);

                    }

                }

                else

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.GONE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.GONE);

                    }


                    if (textView != null)

                    {

                        textView.setVisibility(View.GONE);

                    }

                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);

                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.VISIBLE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.VISIBLE);

                    }


                    if (textView != null)

                    {

                        textView.setText(trackInfoShoutcast);

                        textView.setVisibility(View.VISIBLE);

                    }

                }

                else

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.GONE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.GONE);

                    }


                    if (textView != null)

                    {

                        textView.setVisibility(View.GONE);

                    }

                }


                heading = trackInfoView.findViewById(R.id.description_heading);

                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.VISIBLE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.VISIBLE);

                    }


                    if (textView != null)

                    {

                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);


                        // The description section also carries the dialog's scroll view, so the
                        // saved offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)

                        {

                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text.
                            scrollView.post(new Runnable()

                            {

                                @Override

                                public void run()

                                {

                                    scrollView.scrollTo(0, trackInfoScrollY);

                                }

                            });

                        }

                    }


                }

                else

                {

                    if (heading != null)

                    {

                        heading.setVisibility(View.GONE);

                    }


                    if (line != null)

                    {

                        line.setVisibility(View.GONE);

                    }


                    if (textView != null)

                    {

                        textView.setVisibility(View.GONE);

                    }


                }

            }

        }

        else if (id == 3)

        {

            // Reads the item stored by onContextItemSelected or restored from the saved state;
            // with none, an error runnable is posted instead of starting a task.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null)

            {

                // Live items go through a stream info task; every other item goes through an asset
                // or remote info task with a track-info listener.
                if (audioItem.kind.isLive())

                {

                    // A live stream is queried again only when its uri differs from streamInfoMessage.
                    // Otherwise the dialog opens with empty stream info. A null uri counts as
                    // unchanged.
                    if (isHtmlChanged(audioItem.uri))

                    {

                        // metadataTask keeps the task so a cancel from the progress dialog or
                        // onDestroy can stop it.
                        pendingItem = audioItem;

                        final StreamInfoTask task = new StreamInfoTask(new Audio483590$TrackInfoDownloadListener(this, audioItem));

                        metadataTask = task;

                        task.execute(new String[]{audioItem.uri});

                    }

                    else
                    {

                        // Skipping the query still opens the info dialog, and the empty info makes
                        // fillTrackInfo leave the stream section blank.
                        showTrackInfo(audioItem, TrackInfo2.empty());

                    }

                }

                else

                {

                    pendingItem = audioItem;

                    final TrackInfoListener listener = new Audio483590$TrackInfoLoadedListener(this, audioItem);

                    // Asset items are read from the app's packaged assets through a file
                    // descriptor; everything else is fetched by its uri.
                    if (audioItem.isAsset())

                    {

                        final AssetInfoTask task = new AssetInfoTask(listener);

                        metadataTask = task;

                        try

                        {

                            String assetFileName = audioItem.uri;

                            // A non-empty playlist folder prefixes the asset name: folder sounds
                            // and uri rain.mp3 give sounds/rain.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))

                            {

                                assetFileName = playlist.folder + '/' + assetFileName;

                            }


                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});

                        }

                        catch (final IOException ioe)

                        {

                            // openFd throws for a missing asset or one stored compressed; the
                            // lookup state is cleared and a fallback runnable for this item is
                            // posted on the handler.
                            ioe.printStackTrace();

                            metadataTask = null;

                            pendingItem = null;

                            if (handler != null)
                            {

                                handler.post(new Audio483590$TrackInfoFallbackRunnable(this, audioItem));

                            }

                        }

                    }

                    else

                    {

                        final RemoteInfoTask task = new RemoteInfoTask(listener);

                        metadataTask = task;

                        task.execute(new String[]{audioItem.uri});

                    }

                }

            }

            else

            {

                if (handler != null)

                {

                    handler.post(new Audio483590$TrackInfoErrorRunnable(this));

                }

            }

        }

    }

    /**
     * With real info (non-null and not the TrackInfo2.empty() instance, compared by reference) the
     * title gains the stream description and the stream section gets five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Otherwise only the item
     * title is used and the stream section is empty. Artist, album and year are always cleared, so
     * those rows stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {

        String shoutcast;

        if (trackInfo != null && trackInfo != TrackInfo2.empty())

        {

            String separator = System.getProperty("line.separator");

            // Title Rain with description Live set gives Rain, two line separators, then Live set;
            // an empty description leaves just Rain.
            trackInfoTitle = trackInfo.getDescription().length() > 0 ? item.title + separator + separator + trackInfo.getDescription() : item.title;

            // An onlineStatus of 0 selects the offline text; any other value reads as online.
            shoutcast = getString(trackInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);

        }

        else

        {

            trackInfoTitle = item.title;

            shoutcast = "";

        }


        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        // The description row always shows the item's own description, whatever the stream info
        // holds.
        trackInfoDescription = item.description;

    }

    /**
     * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
     * fields and shows the info dialog scrolled to the top. onPrepareDialog(2) reads those fields,
     * so they are set before showDialog(2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {

        metadataTask = null;

        pendingItem = null;

        if (handler != null)

        {

            handler.post(new Runnable()

            {

                @Override

                public void run()

                {

                    removeDialog(3);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isHtmlChanged(item.uri);

                }

            });

        }

    }

    /**
     * A uri compared with a still-null streamInfoMessage counts as changed, while a null uri never
     * does.
     */
    private boolean isHtmlChanged(final String uri)
    {

        // True only for a non-null uri that differs from streamInfoMessage.
        return uri != null && !uri.equals(streamInfoMessage);

    }

    // The steps the track-info helpers (Audio483590$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(final Audio483590 screen, final AudioItem item, final StreamInfo trackInfo)
    {

        // The cast needs the StreamInfo passed in to be a TrackInfo2 at run time; any other
        // subtype throws ClassCastException here.
        screen.showTrackInfo(item, (TrackInfo2) trackInfo);

    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483590 screen)
    {

        screen.metadataTask = null;

        screen.pendingItem = null;

    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483590 screen)
    {

        // After removal the next showDialog(2) goes through onCreateDialog again and inflates a
        // new trackInfoView.
        screen.removeDialog(2);

    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483590 screen)
    {

        screen.trackInfoScrollY = 0;

    }

    /**
     * Saved preferences win: loadSavedRepeatMode answers OFF when the key is absent, so the
     * playlist, then the service, then OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)

        {

            if (playlist != null)

            {

                repeatMode = playlist.repeatMode;

            }

            else if (audioService != null)

            {

                repeatMode = audioService.getRepeatMode();

            }

            else

            {

                repeatMode = Playlist.RepeatMode.OFF;

            }

        }


        return repeatMode;

    }

    /**
     * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, then the playlist,
     * the service and finally SEQUENTIAL when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {

        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)

        {

            if (playlist != null)

            {

                shuffleMode = playlist.shuffleMode;

            }

            else if (audioService != null)

            {

                shuffleMode = audioService.getShuffleMode();

            }

            else

            {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            }

        }


        return shuffleMode;

    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {

        final SharedPreferences preferences = getAppPreferences();

        // Stored names must match a RepeatMode constant; valueOf throws IllegalArgumentException
        // for anything else. setRepeatMode is the writer of this key.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {

        final SharedPreferences preferences = getAppPreferences();

        // Same rule under the "PLAYLIST_MODE" key, written by setShuffleMode.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    }

    /**
     * Uses the activity's own preferences from getPreferences, not the named file of
     * getAppPreferences; the list scrolls to position 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)

        {

            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)

            {

                layoutManager.scrollToPosition(index);

            }

        }

    }

    private SharedPreferences getAppPreferences()

    {

        // Repeat and shuffle modes live in this named file, so any code opening the same name
        // reads and writes the same modes.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);

    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible
     * (NO_POSITION), plus the playlist's playback state name and current index. commit writes
     * synchronously, so the values are stored before this method returns.
     */
    private void saveScrollPosition()

    {

        if (layoutManager != null)

        {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)

            {

                index = 0;

            }


            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)

            {

                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)

                {

                    editor.putInt("listIndex", index);


                    final Playlist playlist = this.playlist;

                    if (playlist != null)

                    {

                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.currentIndex());

                    }


                    editor.commit();

                }

            }

        }

    }

    @Override

    protected boolean isParentReachable()

    {

        // Asks the shared resolver, passing this activity and the "material" key.
        return parentResolver.isAllowed(this, "material");
    }

    @Override
    public void onBackPressed()

    {

        super.onBackPressed();

    }

    /**
     * A swatch of -1 leaves the control bar background as it is, but the contrast color still goes
     * through applyToolbarTheme, which treats -1 as a request for the theme's color.
     */
    @Override

    protected void onToolbarSwatchReady(final int swatch, final int contrastColor)
    {

        if (swatch != -1)

        {

            toolbarColor = swatch;


            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)

            {

                layout.setBackgroundColor(toolbarColor);

            }

        }

        applyToolbarTheme(contrastColor);

    }

    /**
     * Resolves accentColor and iconColor, then tints every control bar view that exists. A color
     * of -1 takes the accent from the toolbar theme and keeps the previous accent when the theme
     * attribute does not resolve. iconColor starts equal to the accent and is replaced by a blend
     * when the theme resolves.
     */
    private void applyToolbarTheme(int color)
    {

        if (color == -1)
        {

            final int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {

                color = ThemeUtils.extractColor(ThemeUtils.resolveThemeValue(this, themeRes));

                accentColor = color;

            }

        }

        else
        {

            accentColor = color;

        }


        iconColor = accentColor;

        final int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {

            // Shuffle and repeat indicators use the accent color blended into the toolbar theme
            iconColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeValue(this, themeRes), accentColor);

        }


        // Play, pause, previous, next and the title and time texts use the accent; the shuffle and
        // repeat indicators use iconColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)

        {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }


        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)

        {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }


        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)

        {

            textView.setTextColor(accentColor);

        }


        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)

        {

            textView.setTextColor(accentColor);

        }


        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)

        {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }


        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)

        {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }


        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)

        {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }


        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)

        {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }


        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)

        {

            textView.setTextColor(accentColor);

        }

    }

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()

    {

        @Override

        public void run()

        {
            // Each tick applies the current flag and then flips it, so the label alternates
            // between visible and invisible on successive ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }

        }

    });

    /**
     * Pause is shown only when playback is on and the service holds this screen's playlist;
     * otherwise play is shown, so playback of another playlist never shows pause here.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying)

    {

        final boolean visible = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)

        {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null)

        {

            if (visible)

            {

                playButton.setVisibility(View.GONE);

            }

            else

            {

                playButton.setVisibility(View.VISIBLE);

            }

        }


        if (pauseButton == null)

        {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null)

        {

            if (visible)

            {

                pauseButton.setVisibility(View.VISIBLE);

            }

            else

            {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; previous, next, seeking and the service broadcast receiver are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()

    {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name; the result comes from checking the file on
     * disk at the path the cache service gives.
     */
    private boolean isCachedFileExists(final String fileName)

    {

        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();

    }

    /**
     * BlinkTimer drives the toggling Runnable; start is called when playback pauses on this
     * screen's playlist.
     */
    private void startBlink()

    {

        if (blinkTask != null)

        {

            blinkTask.start();

        }

    }

    /**
     * Stops the toggle and forces the time label visible, so it is never left hidden mid-blink;
     * nothing happens until the label has been cached.
     */
    private void stopBlink()

    {

        if (blinkTask != null && currentTimeView != null)

        {

            blinkTask.stop();

            currentTimeView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Resets the bar and the time text to zero, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()

    {

        if (seekBar == null)

        {

            seekBar = (SeekBar) findViewById(R.id.seekbar);

        }

        if (seekBar != null)

        {

            seekBar.setProgress(0);

        }

        setCurrentTimeText("0:00");

    }

    /**
     * Repaints both indicators from the resolved modes, preferences first.
     */
    private void updateModeIcons()

    {

        updateShuffleIcon(getShuffleMode());

        updateRepeatIcon(getRepeatMode());

    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service's list fails
     * equalsPlaylist with this screen's list and also fails isSamePlaylist with the loaded one,
     * the method returns and the service keeps its own list. Otherwise the service's track is
     * located in the new list and made current there, and the playback state is copied across
     * before the hand-over.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist)

    {

        if (audioService != null && loadedPlaylist != null)

        {

            Playlist currentPlaylist = audioService.getCurrentPlaylist();

            if (currentPlaylist != null)

            {

                Playlist.prepare();

                if (!currentPlaylist.equalsPlaylist(playlist))

                {

                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))

                    {

                        return;

                    }


                    // The service list's own current index is trusted only while its item is the
                    // service's current item; otherwise that item is searched in the loaded list,
                    // first by item, then by uri. An item at 3 before expansion that sits at 5
                    // afterwards is found at 5.
                    int currentTrack = currentPlaylist.currentIndex();

                    if (currentTrack == -1 || !AudioItem.areSameTrack(currentPlaylist.itemAt(currentTrack), audioService.getCurrentItem()))

                    {

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)

                        {

                            currentTrack = loadedPlaylist.indexOf(audioItem);

                            if (currentTrack == -1)

                            {

                                // Try by uri instead

                                currentTrack = loadedPlaylist.indexOfUri(audioItem.uri);

                            }

                        }

                        else
                        {

                            currentTrack = -1;

                        }

                    }


                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrack))

                    {

                        loadedPlaylist.setCurrentIndex(currentTrack);

                    }

                }


                // The playback state is copied even when the lists compared equal, so the loaded
                // list always reflects the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();

            }


            audioService.setPlaylist(loadedPlaylist);
            audioService.pendingIndex = 0;

        }

    }

    /**
     * Binds the audio service, creating it if needed, unless a bind is done or under way;
     * registers the three local receivers; and refreshes the control bar from whatever service
     * reference is known. onServiceConnected refreshes it again once the bind completes.
     */
    @Override

    public void onStart()

    {

        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !serviceBinding)

        {

            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);

            // Player type 0 is the same value the play intents carry.
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }


        if (audioServiceReceiver == null)

        {

            // Each filter also lists CATEGORY_DEFAULT; intents without categories still match, and
            // an intent with categories matches only when all of them are in the filter.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)

            {

                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

            }

        }


        if (ringtoneReceiver == null)

        {

            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)

            {

                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);

            }

        }


        if (playlistReceiver == null)

        {

            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)

            {

                broadcastManager.registerReceiver(playlistReceiver, intentFilter);

            }

        }


        updatePlaybackUi();

    }

    /**
     * Reverses onStart. The playlist is written to its file unless the manager is already saving
     * or expanding, and expandPlaylist already requested a save after expanding. The seek bar and
     * title view are dropped so the next start looks them up again, and the spinner is collapsed.
     */
    @Override

    public void onStop()
    {

        super.onStop();


        if (playlistExpandable && !Audio483590_PlaylistManager.isSavingOrExpanding(this))

        {

            savePlaylistFile();

        }


        if (cacheTask != null)

        {

            cacheTask.cancel(true);

            cacheTask = null;

        }


        // Unbinding happens only after a completed bind; a bind still in progress keeps
        // serviceBinding true.
        if (serviceBound)

        {

            unbindService(playerConnection);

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


        trackTitleView = null;

        seekBar = null;


        hideRefreshAction();

    }

    /**
     * Re-finds the seek bar each time, then shows either an idle bar or the service's state. The
     * idle branch applies when no service is known or the service holds another playlist, and it
     * disables the bar so drags cannot reach the service. With a track, the title comes from the
     * service only when the view is not cached, no status text exists, or it is the no_track text.
     */
    private void updatePlaybackUi()
    {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)

        {

            if (audioService == null || !isCurrentPlaylistPlaying())

            {

                seekBar.setEnabled(false);

                seekBar.setProgress(0);


                updatePlayPauseVisibility(false);


                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");


                setTrackTitle(getString(R.string.no_track));


                stopBlink();


                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)

                {

                    adapter.notifyDataSetChanged();

                }

            }

            else
            {

                seekBar.setEnabled(true);

                if (audioService.hasTrack())

                {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))

                    {

                        setTrackTitle(audioService.getTrackTitle());

                    }

                    int value = audioService.getPosition();

                    String s;


                    // A position or duration of -1 shows 0:00, and a position of -1 leaves the bar
                    // empty.
                    if (value != -1)

                    {

                        seekBar.setProgress(value);

                        s = TimeFormatter.format(value);

                    }

                    else

                    {

                        seekBar.setProgress(0);

                        s = "0:00";

                    }


                    setCurrentTimeText(s);

                    value = audioService.getDuration();

                    s = "0:00";

                    if (value != -1)

                    {

                        s = TimeFormatter.format(value);

                    }

                    setTotalTimeText(s);


                    // While playing, progressRunnable starts its one-second refresh chain.
                    if (audioService.isPlaying())

                    {

                        seekBar.postDelayed(progressRunnable, 1000);

                    }

                }

                else

                {
                    seekBar.setProgress(0);

                }


                // User drags seek only when the service holds this playlist, but the time label
                // always follows the thumb; setProgress calls made by code arrive with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override

                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {

                        if (fromUser && audioService != null)

                        {

                            if (isCurrentPlaylistPlaying())

                            {

                                audioService.seekTo(progress);

                            }

                            setCurrentTimeText(TimeFormatter.format(progress));

                        }

                    }


                    @Override

                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }


                    @Override

                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }

                });


                updatePlayPauseVisibility(audioService.isPlaying());

            }

        }

    }

    /**
     * All saved fields are read back in onCreate from the same bundle; this override adds nothing
     * to the superclass.
     */
    @Override

    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Writes everything onCreate reads back. pendingItem is stored only while a lookup runs, so
     * its presence alone signals one to onCreate. The scroll offset is captured only while the
     * info dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override

    public void onSaveInstanceState(final Bundle outState)
    {

        super.onSaveInstanceState(outState);


        if (pendingItem != null)

        {

            outState.putParcelable("GettingTrackInfo", pendingItem);

        }


        outState.putString("LastBad7Html", streamInfoMessage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)

        {

            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)

            {

                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }

        }


        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Marks the retain path; the superclass result is returned unchanged.
     */
    @Override

    public Object onRetainCustomNonConfigurationInstance()

    {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Saves the list position and playback cursor on every pause.
     */
    @Override

    public void onPause()

    {

        super.onPause();


        saveScrollPosition();

        retainingConfig = false;

    }


    /**
     * For manager-built playlists, re-syncs after the screen was stopped: EXPANDED status expands
     * again and SAVED reloads the file with the one-day maximum age (86,400,000 ms, the value
     * onCreate computes). Other statuses leave the playlist as it is.
     */
    @Override

    protected void onRestart()

    {

        super.onRestart();


        if (playlistExpandable)

        {

            AdManager.resume();


            final PlaylistStatus status = Audio483590_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)

            {

                expandPlaylist();

            }

            else if (status == PlaylistStatus.SAVED)

            {

                loadPlaylist(86400000);

            }

        }

    }

    @Override

    public void onResume()

    {

        super.onResume();

    }

    /**
     * Loads the ad into the content ad layout after the base class's delayed-load handling.
     */
    @Override

    public void onDelayedAdLoad()

    {

        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancels a running lookup and drops references before the superclass teardown; the blink
     * timer is stopped so its Runnable no longer touches the views.
     */
    @Override

    public void onDestroy()
    {

        if (metadataTask != null)

        {

            metadataTask.cancel(true);

            metadataTask = null;

        }


        pendingItem = null;

        audioService = null;


        blinkTask.stop();
        super.onDestroy();

    }

    /**
     * Supplies audio_main as this screen's layout through the base class's no-argument hook.
     */
    @Override

    protected void setContentView()

    {

        setContentView(R.layout.audio_main);

    }

    @Override

    protected boolean isToolbarEnabled()

    {

        return true;

    }

    @Override

    protected boolean getHandleCustomWindowColor()

    {

        return false;

    }

    @Override

    protected boolean isDetailActivity()

    {

        return false;

    }

    /**
     * Applies the mode to this screen's playlist and to the service's current playlist, repaints
     * the indicator, stores the mode name under "PLAYLIST_MODE" and shows the message when one is
     * given. Switching to SEQUENTIAL only sets the field; no reorder call is made.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {

        if (playlist != null)

        {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)

            {

                playlist.shuffle();

            }

        }


        // This local shadows the field; this.playlist below still names the screen's own list.
        Playlist playlist = null;

        if (audioService != null)

        {

            playlist = audioService.getCurrentPlaylist();

        }


        if (playlist != null)

        {

            playlist.shuffleMode = mode;

            // The service's list is shuffled again only when the screen has no playlist or
            // matches() reports that the two lists do not match.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.matches(this.playlist) : true))

            {

                playlist.shuffle();

            }

        }


        updateShuffleIcon(mode);


        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)

        {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)

            {

                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();

            }

        }


        if (message != null && message.length() > 0)

        {

            showToast(message);

        }

    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in iconColor; SHUFFLE keeps the current drawable
     * and tints it with accentColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)

    {

        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)

        {

            int color;

            switch (mode)

            {

                case SEQUENTIAL:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = iconColor;

                    break;


                case SHUFFLE:

                    color = accentColor;

                    break;


                default:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    return;

            }


            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * Repeat goes to the service through its own setRepeatMode and to the local playlist field,
     * then the name is stored under "REPEAT_MODE" and the optional message is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {

        if (audioService != null)

        {

            audioService.setRepeatMode(mode);

        }


        if (playlist != null)

        {

            playlist.repeatMode = mode;

        }


        updateRepeatIcon(mode);


        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)

        {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)

            {

                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();

            }

        }


        if (message != null && message.length() > 0)

        {

            showToast(message);

        }

    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {

        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)

        {

            int color;

            switch (mode)

            {

                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    color = iconColor;

                    break;


                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = accentColor;

                    break;


                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    color = accentColor;

                    break;


                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    return;

            }


            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * Null or empty messages show nothing; the toast object is created on first use.
     */
    private void showToast(final String message)
    {

        if (message != null && message.length() > 0)

        {

            if (toast == null)

            {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null)

            {

                toast.setText(message);

                toast.show();

            }

        }

    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(final String value)
    {

        statusText = value;

        if (trackTitleView == null)

        {

            trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (trackTitleView != null)

        {

            trackTitleView.setText(value);

        }

    }

    /**
     * Caches the label on first lookup; the blink timer and stopBlink rely on this cache.
     */
    private void setCurrentTimeText(final String text)
    {

        if (currentTimeView == null)

        {

            currentTimeView = (TextView) findViewById(R.id.time_current);

        }

        if (currentTimeView != null)

        {

            currentTimeView.setText(text);

        }

    }

    private void setTotalTimeText(final String text)
    {

        if (totalTimeView == null)

        {

            totalTimeView = (TextView) findViewById(R.id.time_total);

        }

        if (totalTimeView != null)

        {

            totalTimeView.setText(text);

        }

    }
    /**
     * Updates the bar and time label, then re-posts itself after 1000 ms while the service reports
     * playing. The chain ends when playback stops, the service reference is gone, or onStop has
     * cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable()

    {

        @Override

        public void run()

        {

            if (audioService != null)

            {

                if (seekBar != null)

                {

                    final int value = audioService.getPosition();

                    if (value != -1)

                    {

                        seekBar.setProgress(value);

                        setCurrentTimeText(TimeFormatter.format(value));

                    }

                    else

                    {

                        seekBar.setProgress(value);

                        setCurrentTimeText("0:00");

                    }


                    if (audioService.isPlaying())

                    {

                        seekBar.postDelayed(progressRunnable, 1000);

                    }

                }

            }

        }

    };

    /**
     * Reconciles the bound service with this screen. A non-empty service playlist that
     * isSamePlaylist with this one is adopted, object and all, and the adapter points at it; a
     * missing or empty one is replaced by this screen's playlist; a different non-empty one is
     * left in place. Afterwards a pending AutoPlayTrack or refresh starts a track, and the mode
     * icons are repainted.
     */
    private ServiceConnection playerConnection = new ServiceConnection()

    {

        @Override

        public void onServiceConnected(final ComponentName className, final IBinder service)
        {

            // The cast assumes the binder is a ServiceBinder; audioService is checked for null
            // before the reconciliation below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;


            updatePlaybackUi();

            // A service already paused on this playlist starts the blinking time label right away.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)

            {

                startBlink();

            }


            Playlist loadedPlaylist;


            if (playlist != null && audioService != null)

            {

                loadedPlaylist = audioService.getCurrentPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0)

                {

                    if (playlist.isSamePlaylist(loadedPlaylist))

                    {

                        playlist = loadedPlaylist;

                        audioService.pendingIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)

                        {

                            adapter.setPlaylist(loadedPlaylist);

                        }

                    }

                }

                else
                {

                    audioService.setPlaylist(playlist);

                    audioService.pendingIndex = 0;
                    audioService.setAutoPlay(false);

                }


                // A pending AutoPlayTrack takes precedence over a pending refresh; either is
                // consumed here, so refreshList does not repeat it.
                if (autoPlayTrack >= 0)

                {

                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    refreshPending = false;

                }

                else if (refreshPending)

                {

                    playTrack(0);

                    refreshPending = false;

                }

            }


            updateModeIcons();

        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override

        public void onServiceDisconnected(final ComponentName componentName)
        {

            serviceBound = false;

        }

    };

    /**
     * On connect the cache service is told selectFile with the shared file name and loadAndMerge
     * with this screen's file name; on disconnect cacheService is kept and only the bound flag and
     * loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()

    {

        @Override

        public void onServiceConnected(final ComponentName className, final IBinder service)
        {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;


            cacheService.selectFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio483590_cache.dat");

        }


        @Override

        public void onServiceDisconnected(final ComponentName componentName)
        {

            cacheBound = false;

            cacheLoader = null;

        }

    };

    /**
     * Asks the playlist manager to rebuild the playlist from the four string arrays and save it to
     * Audio483590_playlist.json afterwards. A template built without withResources, carrying id,
     * source, modes and class name, goes through the static setLoadedPlaylist before startService,
     * so it is in place when the intent is handled. The result arrives as PLAYLIST_EXPANDED, which
     * hides the spinner shown here.
     */
    private void expandPlaylist()

    {

        Intent playlistService = new Intent("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483590_PlaylistManager.class);


        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio483590/playlist_71";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();

        builder.repeatMode = getRepeatMode();

        builder.className = getClass().getName();


        Audio483590_PlaylistManager.setLoadedPlaylist(builder.build());


        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483590_track_files);

        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483590_track_titles);

        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483590_track_descriptions);

        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483590_track_types);


        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483590_playlist.json");

        playlistService.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(playlistService);


        showRefreshAction();

    }

    /**
     * The manager answers with PLAYLIST_LOADED, which the receiver adopts, or PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs)

    {

        final Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.LOAD", null, Audio483590.this, Audio483590_PlaylistManager.class);


        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483590_playlist.json");

        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);


        startService(loadIntent);

    }


    /**
     * The playlist to write is passed through setLoadedPlaylist before the SAVE intent is sent; a
     * null playlist is passed as is.
     */
    private void savePlaylistFile()

    {

        final Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.action.SAVE", null, Audio483590.this, Audio483590_PlaylistManager.class);


        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483590_playlist.json");

        Audio483590_PlaylistManager.setLoadedPlaylist(playlist);


        startService(saveIntent);

    }

    /**
     * Binds the playlist to the adapter, creating it on first use with this activity as click and
     * context menu listener, and restores the saved scroll position. With a known service it plays
     * a pending AutoPlayTrack, or track 0 for a pending refresh, only when the service is active
     * or paused on another playlist. A service paused on this same playlist plays nothing, yet
     * AutoPlayTrack is still reset to -1.
     */
    private void refreshList()
    {

        if (recyclerView == null)
        {

            return;

        }


        if (recyclerView.getAdapter() == null)

        {

            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483590);

            recyclerView.setAdapter(adapter);

        }

        else

        {

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)

            {

                adapter.setPlaylist(playlist);

            }

        }


        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {

            if (autoPlayTrack >= 0)

            {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                // Precedence makes this isActive() || (isPaused() && !isSamePlaylist).
                if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist)

                {

                    playTrack(autoPlayTrack);

                }

                autoPlayTrack = -1;

            }

            else if (refreshPending)

            {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist)

                {

                    playTrack(0);

                }

            }

            else
            {

                return;
            }


            refreshPending = false;

        }

    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored without logging.
     */
    @Override

    public void onTrackSelected(int position)

    {
        if (position < 0)
        {

            return;
        }

        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio483590");

    }

    /**
     * Moves the local cursor, then asks the service to play the position, but only when the
     * adapter returns an item for it and a service reference exists. The playlist is handed over
     * first with autoplay off. If the bind has dropped, the same intent binds again; otherwise the
     * bar is refreshed now.
     */
    private void playTrack(int position)

    {

        if (playlist != null)

        {

            playlist.setCurrentIndex(position);

        }


        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {

            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio483590.this, audioService.getClass());

            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);


            startService(intent);


            // Dropping the view makes updatePlaybackUi take the new track's title, since it only
            // overwrites the title when the view is not cached or no real status text is shown.
            trackTitleView = null;


            if (!serviceBound)

            {

                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            }

            else

            {

                updatePlaybackUi();

            }

        }

    }


    /**
     * "Audio".toLowerCase() plus the suffix evaluates to audio_event.
     */
    private static String getEventName()

    {

        return "Audio".toLowerCase() + "_event";

    }

    @Override

    protected String getActivityTitleForAnalytics()

    {

        return getString(R.string.Audio483590_activity_title);

    }

    @Override

    protected String getActivityTypeForAnalytics()

    {

        return "Audio";

    }


    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the playlist position, which onContextItemSelected reads back. An invalid
     * position adds nothing; a null item keeps the other entries under a generic header, and the
     * ringtone entry also needs telephony.
     */
    @Override

    public void buildContextMenu(ContextMenu menu, int position)
    {

        if (playlist == null || !playlist.isValidIndex(position))

        {

            return;

        }


        final AudioItem item = playlist.itemAt(position);

        if (item != null)

        {

            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        }

        else
        {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }


        if (allowRingtone && hasTelephony())

        {

            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        }


        if (allowNotification)

        {

            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        }


        if (allowAlarm)

        {

            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        }


        if (allowShare)

        {

            menu.add(4, position, 0, R.string.audio_context_menu_share);

        }

    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. Handled groups
     * return true even when a null check stops them early; unknown groups and item id -1 go to the
     * superclass.
     */
    @Override

    public boolean onContextItemSelected(final MenuItem menuItem)

    {

        final int itemId = menuItem.getItemId();

        if (itemId != -1)

        {

            final int groupId = menuItem.getGroupId();

            switch (groupId)

            {

                case 1:

                    // Sound requests need write-settings access first; without it the user is
                    // asked to grant it in system settings, and onActivityResult picks the request
                    // up again.
                    if (allowRingtone)

                    {

                        if (canWriteSettings())

                        {

                            setAudioWithPermission(1, itemId);

                        }

                        else
                        {

                            requestWriteSettingsAndSetAudio(1, itemId);

                        }

                    }

                    break;


                case 2:

                    if (allowNotification)

                    {

                        if (canWriteSettings())

                        {

                            setAudioWithPermission(2, itemId);

                        }

                        else

                        {

                            requestWriteSettingsAndSetAudio(2, itemId);

                        }

                    }

                    break;


                case 3:

                    if (allowAlarm)

                    {

                        if (canWriteSettings())

                        {

                            setAudioWithPermission(3, itemId);

                        }

                        else

                        {

                            requestWriteSettingsAndSetAudio(3, itemId);

                        }

                    }

                    break;


                case 4:

                    if (allowShare)

                    {

                        Intent intent = null;


                        if (playlist != null)

                        {

                            final AudioItem item = playlist.itemAt(itemId);

                            if (item != null)

                            {

                                String temp = describeItem(item);


                                if (temp.length() == 0)

                                {

                                    temp = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));

                                }


                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, temp);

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


                        if (intent != null)

                        {

                            startActivity(intent);

                        }

                    }

                    break;


                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the lookup for it.
                case 6:

                    if (playlist != null)

                    {

                        final AudioItem item = playlist.itemAt(itemId);

                        if (item != null)

                        {

                            pendingItem = item;

                            showDialog(3);

                        }

                    }

                    break;


                // Download then play, for playable non-live items only: a PLAY intent for this
                // track is wrapped in a PendingIntent that goes along with the download. Request
                // codes come from IdGenerator.next(), since PendingIntents that differ only in
                // extras resolve to the same token.
                case 11:

                    if (playlist != null)

                    {

                        final AudioItem item = playlist.itemAt(itemId);

                        if (item != null && item.isPlayable() && !item.kind.isLive())

                        {

                            final int autoPlayId = IdGenerator.next();

                            final Playlist playlist = this.playlist;

                            final String trackTitle = item.title;


                            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);


                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);


                            if (playlist != null)

                            {

                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);

                            }


                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483590_PlaylistManager.getPrefsName());


                            if (trackTitle != null && !trackTitle.isEmpty())

                            {

                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);

                            }


                            final Intent loadIntent = Audio483590_PlaylistManager.createLoadIntent(this, "Audio483590_playlist.json");

                            // The extra carries a second PendingIntent wrapping the manager's load
                            // intent for Audio483590_playlist.json.
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));


                            final PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId, intent, 0);

                            if (pendingIntent != null)

                            {

                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null)

                                {

                                    cacheService.downloadWithOptions(item.uri, false, true, pendingIntent);

                                }

                                else

                                {

                                    final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);

                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);

                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);


                                    startService(serviceIntent);

                                }


                                getEventName();

                                getActivityTitleForAnalytics();

                                Analytics.logEvent("Audio", "Play", "Audio483590");

                            }

                            else

                            {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }

                        }

                    }

                    break;


                // Download only, with the same bound-or-intent split and AUTOPLAY false.
                case 12:

                    if (playlist != null)

                    {

                        final AudioItem item = playlist.itemAt(itemId);

                        if (item != null && item.isPlayable() && !item.kind.isLive())

                        {

                            if (cacheService != null)

                            {

                                cacheService.download(item.uri, false);

                            }

                            else

                            {

                                final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);

                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                                startService(serviceIntent);

                            }

                        }

                    }


                    break;


                // Cancelling works only with a bound cache service; there is no intent fallback.
                case 13:

                    if (playlist != null && cacheService != null)

                    {

                        final AudioItem item = playlist.itemAt(itemId);

                        if (item != null)

                        {

                            cacheService.cancelDownload(item.uri);

                        }

                    }


                    break;


                case 14:

                case 15:

                    playTrack(itemId);

                    getEventName();

                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio483590");

                    break;


                // Pause and stop act only on the item the service is playing from this same
                // playlist; other items are left untouched.
                case 16:

                    if (audioService != null && playlist != null)

                    {

                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                        boolean isPlayingItem = isSamePlaylist && playlist.isPlayingItem(itemId);

                        if (isPlayingItem)

                        {

                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                        }

                    }

                    break;


                case 17:

                    if (audioService != null && playlist != null)

                    {

                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                        boolean isPlayingItem = isSamePlaylist && playlist.isPlayingItem(itemId);

                        if (isPlayingItem)

                        {

                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                        }

                    }

                    break;


                // Restart: the playing item seeks to 0 and its cached position is reset; a
                // non-playing item only has its cached position reset, which needs a bound cache
                // service. Rows repaint only when something changed.
                case 18:

                    if (audioService != null && playlist != null)

                    {

                        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                        final boolean isPlayingItem = isSamePlaylist && playlist.isPlayingItem(itemId);

                        boolean updateFlags = false;

                        if (isPlayingItem)

                        {

                            audioService.pendingIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)

                            {

                                cacheService.setPlaybackPosition(playlist.uriAt(itemId), 0);

                            }

                            updateFlags = true;

                        }

                        else if (cacheService != null)

                        {

                            cacheService.setPlaybackPosition(playlist.uriAt(itemId), 0);

                            updateFlags = true;

                        }


                        if (updateFlags)

                        {

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)

                            {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }

                    break;


                // Deletes the cached file directly through the bound service or through a DELETE
                // intent.
                case 19:

                    if (playlist != null)

                    {

                        final AudioItem item = playlist.itemAt(itemId);

                        if (item != null)

                        {

                            if (cacheService != null)

                            {

                                cacheService.deleteFile(item.uri);

                            }

                            else

                            {

                                final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);

                                startService(serviceIntent);

                            }

                        }

                    }


                    break;


                default:

                    return super.onContextItemSelected(menuItem);

            }

            return true;

        }

        else
        {

            return super.onContextItemSelected(menuItem);

        }

    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it the permission is
     * requested with requestCode (1 to 3) as the request code, after a rationale dialog when the
     * system asks for one, and the answer goes to onRequestPermissionsResult. With it, 1 maps to
     * sound type 1, 2 to 2 and 3 to 4, so an alarm request becomes type 4, and the pending fields
     * are reset.
     */
    private void setAudioWithPermission(int requestCode, int position)

    {

        pendingRequestCode = requestCode;

        pendingRingtoneType = position;


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))

            {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()

                {

                    @Override

                    public void onClick(final DialogInterface dialog, final int which)

                    {

                        switch (which)

                        {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio483590.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;


                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                pendingRequestCode = -1;

                                pendingRingtoneType = -1;

                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener()

                {

                    @Override

                    public void onCancel(final DialogInterface dialogInterface)

                    {

                        pendingRequestCode = -1;

                        pendingRingtoneType = -1;

                    }

                });

            }

            else
            {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }

        }

        else

        {

            switch (requestCode)

            {

                case 1:

                    setAudioAsSound(position, 1);

                    break;


                case 2:

                    setAudioAsSound(position, 2);

                    break;


                case 3:

                    setAudioAsSound(position, 4);

                    break;


                default:

                    break;

            }

            pendingRequestCode = -1;

            pendingRingtoneType = -1;

        }

    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsAndSetAudio. If writing is now allowed and both pending values are set,
     * the request restarts through setAudioWithPermission, which may then ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data)

    {

        if (requestCode == 50)

        {

            if (canWriteSettings())

            {

                if (pendingRequestCode != -1 && pendingRingtoneType != -1)

                {

                    setAudioWithPermission(pendingRequestCode, pendingRingtoneType);

                }

            }

            else

            {

                pendingRequestCode = -1;

                pendingRingtoneType = -1;

            }

        }


        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Codes 1 to 3 map to sound types 1, 2 and 4 on a grant; an empty grantResults, as when the
     * request is interrupted, counts as denied. The pending fields are reset for every code,
     * including those passed to the superclass.
     */
    @Override

    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)

    {

        switch (requestCode)

        {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                {

                    setAudioAsSound(pendingRingtoneType, 1);

                }

                break;


            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                {

                    setAudioAsSound(pendingRingtoneType, 2);

                }

                break;


            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                {

                    setAudioAsSound(pendingRingtoneType, 4);

                }

                break;


            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }


        pendingRequestCode = -1;

        pendingRingtoneType = -1;

    }

    /**
     * Records the request, then asks for confirmation; OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50, and any other answer or a cancel drops the
     * request.
     */
    private void requestWriteSettingsAndSetAudio(final int requestCode, final int position)

    {

        pendingRequestCode = requestCode;

        pendingRingtoneType = position;


        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()

        {

            @Override

            public void onClick(final DialogInterface dialog, final int which)

            {

                switch (which)

                {

                    case DialogInterface.BUTTON_POSITIVE:

                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));


                        startActivityForResult(intent, 50);

                        break;


                    case DialogInterface.BUTTON_NEGATIVE:

                    default:

                        pendingRequestCode = -1;

                        pendingRingtoneType = -1;

                        break;

                }

            }

        }, new DialogInterface.OnCancelListener()

        {

            @Override

            public void onCancel(final DialogInterface dialogInterface)

            {

                pendingRequestCode = -1;

                pendingRingtoneType = -1;

            }

        });

    }

    /**
     * One listener serves both buttons, so callers switch on which to tell OK from Cancel.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

    }

    /**
     * Builds title (artist, album, year) from the non-empty parts, adds the uri for remote items
     * and wraps the result in listening_to. Title Rain with no artist, album Storms and year 1999
     * gives Rain (Storms, 1999). Without a title the uri alone is used, or an empty string when
     * that is missing too.
     */
    private String describeItem(final AudioItem item)

    {

        String name = "";

        if (item != null)

        {

            name = item.title;

            if (name != null && name.length() > 0)

            {

                String artist = item.artist;

                String album = item.album;

                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;

                boolean hasAlbum = album != null && album.length() > 0;

                boolean hasYear = year != null && year.length() > 0;


                if (hasArtist || hasAlbum || hasYear)

                {

                    String temp = name + " (";

                    if (hasArtist)

                    {

                        temp += artist;

                        if (hasAlbum)

                        {

                            temp += ", " + album;

                        }

                        if (hasYear) temp += ", " + year;

                    }

                    else if (hasAlbum)

                    {

                        temp += album;

                        if (hasYear) temp += ", " + year;

                    }

                    else if (hasYear)

                    {

                        temp += year;

                    }

                    temp += ")";


                    name = temp;

                }


                // The uri is appended only on the titled path; an untitled item already uses the
                // uri as its name.
                if (item.isRemote())

                {

                    if (name.length() > 0)

                    {

                        name += " ";

                    }


                    name += item.uri;

                }

            }

            else

            {

                name = item.uri;

                if (name == null || name.length() <= 0)

                {

                    name = "";

                }

            }

        }

        return getString(R.string.listening_to, name);

    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a non-live item,
     * and telephony for ringtones (type 1); each failure shows its own toast. SetRingtoneService
     * does the work, receiving the item, the playlist folder and the type.
     */
    private void setAudioAsSound(int position, int type)

    {

        if (isExternalStorageMounted())

        {

            if (playlist != null)

            {

                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;

                if (audioItem != null)

                {

                    if (audioItem.kind.isLive())

                    {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;

                    }


                    if (!hasTelephony() && type == 1)

                    {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;

                    }


                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);

                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);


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

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Only types 1, 2 and 4, the values setAudioAsSound receives, are valid; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)

    {

        int resId;

        switch (type)

        {

            case 1:

                resId = R.string.ringtone;

                break;


            case 2:

                resId = R.string.notification_sound;

                break;


            case 4:

                resId = R.string.alarm_sound;

                break;


            default:

                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(resId);

    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails the
     * check.
     */
    private static boolean isExternalStorageMounted()

    {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * Expands the refresh item's action view when the item exists, otherwise only records the
     * request; progressRunning therefore ends true only when the expansion is deferred.
     */
    private void showRefreshAction()

    {

        boolean pending;

        if (refreshMenuItem != null)

        {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            pending = false;

        }

        else
        {

            // Shown once the options menu has been created
            pending = true;

        }

        progressRunning = pending;

    }

    /**
     * Collapses the spinner when the item exists and clears any deferred request either way.
     */
    private void hideRefreshAction()
    {

        if (refreshMenuItem != null)

        {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        progressRunning = false;

    }


    /**
     * Reconciles cache entries with the playlist in the background: a retained entry stays
     * retained only when NetworkState.isWifi() holds and its file exists, and a downloaded one
     * becomes retained under that condition or drops back to NONE. With a service it also restarts
     * queued downloads, marks PLAYING or STREAMING entries that are not current as STOPPED, and
     * records the current track's state. owner must be assigned before execute, as there is no
     * constructor.
     */
    final class CacheSyncTask extends AsyncTask

    {

        Audio483590 owner;


        @Override

        protected final Object doInBackground(final Object[] params)

        {

            final Playlist playlist = owner.playlist;

            boolean changed = false;


            if (playlist != null && owner.cacheService != null)

            {

                final boolean isWifi = NetworkState.isWifi();

                final boolean isConnected = NetworkState.isConnected();


                if (owner.audioService != null)
                {

                    final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());

                    // With another playlist in the service, each item is compared against
                    // AudioItem.empty(), so no item counts as current.
                    final AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();


                    final int itemCount = owner.playlist.size();

                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)

                    {

                        AudioItem item = owner.playlist.itemAt(index);

                        if (item != null)

                        {

                            final String uri = item.uri;

                            final boolean isCurrent = item.isSameTrack(currentItem);


                            // Entries not in the cache skip the retention rules but may still get
                            // a playback state below.
                            if (owner.cacheService.isInCache(uri))

                            {

                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.retained)

                                {

                                    if (!(isWifi && owner.isCachedFileExists(cacheItem.fileName)))

                                    {

                                        owner.cacheService.setRetained(uri, false);

                                        changed = true;

                                    }

                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)

                                {

                                    if (isWifi && owner.isCachedFileExists(cacheItem.fileName))

                                    {

                                        owner.cacheService.setRetained(uri, true);

                                    }

                                    else

                                    {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    }


                                    changed = true;

                                }


                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart only while connected, and never for
                                // live or unplayable items.
                                if (isConnected && state == CacheItem.CacheState.QUEUED)

                                {

                                    if (item.isPlayable() && !item.kind.isLive())

                                    {

                                        owner.cacheService.download(item.uri, false);

                                    }

                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))

                                {

                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;

                                }

                            }


                            // Only the current track of the service's playlist gets a state
                            // written; a service neither playing nor paused writes nothing here.
                            if (samePlaylist && isCurrent)

                            {

                                if (owner.audioService.isPlaying())

                                {

                                    if (owner.audioService.isStreaming())

                                    {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                    }

                                    else

                                    {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    }

                                    changed = true;

                                }

                                else if (owner.audioService.isPaused())

                                {

                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;

                                }

                            }

                        }

                    }

                }

                else
                {

                    // Without a service only the retention rules run; entries that need no change
                    // are skipped with continue, so changed reflects real updates.
                    final int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++)

                    {

                        AudioItem item = owner.playlist.itemAt(index);

                        if (item != null)

                        {

                            final String uri = item.uri;


                            if (owner.cacheService.isInCache(uri))

                            {

                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.retained)

                                {

                                    if (isWifi && owner.isCachedFileExists(cacheItem.fileName))

                                    {

                                        continue;

                                    }

                                    owner.cacheService.setRetained(uri, false);

                                }

                                else

                                {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)

                                    {

                                        continue;

                                    }

                                    if (isWifi && owner.isCachedFileExists(cacheItem.fileName))

                                    {

                                        owner.cacheService.setRetained(uri, true);

                                    }

                                    else

                                    {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    }

                                }


                                changed = true;

                            }

                        }

                    }

                }

            }

            else if (owner.playlist != null)

            {

                AudioCacheService cacheService = owner.cacheService;

            }


            return changed;

        }


        @Override

        protected final void onCancelled()

        {

        }


        @Override

        protected final void onPostExecute(final Object result)

        {

            // Runs on the main thread; rows repaint only when the pass changed something and was
            // not cancelled.
            final Boolean changed = (Boolean) result;


            if (!isCancelled() && changed && owner.recyclerView != null)

            {

                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)

                {

                    adapter.notifyDataSetChanged();

                }

            }

        }

    }

    /**
     * Adopts playlists the manager produced. The saved repeat and shuffle modes override the
     * loaded values, and the result is synced to the service and bound to the list; loaded
     * playlists are also written back at once. PLAYLIST_NOT_LOADED triggers an expansion, ERROR
     * with ERROR_EXPANDING hides the spinner, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver

    {

        @Override

        public void onReceive(final Context context, final Intent intent)
        {

            Playlist loadedPlaylist;

            String action = intent.getAction();

            boolean samePlaylist;

            Playlist.RepeatMode repeatMode;

            Playlist.ShuffleMode shuffleMode;


            if ("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))

            {

                // Computed before the field is replaced: no service gives false, a service with no
                // playlist gives true, and a service on a playlist that isSamePlaylist with this
                // one gives true, any other false.
                samePlaylist = !(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist));


                repeatMode = getRepeatMode();

                shuffleMode = getShuffleMode();


                loadedPlaylist = Audio483590_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)

                {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;


                    syncServicePlaylist(playlist);


                    refreshList();


                    updateModeIcons();

                    // The expanded branch below has no such call, because expandPlaylist already
                    // requested SAVE_AFTER_EXPANDING.
                    savePlaylistFile();


                    if (samePlaylist)

                    {

                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;

                    }


                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blinking time label.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)

                    {

                        startBlink();

                    }

                }

            }

            else if ("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))

            {

                expandPlaylist();

            }

            else if ("com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))

            {

                samePlaylist = !(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist));


                repeatMode = getRepeatMode();

                shuffleMode = getShuffleMode();


                loadedPlaylist = Audio483590_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)

                {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;


                    syncServicePlaylist(playlist);


                    refreshList();


                    updateModeIcons();


                    if (samePlaylist)

                    {

                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;

                    }

                }


                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();

            }

            else if (!"com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio483590.PlaylistManager.broadcast.ERROR".equals(action))

            {

                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

                if (stateName != null)

                {

                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for
                    // anything else.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateName);


                    switch (status)

                    {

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

    public class SetRingtoneReceiver extends BroadcastReceiver

    {

        @Override

        public void onReceive(Context context, final Intent intent)
        {

            String s = intent.getAction();

            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(s))

            {

                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(s);

            }

        }

    }

    /**
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback never touches this control bar. STATE_CHANGED updates buttons, blink and title and
     * repaints the rows; POSITION_CHANGED moves the bar when it is cached; now-playing text and
     * error messages become the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver

    {

        @Override

        public void onReceive(final Context context, final Intent intent)
        {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())

            {

                return;

            }


            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {

                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");

                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);


                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // throws.
                switch (AudioService.PlaybackState.valueOf(stateName))

                {

                    case Preparing:

                        if (audioService != null)
                        {

                            setTrackTitle(audioService.getTrackTitle());

                        }


                        updatePlayPauseVisibility(true);

                        stopBlink();

                        if (seekBar != null)
                        {

                            seekBar.setProgress(0);

                        }

                        setCurrentTimeText("0:00");


                        break;


                    // On stop a real title is blanked, while the no_track text stays.
                    case Stopped:

                        resetSeekBar();


                        updatePlayPauseVisibility(false);

                        stopBlink();


                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {

                            setTrackTitle("");

                        }

                        break;


                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);

                        stopBlink();

                        break;


                    // Paused shows play again and starts the blinking time label.
                    case Paused:

                        updatePlayPauseVisibility(false);

                        startBlink();

                        break;


                    default:

                        break;

                }


                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {

                    adapter.notifyDataSetChanged();

                }

            }

            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))

            {

                if (seekBar != null)

                {

                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));

                }
            }

            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))

            {

                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; a non-empty text while the service is stopped is
                // blanked when a real title is already shown.
                if (text == null || text.length() == 0)

                {

                    text = getString(R.string.no_track);

                }

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)

                {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))

                    {

                        text = "";

                    }

                }

                setTrackTitle(text);

            }

            else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))

            {

                // The error message replaces the title; TRACK_CHANGED reaches no branch and is
                // ignored.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                if (message != null)

                {

                    setTrackTitle(message);

                }

            }

        }

    }

}
