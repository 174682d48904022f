/*
 * Activity that shows one fixed audio playlist, plays it through a bound AudioService and caches
 * remote tracks through AudioCacheService, keeping its controls in step with the player through
 * local broadcasts. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio483608_PlaylistManager, whose answers arrive
 * through PlaylistManagerReceiver. The controls only follow the service while it holds the same
 * playlist as the activity, which isPlaybackActive checks. Track info goes from progress dialog 3
 * through a background task to info dialog 2, with the dialog text kept in activity fields so it
 * survives recreation. Ringtone, notification and alarm requests pass through a write-settings
 * step and a storage-permission step, carried between callbacks by pendingRequestCode and
 * pendingRingtoneType.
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
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio483608
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter2.AdLoadListener,
                   PlaylistAdapter2.AdStateListener
{
	/**
	 * These codes double as system permission request codes and as the pending request marker; -1
	 * means nothing is pending.
	 */
	private static final int SET_RINGTONE_PERMISSION_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSION_CODE = 2;
	private static final int SET_ALARM_PERMISSION_CODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request. It has to stay apart from 1 to 3, which come back through
	 * onRequestPermissionsResult instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the track-info dialog and
	 * 3 the progress dialog whose preparation starts a lookup. The track-info helper classes call
	 * removeDialog(3) and showDialog(2) with the bare numbers, so changing these values means
	 * changing those calls too.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; getPrefs opens
	 * it in private mode.
	 */
	private static final String AUDIO_PREFS_NAME =
			"com.mivorio.dev805483.app912635.AudioActivity";
	/**
	 * Keys under which setShuffleMode and setRepeatMode store the enum name, and from which
	 * readShufflePref and readRepeatPref parse it back.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys of the saved instance state; onSaveInstanceState writes each one and onCreate reads it
	 * back, so both sides must use the same constant.
	 */
	private static final String TRACK_INFO_PROGRESS = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String START_PROGRESS_ANIM = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INFO_TITLE = "TrackInfoTitle";
	private static final String INFO_ALBUM = "TrackInfoAlbum";
	private static final String INFO_ARTIST = "TrackInfoArtist";
	private static final String INFO_YEAR = "TrackInfoYear";
	private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Extras of the launching intent; onCreate reads the auto-play index only on a first start,
	 * never after recreation.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Background color last given by onToolbarSwatchReady and painted on the music controls
	 * layout.
	 */
	private int toolbarColor;

	/**
	 * Receivers are non-null only between onStart and onStop; onStart registers one only while its
	 * field is null, and onStop unregisters and nulls it, so each start registers exactly one of
	 * each.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the resource arrays describe a playlist the manager must load or expand. It
	 * decides whether onStop saves the list and onRestart reloads it, and it is kept in the saved
	 * state so a recreation while the manager is busy keeps the same value.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or refreshPlaylistView starts track 0; both clear it
	 * after acting. onCreate sets it false and no shown code sets it true.
	 */
	private boolean startPlaybackPending;

    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, or null while the menu has not been built or after the
	 * item was removed because needRefreshAction was false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady holds a spinner request made before the menu existed;
	 * needRefreshAction decides whether the refresh item stays in the menu. Both are saved with
	 * the instance state and restored in onCreate.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null
     * whenever a method runs, so the code tests it before use.
     */
    private AudioService audioService;

    /**
     * Cache service reference; when it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Last text given to setTrackTitle, kept so onSaveInstanceState can store it and so
     * updatePlayerUi and the receivers can compare it with the no_track string.
     */
    private String statusText;

    /**
     * Contents of the track-info dialog. fillTrackInfo and the helper classes write them,
     * onPrepareDialog reads them into the views, and onSaveInstanceState stores them so a
     * recreated dialog shows the same text; trackInfoScrollY is the vertical offset of the
     * dialog's scroll view.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the info dialog should be on screen; onPrepareDialog fills the dialog only when
	 * it is set, the OK and cancel handlers clear it, and onCreate restores it from the bundle.
	 */
	boolean showingTrackInfo;

	/**
	 * Content view inflated for dialog 2 in onCreateDialog; null until that dialog has been
	 * created once.
	 */
	private View trackInfoView;

	/**
	 * Item whose lookup is running or about to start when dialog 3 is prepared. While it is
	 * non-null onSaveInstanceState stores it, which onCreate reads as a lookup that was in
	 * progress.
	 */
	AudioItem pendingItem;

	/**
	 * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it; cleared when a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Passed to AppUtils.getLabel when share text would otherwise be empty.
     */
    int sourceId = -1;

    private Playlist playlist;

    private AdLoader pendingLoader;

    /**
     * Both stay -1 unless a ringtone request is waiting on a dialog or permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private SeekBar seekBar;

	/**
	 * View references looked up lazily by the methods that set them; onStop drops trackTitleView
	 * and seekBar so they are found again after the next start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * volatile because it is read from info-task callbacks as well as the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Single Toast reused by showToast, created on its first use.
	 */
	private Toast toast = null;

    // Colors used on timer bar and transport buttons
    private int activeTint = 0xDFFFFFFF;
    /**
     * Both start as the same color; applyToolbarColors recomputes them once from the toolbar theme
     * in onCreate and again whenever onToolbarSwatchReady runs.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks; bindingInProgress stops onStart from binding
     * again before the callback arrives.
     */
    private boolean serviceBound = false;
	private boolean bindingInProgress = false;

    /**
     * Switches for the context-menu entries and the share action; the context-menu ones are tested
     * both when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean timeBlinkVisible = false;

    /**
     * Created during construction of the activity on the main thread, so runnables posted to it
     * from lookup callbacks run on the main thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

	/**
	 * Rotation of the default display as read in onCreate; -1 means no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrackIndex = -1;

	private static boolean firstRun = true;

	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, restarts the blink for a
	 * paused track, hands the playlist over in one direction or the other, and then runs any start
	 * request from the launching intent.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The cast assumes the service returns a ServiceBinder; the service itself is read
            // from that binder's reference.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder's reference can yield null here, so every use of audioService below
            // checks it first. serviceBound is set anyway, which keeps onStart from binding a
            // second time.
            audioService = (AudioService) serviceBinder.reference.get();

            serviceBound = true;

            // The controls are refreshed before the playlist handover so they first show whatever
            // the service was already doing when the activity reconnects.
            updatePlayerUi();

            if ((audioService != null)
                    && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A track paused on the activity's own list shows a blinking time, the same as
                // after a Paused broadcast.
                if (blinker != null)
                {
                    blinker.start();
                }
            }

			// Handover needs both a playlist and a service; without them autoPlayTrackIndex and
			// startPlaybackPending stay set, so refreshPlaylistView can act on them once the
			// playlist exists.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When both lists hold the same tracks, the activity adopts the service's
					// instance so its current index and playback state drive the list. Resetting
					// startIndex and play-on-ready makes the handover itself start no playback.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Take over the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);

						// The adapter is pointed at the adopted instance, so the rows and the
						// activity read the same list object as the service.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service is not using a playlist, use the Activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
				}

				// An explicit track from the launching intent wins over a plain start request.
				// Both markers are cleared so a later reconnection does not restart playback.
				if (autoPlayTrackIndex >= 0)
				{
					// Start playing the requested track
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					// Start playing the first track
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The indicators are refreshed last, after any adoption, because getShuffleMode and
			// getRepeatMode can fall back to the current playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only serviceBound is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file and then merges
     * this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.reference.get();
            cacheServiceBound = true;

            // selectFile runs before loadAndMerge, so the merge goes into the file just selected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483608_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current time's visibility. timeBlinkVisible starts false, so the first
     * tick hides the time and the next shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible
						? View.VISIBLE
						: View.INVISIBLE);

				timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so it stops by itself on
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getPosition is read once per tick and used for both the bar and the label.
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// The delay is posted on the seek bar itself; updatePlayerUi starts the
						// loop and this line keeps it going only while isPlaying is true.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

	/**
	 * Builds the share text. A titled item gets its extra info in brackets, for example title
	 * "Song", artist "A", year "2001" give "Song (A, 2001)"; streams also get their URI appended.
	 * An untitled item uses its URI alone, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem item)
    {
        String title = "";
        boolean validItem = item != null;

        if (validItem)
        {
            title = item.title;

            // An untitled item falls back to its URI; when the URI is missing too, the title stays
            // empty and only the listening_to wrapper is left.
            if ((title == null) || (title.length() == 0))
            {
                // The track has no title, use its URL
                title = item.uri;

                if ((title == null) || (title.length() == 0))
                {
                    // The track as no URL, show no identification
                    title = "";
                }
            }
            else
            {
                // The track has a title, show all available track info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Present parts are joined with ", " in artist, album, year order and missing ones
                // are skipped, so title "Song" with only album "B" gives "Song (B)", and with all
                // three "Song (A, B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isStreaming())
                {
                    // The title is non-empty in this branch, so the URI always follows it after a
                    // single space.
                    title = ((title.length() > 0) ? (title + " ") : title) + item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, title));
    }

    /**
     * The permission flow can leave this method through a dialog and a system prompt, so the
     * request code and value are stored first and read back by the listeners and
     * onRequestPermissionsResult. The type parameter here carries the playlist position from the
     * context menu and is passed on as setRingtone's position; every exit path resets both pending
     * values to -1.
     */
    private void setRingtoneWithPermission (
            final int requestCode,
            final int type)
    {
	    pendingRequestCode = requestCode;
	    pendingRingtoneType = type;

	    // setRingtone runs only once the storage permission is known to be granted, either below
	    // or later from onRequestPermissionsResult.
	    int permissionCheck = ContextCompat.checkSelfPermission(
			    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	    {
		    // When Android asks for a rationale, the user first sees an explanation; the system
		    // prompt is only raised after a positive answer.
		    boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(
				    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		    if (showRequest)
		    {
			    // showConfirmDialog attaches this listener to both buttons, so it tells them apart
			    // by the which argument; any answer but positive ends the request.
			    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			    {
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
					    switch (which)
					    {
						    // The system prompt uses pendingRequestCode, set at the top of this
						    // method, so onRequestPermissionsResult sees the same code and reads
						    // the position from pendingRingtoneType.
						    case DialogInterface.BUTTON_POSITIVE:
						    {
							    // Show the request dialog
							    ActivityCompat.requestPermissions(Audio483608.this,
									    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									    pendingRequestCode
							    );
						    }
						    break;

						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
						    {
							    pendingRequestCode = -1;
							    pendingRingtoneType = -1;
						    }
						    break;
					    }
				    }
			    };

			    // Dismissing the dialog without pressing a button ends the request as well.
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			    {
				    @Override
				    public void onCancel(DialogInterface dialog)
				    {
					    pendingRequestCode = -1;
					    pendingRingtoneType = -1;
				    }
			    };

			    showConfirmDialog(
					    getString(R.string.file_save_permission_request),
					    positiveListener,
					    cancelListener);
		    }
		    else
		    {
			    // Show the request dialog
			    ActivityCompat.requestPermissions(Audio483608.this,
					    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					    requestCode
			    );
		    }
	    }
	    else
	    {
		    // Permission granted
		    switch (requestCode)
		    {
			    // The request code picks the sound type and type is passed on as the playlist
			    // position; for example code 2 with position 5 makes item 5 the notification
			    // sound.
			    case SET_RINGTONE_PERMISSION_CODE:
			    {
				    // Set the ringtone
				    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
			    }
			    break;

			    case SET_NOTIFICATION_PERMISSION_CODE:
			    {
				    // Set the notification sound
				    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
			    }
			    break;

			    case SET_ALARM_PERMISSION_CODE:
			    {
				    // Set the alarm sound
				    setRingtone(type, RingtoneManager.TYPE_ALARM);
			    }
			    break;
		    }

		    // The permission was already granted, so the request is finished here and nothing is
		    // left pending.
		    pendingRequestCode = -1;
		    pendingRingtoneType = -1;
	    }
    }

	/**
	 * The manager gets the file name and a maximum age in milliseconds.
	 */
	private void loadPlaylistIfStale(long maxAgeMs)
	{
		// Ask the playlist manager to load the saved playlist
		String filename = "Audio483608_playlist.json";

		// Any reply reaches the activity through the manager broadcasts registered in onStart,
		// which PlaylistManagerReceiver handles.
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.action.LOAD",
				null,
				this,
				Audio483608_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				filename);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);

		startService(intent);
	}

	/**
	 * TrackInfo2.empty() is compared by reference, so only that exact instance counts as no info.
	 * The description follows the title after two line separators, for example "Song" and "Live
	 * set" give "Song", a blank line, then "Live set". Artist, album and year are always cleared
	 * here.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastText;

		if ((info != null) && (info != TrackInfo2.empty()))
		{
			// The description appended to the title here comes from the info object; the item's
			// own description still goes to trackInfoDescription below.
			String separator = System.getProperty("line.separator");
			String description = info.getDescription();

			if (description.length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + description;
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// The shoutcast text has five lines, one per statistic: online status, current and
			// total listeners, peak listeners, maximum listeners and bitrate, each formatted by
			// its own string resource and joined by the line separator.
			shoutcastText = getString((info.online != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners,
					info.currentListeners,
					info.totalListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners,
					info.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners,
					info.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate,
					info.bitrate);
		}
		else
		{
			// Null info or the shared empty instance gives a bare title and an empty shoutcast
			// text, so onPrepareDialog hides that section.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	// The steps the track-info classes (Audio483608$TrackInfoDownloadListener...) take around filling the fields.

	/** Shows a stream's info for the item it was asked about. */
	static void showTrackInfo(Audio483608 screen, AudioItem item, DownloadResult info)
	{
		// The cast throws ClassCastException unless the download result is a TrackInfo2.
		screen.showTrackInfo(item, (TrackInfo2) info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio483608 screen)
	{
		screen.infoTask = null;
		screen.pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void dropTrackInfoDialog(Audio483608 screen)
	{
		screen.removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio483608 screen)
	{
		screen.trackInfoScrollY = 0;
	}

	/**
	 * Called from info-task callbacks, so the dialog work is posted to the handler created with
	 * the activity. infoTask and pendingItem are cleared at once so a saved state does not restart
	 * the finished lookup.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Everything that touches dialogs or the track-info fields runs inside this runnable,
            // in the order: remove the progress dialog, fill the fields, reset the scroll, set the
            // flag, show the info dialog.
            Runnable showDialogTask = new Runnable()
            {
                @Override
                public void run()
                {
					// The progress dialog is removed before the info dialog opens, and the scroll
					// position starts at the top for new info.
					removeDialog(DIALOG_PROGRESS_ID);

					fillTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtmlError(item.uri);
				}
            };

			handler.post(showDialogTask);
        }
    }

	/**
	 * Shuffle on keeps the current drawable and only changes its tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				default:
				{
					// Every mode that is not SHUFFLE lands here through default, which also
					// restores the plain shuffle drawable.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE:
				{
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * The activity's playlist is always reshuffled when shuffle turns on; the service's copy is
	 * reshuffled only when its content differs from the activity's.
	 */
	private void setShuffleMode(
			final Playlist.ShuffleMode mode,
			final String announcement)
	{
		if (playlist != null)
		{
			// The mode is written before shuffle() runs, and SEQUENTIAL only changes the mode
			// without reordering the list.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Check if the service's playlist differs from the activity's playlist
				boolean shuffle = (playlist != null)
						? (! servicePlaylist.isSameContent(playlist))
						: true;

				// With no activity playlist there is nothing to compare against, so the service's
				// list is reshuffled; otherwise it is reshuffled only when its content differs.
				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Update the preferences
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored as the enum name; readShufflePref parses it with valueOf, which throws
				// for a name that no longer exists.
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the stored name is already in place when the
				// indicators or a later getShuffleMode read it.
				editor.commit();
			}
		}

		// Menu selections pass null, so only taps on the indicator announce the change with a
		// toast.
		if ((announcement != null) && (announcement.length() > 0))
		{
			showToast(announcement);
		}
	}

	/**
	 * ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primary = ThemeUtils.resolveColor(Audio483608.this, R.attr.colorPrimary);
					indicator.setColorFilter(primary);
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the stored preference, in
	 * that order.
	 */
	private void setRepeatMode(
			final Playlist.RepeatMode mode,
			final String announcement)
	{
		// The service is told through its own setRepeatMode, while the activity's playlist gets
		// the field written directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Update the preferences
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((announcement != null) && (announcement.length() > 0))
		{
			showToast(announcement);
		}
	}

	/**
	 * Both buttons share positiveListener, which tells them apart by the which argument;
	 * cancelListener covers a dismissal without a button.
	 */
	private void showConfirmDialog(
	        final String text,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener)
    {
	    new AlertDialog.Builder(this)
			    .setMessage(text)
			    .setPositiveButton(android.R.string.ok, positiveListener)
			    .setNegativeButton(android.R.string.cancel, positiveListener)
			    .setOnCancelListener(cancelListener)
			    .create()
			    .show();
    }

	/**
	 * Exactly one of play and pause is visible. Playing only counts when the service holds the
	 * activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Even when isPlaying is true, the play button stays visible while the service holds a
		// different list.
		isPlaying = (isPlaying && isPlaybackActive());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty key.
	 */
	private boolean isCachedFilePresent(String fileKey)
	{
		// The checks short-circuit left to right, so getFilePath is only asked for a non-empty
		// key, and only the existence of that one file is tested.
		return ((cacheService != null)
				&& (fileKey != null)
				&& (fileKey.length() > 0)
				&& new File(cacheService.getFilePath(fileKey)).exists());
	}

	/**
	 * True for any non-null text while lastBadHtml is null.
	 */
	private boolean hasNewHtmlError(String html)
	{
		// onPrepareDialog calls this with a live item's URI and skips the stream lookup when it
		// returns false; lastBadHtml itself is set from download error messages and restored from
		// the saved state.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	private static String formatTime(int mSecs)
	{
		return TimeFormatter.format(mSecs);
	}

	/**
	 * Writing system settings needs a separate grant from the system settings screen. Positive
	 * opens that screen for this package; the answer comes back in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which resumes the pending request.
	 */
	private void requestWriteSettingsPermission(
			final int requestCode,
			final int type)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Take the user to the settings dialog for this
						// app to grant permission to write settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;

					// Negative, or any other answer, ends the request and clears both pending
					// values.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
					break;
				}
			}
		};

		// Dismissing the dialog without a button ends the request too.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				positiveListener,
				cancelListener);
	}

	/**
	 * Makes newPlaylist point at the track the service is playing before the service is given it.
	 * If the service's list is neither the activity's current list nor the same as newPlaylist,
	 * nothing is handed over at all.
	 */
	private void syncPlaylistPosition(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// Comparison setup must run before matches is called.
				Playlist.prepareComparison();

				// A service list that matches the activity's current playlist skips the index
				// search entirely; only the playback state copy and the hand-over below still run.
				if (! servicePlaylist.matches((Object) playlist))
				{
					if (! servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted only if it still points at the item being
					// played; otherwise the item is found in newPlaylist by identity, then by URI.
					// An index of -1 or out of range leaves newPlaylist's current index unchanged.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// For example, if the service plays item X at index 4 of its list and
							// X sits at index 2 of newPlaylist, indexOf gives 2; a copy of X that
							// is not the same object is then found by its URI.
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whenever the service has a list, even when the
				// index lookup was skipped.
				newPlaylist.playbackState = audioService.getState();
			}

			// Unless the early return was taken, the service receives newPlaylist even when it had
			// no list of its own.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * One Toast is reused, so a new message replaces the text of the previous one.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * Transport buttons, title and times use activeTint; shuffle and repeat indicators use
     * inactiveTint, a blend with the toolbar theme color. White text means the contrast color of
     * the toolbar theme is used instead of the given color.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
	    if (toolbarTextColor == Color.WHITE)
	    {
		    // When the theme has no toolbar_theme attribute, resolveThemeRef gives 0 and
		    // activeTint keeps its previous value.
		    int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

		    if (toolbarTheme != 0)
		    {
			    int themeColor = ThemeUtils.getToolbarTheme(this, toolbarTheme);
			    activeTint = ThemeUtils.getContrastColor(themeColor);
		    }
	    }
	    else
	    {
		    activeTint = toolbarTextColor;
	    }

	    // Reset the color to a theme-dependent color
	    inactiveTint = activeTint;

	    // Without a toolbar theme inactiveTint stays equal to activeTint, so shuffle and repeat
	    // look the same as the transport buttons.
	    int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

	    if (toolbarTheme != 0)
	    {
		    int themeColor = ThemeUtils.getToolbarTheme(this, toolbarTheme);
		    inactiveTint = ThemeUtils.blendWithTheme(themeColor, activeTint);
	    }

	    // Each view is optional; a missing one is skipped and the others are still tinted.
	    ImageView imageView = (ImageView) findViewById(R.id.play);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView) findViewById(R.id.pause);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    TextView textView = (TextView) findViewById(R.id.track_title);

	    if (textView != null)
	    {
		    textView.setTextColor(activeTint);
	    }

	    textView = (TextView) findViewById(R.id.time_current);

	    if (textView != null)
	    {
		    textView.setTextColor(activeTint);
	    }

	    imageView = (ImageView) findViewById(R.id.prev);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView) findViewById(R.id.next);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView) findViewById(R.id.indicator_shuffle);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView) findViewById(R.id.indicator_repeat);

	    if (imageView != null)
	    {
		    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    }

	    textView = (TextView) findViewById(R.id.time_total);

	    if (textView != null)
	    {
		    textView.setTextColor(activeTint);
	    }
    }

	/**
	 * Checks run in order: external storage, playlist, valid position, live stream, then
	 * telephony. Each failure shows a long toast and starts no service.
	 */
	private void setRingtone(final int position, final int type)
    {
        // Storage is checked before anything else, and the message names the sound type, for
        // example the alarm_sound text for TYPE_ALARM.
        if (! isExternalStorageMounted())
        {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

		if (playlist != null)
		{
			AudioItem item = null;

			// An out-of-range position leaves item null and ends in the could-not-get-item toast
			// rather than an exception.
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}

			if (item != null)
			{
				// Live items are refused before the telephony check, so a live stream never
				// reaches SetRingtoneService.
				if (item.source.isLive())
				{
					String name = getSoundTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, name);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
				else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
				{
					// The service receives the item itself, the playlist folder and the sound type
					// as extras; no result comes back to this method.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	private void setTotalTime(String formattedTime)
    {
	    if (totalTimeView == null)
	    {
		    totalTimeView = (TextView)findViewById(R.id.time_total);
	    }

	    if (totalTimeView != null)
	    {
		    totalTimeView.setText(formattedTime);
	    }
    }

    /**
     * The playlist's index is moved even when the service is not connected; playback starts only
     * if the adapter has an item at that position and the service is bound.
     */
    private void playTrack(final int position)
    {
        // The index moves first, so even without a service the list shows the chosen row as
        // current.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null test, so this must not run before onCreate has set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;

        if ((item != null) && (audioService != null))
        {
            // Always use the Activity's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and play-on-ready false keep the handover from starting playback on its
            // own; the PLAY intent's TRACK_INDEX extra then selects the track.
            audioService.setPlayOnReady(false);

            Intent servicePlay = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio483608.this,
                    audioService.getClass()
            );

            servicePlay.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);

            startService(servicePlay);
            // Clearing the cached title view makes updatePlayerUi take the service's track title
            // again, since it refreshes the title whenever that view is null.
            trackTitleView = null;

            // An unbound service is bound with the same play intent; the connection callback then
            // refreshes the controls.
            if (! serviceBound)
            {
                bindingInProgress = true;
                bindService(servicePlay, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

	private void setCurrentTime(String formattedTime)
    {
	    if (currentTimeView == null)
	    {
		    currentTimeView = (TextView)findViewById(R.id.time_current);
	    }

	    if (currentTimeView != null)
	    {
		    currentTimeView.setText(formattedTime);
	    }
    }

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return (getString(resId));
    }

	/**
	 * statusText is recorded even when the view is missing, since it is saved with the instance
	 * state.
	 */
	private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
    }

	/**
	 * The builder's playlist is handed to the manager through its static setter, and the resource
	 * arrays travel as extras. The refresh spinner runs until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		String filename = "Audio483608_playlist.json";

		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio483608_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The key, source, modes and class name match those of the resource-built playlist in
		// onCreate, so both paths describe the same list.
		builder.key = "Audio483608/playlist_83";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// Hand the playlist to be expanded to the playlist manager
		Audio483608_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio483608_track_files);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio483608_track_titles);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio483608_track_descriptions);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio483608_track_types);

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				filename);

		// SAVE_AFTER_EXPANDING asks for the result to be written to the same file that
		// loadPlaylistIfStale and savePlaylist use.
		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshProgress();
	}

    /**
     * Creates the adapter once and afterwards only swaps its playlist. A pending auto-play forces
     * the activity's list on the service only when the service is preparing, or paused on a
     * different list.
     */
    private void refreshPlaylistView()
    {
        // Nothing is shown or started before onCreate has set recyclerView.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
		    recyclerView.setAdapter(
				    new PlaylistAdapter(
						    this,
						    this,
						    this,
						    playlist,
						    R.layout.audio_list_row_audio483608
				    ));
        }
        else
        {
		    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());

		    if (adapter != null)
		    {
			    adapter.setPlaylist(playlist);
		    }
        }

        // The saved row from the activity preferences is restored on every call, including after a
        // reload from the manager.
        restoreScrollPosition();

		// Check if the service and the activity have the same playlist
		if ((playlist != null) && (audioService != null))
		{
			// For example, launched with AutoPlayTrack 3 while the service is paused on another
			// list, track 3 of this list starts; if the service is playing something instead, the
			// index is dropped without playing.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && (! isSamePlaylist)))
				{
					// Force it to start using the Activity's playlist, at the selected track
					playTrack(autoPlayTrackIndex);
				}

				// Cleared whether or not playback was forced, so a later refresh does not try
				// again.
				autoPlayTrackIndex = -1;
			}
			else if (startPlaybackPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && (! isSamePlaylist)))
				{
					// Force it to start using the Activity's playlist
					playTrack(0);
				}
			}
			else
			{
				// Nothing was pending, so there is no marker to clear.
				return;
			}

			// Reached only when a start request was pending; the plain start flag is cleared
			// whether or not playback was forced.
			startPlaybackPending = false;
		}
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when no
     * preference can be read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatPref();

        if (mode == null)
        {
            mode = playlist != null
                    ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShufflePref();

        if (mode == null)
        {
            mode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // A missing key reads as OFF, so a fresh install starts with repeat off.
            String modeName = prefs.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for an unknown stored name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            // A missing key reads as SEQUENTIAL, so a fresh install starts unshuffled.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Uses the activity's own preferences, separate from the shuffle and repeat preferences in
     * getPrefs.
     */
    private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// listIndex is written by saveScrollPosition; the default 0 puts the first row at the
			// top.
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * The first fully visible row is stored; NO_POSITION falls back to 0.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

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

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

    /**
     * The controls reflect the service only when it is using the activity's playlist.
     */
    private boolean isPlaybackActive()
    {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Before Android 6.0 write-settings needs no runtime grant.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return (canWrite);
    }

    /**
     * A missing telephony manager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

    /**
     * Only MEDIA_MOUNTED passes; read-only storage reports a different state and counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The pending request is cleared even without a menu item, so onCreateOptionsMenu does not
		// start a spinner for work that has already ended.
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again every call because onStop drops it. Controls are enabled
	 * only while the service holds the activity's playlist; otherwise everything is reset to the
	 * no-track state.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlaybackActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing real is shown yet: no
					// title view, no status text, or the no_track text.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))
					)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Update the seek bar
					int progress = audioService.getPosition();
					String timeText;

					// A position of -1 puts the bar at 0 here, whereas progressUpdater passes the
					// -1 to setProgress.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeText = formatTime(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTime(timeText);

					int trackDuration = audioService.getDuration();

					// A duration of -1 is also shown as 0:00.
					setTotalTime((trackDuration != -1)
							? formatTime(trackDuration)
							: "0:00");

					// Schedule the periodic progress display updates
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater loop, which keeps itself going
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Allow scrubbing
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service is playing the
						// activity's list; the time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaybackActive())
								{
									audioService.seekTo(progress);
								}

								String formattedTime = formatTime(progress);
								setCurrentTime(formattedTime);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{
				// With no matching service the controls go back to the no-track state and all rows
				// are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Uses the same file name as loading and expanding.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.action.SAVE",
				null,
				this,
				Audio483608_PlaylistManager.class);

		String filename = "Audio483608_playlist.json";

		intent.putExtra(
				"com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				filename);

		// The manager takes the playlist from its static slot, so it is set before startService,
		// the same pattern as expandPlaylist.
		Audio483608_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Leaves the time visible, so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinking()
	{
		// Without a current-time view nothing happens, and the blinker keeps running.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions come from rows without a valid index and are ignored.
	 */
	@Override
	public void onItemSelected(int tappedPosition)
	{
		// Handle 'item selected'
		if (tappedPosition < 0)
		{
			return;
		}

		playTrack(tappedPosition);

		// Report playing audio track
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio483608");
	}

	/**
	 * Each action's group id matches a case in onContextItemSelected, and the item id is the row
	 * position. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and is offered only when the row has an item; the
				// others are added even for a null item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Groups 1 to 3 equal the permission request codes used in onContextItemSelected;
			// ringtone also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio483608_activity_title);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The pending request survives the trip to the settings screen, and is resumed only when
		// both values were still set and the grant was given.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean canWriteSettings = canWriteSettings();

			if (canWriteSettings)
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
				{
					// Resumes with the saved code and position, which go on to the
					// storage-permission step.
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		// The base class sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();

            // Playback resumes at the playlist's current index, or 0 with no playlist.
            if (viewId == R.id.play)
            {
                // Play needs a bound service; without one the tap does nothing.
                if (audioService != null)
                {
                    // Always use the Activity's playlist
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    int startIndex = (playlist != null)
							? playlist.getCurrentIndex()
							: 0;

                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", startIndex);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483608");
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop go to the service without checking which playlist it is playing.
                if (audioService != null)
                {
                    Intent servicePause = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(servicePause);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceStop = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(serviceStop);
                }
            }
            else if (viewId == R.id.prev)
            {
	            // When the service is on another list, only the activity's cursor moves and the
	            // list is redrawn.
	            if (isPlaybackActive())
	            {
		            Intent servicePrevious = new Intent(
				            audioService.getPrevAction(),
				            null,
				            this,
				            audioService.getClass()
		            );

		            startService(servicePrevious);
	            }
	            else if (playlist != null)
	            {
		            // Move current position backwards
		            playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
	            }
	            else
	            {
		            String message = getString(R.string.error_no_playlist);
		            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		            toast.show();
	            }
            }
            else if (viewId == R.id.next)
            {
                // Next mirrors previous: the service is told when it plays this list; otherwise
                // the local cursor advances with reason MANUAL and the rows are redrawn.
                if (isPlaybackActive())
                {
                    Intent serviceNext = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(serviceNext);
                }
                else if (playlist != null)
                {
	                // Advance the current position
	                playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
	            else
	            {
		            String message = getString(R.string.error_no_playlist);
		            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		            toast.show();
	            }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
	            // The effective mode is read, so the first tap after a fresh install, with
	            // SEQUENTIAL stored by default, turns shuffle on.
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    	        {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
	            Playlist.RepeatMode mode = getRepeatMode();

                // Each tap steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

	/**
	 * The item id carries the playlist position and the group id picks the action; the group ids
	 * match the ones added in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();

		// The item id holds the row position; INVALID_POSITION means no row, so the base class
		// handles it.
		if (itemIndex != AdapterView.INVALID_POSITION)
		{
			switch (item.getGroupId())
			{
				default:
				{
					// Unknown groups return the base class's answer at once instead of reaching
					// the common return true.
					return super.onContextItemSelected(item);
				}

				case 1:
				{
					// Ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							// Two grants are needed in turn: write-settings first, then storage
							// inside setRingtoneWithPermission.
							setRingtoneWithPermission(SET_RINGTONE_PERMISSION_CODE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(
									SET_RINGTONE_PERMISSION_CODE, itemIndex);
						}
					}
				}
				break;

				case 2:
				{
					// Notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_NOTIFICATION_PERMISSION_CODE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(
									SET_NOTIFICATION_PERMISSION_CODE, itemIndex);
						}
					}
				}
				break;

				case 3:
				{
					// Alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_ALARM_PERMISSION_CODE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(
									SET_ALARM_PERMISSION_CODE, itemIndex);
						}
					}
				}
				break;

				case 4:
				{
					// Share
					if (shareEnabled)
					{
						// Stays null when the playlist or item is missing, and then nothing is
						// started.
						Intent shareIntent = null;

						if (playlist != null)
						{
							final AudioItem track = playlist.getItem(itemIndex);

							if (track != null)
							{
								String messageText = describeItem(track);

								if (messageText.length() == 0)
								{
									messageText = getString(R.string.listening_to, AppUtils.getLabel(this, sourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;

				case 6:
				{
					// Show track info on the selected position
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null)
						{
							// Setting pendingItem before showDialog(3) is what makes
							// onPrepareDialog start the lookup for this item.
							pendingItem = selectedItem;
							showDialog(DIALOG_PROGRESS_ID);
						}
					}
				}
				break;

				case 11:
				{
					// Play and Cache
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);

						// Only remote, non-live items can be downloaded into the cache.
						if ((selectedItem != null) && selectedItem.isRemote() && (! selectedItem.source.isLive()))
						{
							// Android treats two service PendingIntents as one when request code
							// and intent match, extras aside, so the request codes from
							// IdGenerator are what keep this play request and the playlist-load
							// request apart.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;

							Intent playIntent = new Intent(
									"com.mivorio.dev805483.app912635.audio.action.PLAY",
									null,
									this,
									AudioService.class
							);

							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}

							// Put the prefix for the playlist manager's intents
							playIntent.putExtra(
									"com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
									Audio483608_PlaylistManager.getActionPrefix());

							if ((title != null) && (! title.isEmpty()))
							{
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
							}

							// Put in an intent for the playlist loader
							Intent playlistIntent = Audio483608_PlaylistManager.createLoadIntent(
									this,
									"Audio483608_playlist.json");

							playIntent.putExtra(
									"com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

							// Flags 0 lets Android return an existing matching PendingIntent
							// without updating its extras, which is why the request code must be
							// fresh each time.
							PendingIntent pendingIntent = PendingIntent.getService(
									this,
									requestCode,
									playIntent,
									0
							);

							if (pendingIntent != null)
							{
								// A bound cache service takes the download directly; otherwise the
								// same request, with the play PendingIntent to fire when done, is
								// sent as a DOWNLOAD intent.
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri, false, true, pendingIntent);
								}
								else
								{
									// Queue the file to be played when received
									Intent pendingService = new Intent(
											"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);

									pendingService.putExtra(
											"com.mivorio.dev805483.app912635.extra.FROM_URI",
											selectedItem.uri);

									pendingService.putExtra(
											"com.mivorio.dev805483.app912635.extra.AUTOPLAY",
											true);

									pendingService.putExtra(
											"com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
											pendingIntent);

									startService(pendingService);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", "Audio483608");
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				}
				break;

				// Cache only: the same remote and non-live rule as Play and Cache, with no play
				// request and AUTOPLAY false.
				case 12:
				{
					// Cache Only
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if ((selectedItem != null) && selectedItem.isRemote() && (!selectedItem.source.isLive()))
						{
							if (cacheService != null)
							{
								// Just download the item to the cache
								cacheService.download(selectedItem.uri, false);
							}
							else
							{
								Intent intent = new Intent(
										"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);

								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}
				break;

				// Cancel needs a bound cache service; unlike the other cache actions there is no
				// intent fallback.
				case 13:
				{
					// Cancel
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

				// Groups 14 and 15 both play the row and report the same play event.
				case 14:
				case 15:
				{
					// Play at the selected position
					playTrack(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio483608");
				}
				break;

				case 16:
				{
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if ((audioService != null)
							&& (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					)
					{
						// Pause
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);

						Intent servicePause = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass());

						startService(servicePause);
					}
				}
				break;

				case 17:
				{
					if ((audioService != null)
							&& (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					)
					{
						// Stop
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);

						Intent serviceStop = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());

						startService(serviceStop);
					}
				}
				break;

				case 18:
				{
					// Reset
					if ((audioService != null) && (playlist != null))
					{
                        boolean changed = false;

                        // For the playing track the service is sought back to 0 as well as the
                        // cache entry; for other rows only the cached position is reset, and only
                        // when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setPlayOnReady(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setPlaybackPosition(playlist.getUriAt(itemIndex), 0);
							}

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getUriAt(itemIndex), 0);
							changed = true;
						}

						// Rows are redrawn only when a position was actually reset.
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Delete uses the bound service when present, otherwise a DELETE intent carrying
				// the item's URI.
				case 19:
				{
					// Delete the file from cache
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								Intent serviceDelete = new Intent(
										"com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);

								serviceDelete.putExtra(
										"com.mivorio.dev805483.app912635.extra.FROM_URI",
										selectedItem.uri);

								startService(serviceDelete);
							}
						}
					}
				}
				break;
			}

			// Any recognised group counts as consumed, even when its own checks skipped the
			// action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The order matters: controls are inflated before their listeners are set, the saved state is
	 * read before the playlist is built, and toolbar colors are applied last, once all views
	 * exist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio483608_activity_title);

	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

	    if (stub != null)
	    {
		    stub.setLayoutResource(R.layout.music_controls);
		    // With NO_ID the inflated view keeps the id from its own layout.
		    stub.setInflatedId(View.NO_ID);

		    View view = stub.inflate();

		    if (view == null)
		    {
			    stub.setVisibility(View.GONE);
		    }
	    }

        // The transport and mode buttons all send their clicks to onClick, which dispatches on the
        // view id; a missing button is simply left unwired.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without a null test here and in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // A saved pending item means a track-info lookup was in progress when the activity was
        // destroyed.
        boolean gettingTrackInfo = false;

        // Restore the saved state
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // Check for pending track info
	        pendingItem = savedInstanceState.getParcelable(TRACK_INFO_PROGRESS);

            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
	        // The default 0 opens the dialog at its top when no offset was saved.
	        trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

	        statusText = savedInstanceState.getString(STATUS_TEXT);

			// The restored title is shown at once, before the service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

	        startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ANIM);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

	    // See if the caller supplied parameters
	    Intent intent = getIntent();

	    // Only a first start reads the launch extras; after recreation autoPlayTrackIndex stays
	    // -1, so the track is not restarted.
	    if (intent != null && savedInstanceState == null)
	    {
		    autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
	    }

        // Only autoPlayTrackIndex can start playback on launch, since this plain start flag begins
        // false.
        startPlaybackPending = false;

        // With the playlist manager idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built straight from the resource arrays. The key must match the
        // one used in expandPlaylist.
        if (! Audio483608_PlaylistManager.isLoadingOrExpanding(this))
        {
			// The result decides between handing the list to the manager and building it here from
			// the arrays.
			playlistExpandable = Playlist.loadFromResources(this,
					R.array.Audio483608_track_types,
					R.array.Audio483608_track_files
			);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
                // loading, 0 is passed instead.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio483608/playlist_83";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audio483608_track_files,
						R.array.Audio483608_track_titles,
						R.array.Audio483608_track_descriptions,
						R.array.Audio483608_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // The list is built before refreshPlaylistView, which passes it to a new adapter.
                playlist = resourceBuilder.build();

	            refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a recreated activity keeps the flags from its bundle;
            // only a first start works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.loadFromResources(
                        this,
                        R.array.Audio483608_track_types,
                        R.array.Audio483608_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its spinner back.
            if (Audio483608_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content layout here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes applyToolbarColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColors(Color.WHITE);
    }

	/**
	 * Dismissing or cancelling the info dialog clears showingTrackInfo so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;

			case DIALOG_TRACK_INFO:
			{
				// A new view is inflated whenever dialog 2 is built, and trackInfoView always
				// points at the latest one, which onPrepareDialog and onSaveInstanceState read.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null );

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
			}
			break;

			case DIALOG_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while no task is running leaves pendingItem and the dialog untouched.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops a running lookup and drops the
						// pending item so its result is never shown.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});

				dialog = progressDialog;
			}
			break;
		}

		return (dialog);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    // When sharing is on the share item is forced onto the toolbar with its icon; otherwise it
	    // is removed from the menu.
	    if (showShareAction)
	    {
		    MenuItem menuItem = menu.findItem(R.id.share);

		    if (menuItem != null)
		    {
			    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
			    {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
	    }
	    else
	    {
		    menu.removeItem(R.id.share);
	    }

	    // Get the refresh item
	    if (needRefreshAction)
	    {
		    // The item is kept so showRefreshProgress can expand it later, and a spinner requested
		    // before the menu existed starts now.
		    refreshMenuItem = menu.findItem(R.id.refresh);

		    // Check if the activity needs to start the progress spinner
		    if (startProgressWhenReady)
		    {
			    showRefreshProgress();
		    }
	    }
	    else
	    {
		    // Not needed, so remove it
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

	    // Let the base class provide menu items common to all activities that use it
	    return (super.onCreateOptionsMenu(menuInflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * A running lookup is cancelled so its callback cannot show a dialog for a destroyed activity.
     */
    @Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		// Cleared even without a running task, so no lookup marker outlives the instance.
		pendingItem = null;

        audioService = null;

		blinker.stop();
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat items count as handled only with a playlist; without one nothing changes
                // and the item goes to the base class.
                if (playlist != null)
                {
	                setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
	            // goto_current_track only shows the no_current_track toast.
	            Toast toast = Toast.makeText(
			            this, R.string.no_current_track, Toast.LENGTH_LONG);

	            toast.show();

                handled = true;
            }
            break;

            // Share text comes from the service's current track, then from the playlist's current
            // item, then the app label.
            case R.id.share:
            {
                String content = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (! trackTitle.equals(getString(R.string.no_track))))
                    {
                        content = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // A streaming item adds its URI even without a usable title, so the content
                    // can be the bare URI without the listening_to wrapper.
                    if ((audioItem != null) && audioItem.isStreaming())
                    {
                        if (content.length() > 0)
                        {
                            content = content + " ";
                        }

                        content = content + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the playlist's current item is described, when
                    // there is one.
                    content = describeItem(playlist.getCurrentItem());
                }

                if (content.length() == 0)
                {
                    content = getString(R.string.listening_to, AppUtils.getLabel(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);

                startActivity(shareIntent);

                handled = true;
            }
            break;

	        // The scroll position is saved before expanding so the list returns to the same row
	        // afterwards.
	        case R.id.refresh:
	        {
		        saveScrollPosition();
		        expandPlaylist();

                // Report 'Refresh' event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483608");

		        handled = true;
	        }
	        break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
            {
	            if (audioService != null)
	            {
		            Intent serviceStop = new Intent(
				            audioService.getStopAction(),
				            null,
				            this,
				            audioService.getClass()
		            );

		            startService(serviceStop);
	            }

	            handled = true;
            }
            break;
        }

        // Attempt to handle common menu options
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
	    super.onPause();

	    // The top row is saved on every pause, so restoreScrollPosition can bring it back.
	    saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Each info section is shown with its heading and divider only when its text is non-empty,
     * otherwise all three are hidden.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled while showingTrackInfo is false or before the view has been
			// inflated.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView dlgTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (dlgTextView != null)
				{
					// An empty title shows the track_has_no_title text instead of a blank line.
					dlgTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				dlgTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setText(trackInfoArtist);
						dlgTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dlgTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setText(trackInfoAlbum);
						dlgTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dlgTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setText(trackInfoYear);
						dlgTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dlgTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setText(trackInfoShoutcast);
						dlgTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dlgTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setText(trackInfoDescription);
						dlgTextView.setVisibility(View.VISIBLE);

						// The stored offset is applied only in the description branch, and the
						// post lets it run after layout, when the scroll view has content to
						// scroll.
						final ScrollView content = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (content != null)
						{
							// Post a runnable to handle the scroll request asynchronously
							content.post(new Runnable() {
								@Override
								public void run()
								{
									// trackInfoScrollY is read when the runnable runs, not when it
									// is posted.
									content.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (dlgTextView != null)
					{
						dlgTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS_ID)
		{
			// Starts the lookup for the pending item: live streams use StreamInfoTask unless their
			// URI equals lastBadHtml, assets are read through a file descriptor, and anything else
			// uses RemoteInfoTask. With no pending item the progress dialog gives way to a toast.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					if (hasNewHtmlError(item.uri))
					{
						// The download listener carries the item, so both the result and any error
						// are tied to it.
						pendingItem = item;

						Downloader.Listener streamListener = new Audio483608$TrackInfoDownloadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(streamListener);
						infoTask = task;
						task.execute(item.uri);
						return;
					}

					// When hasNewHtmlError is false, TrackInfo2.empty() is shown at once, giving
					// the item's title and description with no stream statistics.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;

				TrackInfoListener listener = new Audio483608$TrackInfoLoadedListener(this, item);

				if (item.isAsset())
				{
					// AssetInfoTask receives an opened file descriptor rather than a path.
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try
					{
						String fileUri = item.uri;
						String filePath = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined with the item's URI, for
						// example "music" and "a.mp3" give "music/a.mp3"; a null or empty folder
						// uses the URI alone.
						String uri = (filePath != null) && (! "".equals(filePath))
								? (filePath + "/" + fileUri)
								: fileUri;
						task.execute(getAssets().openFd(uri));
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened ends the lookup here and falls back to a
						// dialog with the item's own details.
						e.printStackTrace();

						infoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							// Let the user know that the metadata is not available for this track
							handler.post(new Audio483608$TrackInfoFallbackRunnable(this, item));
						}

						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item, the posted error runnable closes dialog 3 and shows a toast.
			if (handler != null)
			{
				handler.post(new Audio483608$TrackInfoErrorRunnable(this));
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem indicatorMenuItem = menu.findItem(R.id.shuffle_mode);

        if (indicatorMenuItem != null)
        {
            SubMenu indicatorSubMenu = indicatorMenuItem.getSubMenu();

            if (indicatorSubMenu != null)
            {
                // The submenu check marks follow the effective modes; any repeat mode other than
                // ALL_TRACKS or ONE_TRACK checks the off item.
                int menuIndex = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		                ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeMenuItem = indicatorSubMenu.findItem(menuIndex);

                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        indicatorMenuItem = menu.findItem(R.id.repeat_mode);

        if (indicatorMenuItem != null)
        {
            SubMenu indicatorSubMenu = indicatorMenuItem.getSubMenu();

            if (indicatorSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuIndex = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ALL_TRACKS:
                    {
                        menuIndex = R.id.repeat_mode_all;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        menuIndex = R.id.repeat_mode_single;
                    }
                    break;
                }

                MenuItem modeMenuItem = indicatorSubMenu.findItem(menuIndex);

                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * pendingRingtoneType holds the playlist position here. Both pending values are cleared
	 * whatever the outcome, so a later result cannot act on an old request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION_CODE:
			{
				// Only the first result is checked, matching the single permission requested.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case SET_NOTIFICATION_PERMISSION_CODE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case SET_ALARM_PERMISSION_CODE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * After returning from the background, an expanded playlist is reloaded through expandPlaylist
	 * and a saved one is loaded if older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed; a list built from resources is left as it is.
		if (playlistExpandable)
        {
            // Refresh ads
            AdManager.refresh();

            // Load the playlist if it is ready
            PlaylistStatus playlistState = Audio483608_PlaylistManager.readStatus(this);

            // EXPANDED returns early, so an expanded list is not also loaded from its file.
            if (playlistState == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistState == PlaylistStatus.SAVED)
            {
                // A saved list is loaded only if it is older than one day.
                loadPlaylistIfStale(86400000L);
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

    /**
     * Set only while Android keeps the instance across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
	    retainingInstance = true;
	    return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * A pending item is saved so the lookup can restart after recreation; the dialog's scroll
     * offset is read only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
		{
			outState.putParcelable(TRACK_INFO_PROGRESS, pendingItem);
		}

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View content = trackInfoView.findViewById(R.id.scrollview);

            if (content != null)
            {
	            // The live offset replaces trackInfoScrollY; when the dialog is not showing,
	            // INFO_SCROLL_Y is left out and onCreate reads 0.
	            trackInfoScrollY = content.getScrollY();
                outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(INFO_TITLE, trackInfoTitle);
        outState.putString(INFO_ALBUM, trackInfoAlbum);
        outState.putString(INFO_ARTIST, trackInfoArtist);
        outState.putString(INFO_YEAR, trackInfoYear);
        outState.putString(INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_ANIM, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binding is guarded by both flags so a connection already pending is not requested twice.
     * Receivers are registered once here and unregistered in onStop.
     */
    @Override
	public void onStart()
	{
        super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

	    // PLAYER_TYPE 0 is sent with the start intent, as with every play request in this class.
	    if (! serviceBound && ! bindingInProgress)
	    {
		    bindingInProgress = true;

		    // Start the service
		    Intent startServiceIntent = new Intent(
				    "com.mivorio.dev805483.app912635.audio.action.START",
				    null,
				    this,
				    AudioService.class);

		    startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

		    // Bind to the service
		    bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Hook up the broadcast receivers
	    if (audioServiceReceiver == null)
	    {
		    // Each receiver is registered only while its field is null, and onStop nulls it again.
		    IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
	    }

	    if (ringtoneReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");

		    filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
	    }

	    if (playlistReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter(
				    "com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.ERROR");

		    filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
	    }

        // Update the UI and monitor state
		updatePlayerUi();
	}

    /**
     * The playlist is saved unless the manager is already saving or expanding it. Views are
     * dropped so the next onStart finds them again.
     */
    @Override
	public void onStop()
	{
		super.onStop();

		// A save is started only when the manager is not already saving or expanding.
		if (playlistExpandable && ! Audio483608_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

        // A cancelled task's onPostExecute does no redraw, so nothing follows from this
        // cancellation.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Clean up
        if (serviceBound)
        {
            // bindingInProgress is reset here, together with serviceBound.
            unbindService(playerConnection);
            serviceBound = false;
			bindingInProgress = false;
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

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
	    seekBar = null;

	    hideRefreshProgress();
	}

    /**
     * A requestKey of -1 leaves the controls' background unchanged; the tints are updated either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int requestKey, int toolbarTextColor)
    {
	    // The key doubles as the background color of the controls.
	    if (requestKey != -1)
	    {
		    toolbarColor = requestKey;

		    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

		    if (controls != null)
		    {
			    controls.setBackgroundColor(toolbarColor);
		    }
	    }

	    applyToolbarColors(toolbarTextColor);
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
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
	 * playlist and is synced with the service, a failed load triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// playerHasPlaylist must be worked out before playlist is replaced, because isSameAs
			// compares the service's list with the old playlist. The modes are read first for the
			// same reason, so the loaded file cannot override the user's shuffle and repeat
			// choices.
			if ("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Preserve the current settings of the playlist
                boolean playerHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist, if there is one
				Playlist p = Audio483608_PlaylistManager.getLoadedPlaylist();

				// A null slot leaves the current playlist in place.
				if (p != null)
				{
					playlist = p;

					// Restore the settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylistPosition runs before the view refresh, so the rows show the
					// position of the track the service is playing.
					syncPlaylistPosition(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					// Always save the loaded playlist
					savePlaylist();

                    // The service only gets the new list if it had no list or was using the one
                    // just replaced, so a different list the service is playing is left alone.
                    if (playerHasPlaylist)
                    {
                        // Synchronize the service state
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }

					// The controls are refreshed only when a list arrived, after the service has
					// had its chance to take it.
					updatePlayerUi();

					if ((audioService != null)
							&& isPlaybackActive()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the list is rebuilt from the bundled track
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Preserve the current settings of the playlist
                boolean playerHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist, if there is one
				Playlist p = Audio483608_PlaylistManager.getLoadedPlaylist();

				// Unlike a load, an expansion is not saved here; expandPlaylist already sent
				// SAVE_AFTER_EXPANDING.
				if (p != null)
				{
					playlist = p;

					// Restore the settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistPosition(playlist);
					refreshPlaylistView();
					updateModeIndicators();

                    if (playerHasPlaylist)
                    {
                        // Synchronize the service state
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }
				}

				// The spinner stops even when no list was handed over.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.Audio483608.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws when the status name is not a PlaylistStatus.
				String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					// Only ERROR_EXPANDING has a handler; other statuses are ignored.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
						}
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the player's state, position, now-playing text and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Broadcasts about a list other than the activity's are ignored, so the controls never
            // show another playlist's progress or state.
            if (! isPlaybackActive())
            {
                return;
            }

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException for a missing STATE extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						// Preparing already shows the pause button, as if playing.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinking();

                        // A stop clears the title unless it already reads as no track, so the
                        // stopped state shows an empty title rather than a stale one.
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
					}
					break;

                    case Playing:
					{
						// updatePlayerUi refreshes duration and position and starts the progress
						// loop for the new track.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						// Paused shows the play button and blinks the current time until a later
						// state stops it.
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;

					default:
						break;
				}

                // Rows are redrawn after every state change.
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
					// Update the controller's time
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

					// Without a SEEK_POSITION extra the bar goes to 0.
					seekBar.setProgress(position);

					String formattedTime = formatTime(position);
					setCurrentTime(formattedTime);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no_track string, which other code treats as
				// nothing playing.
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					// Show the 'no track' text
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// While stopped, new now-playing text is blanked, matching the Stopped state
					// handling.
					if ( (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& ! statusText.equals(getString(R.string.no_track))
					)
					{
						// Hide the message
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					// Service errors replace the track title and are saved with it in statusText.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player's state, off the main
	 * thread. The activity field must be set before execute. The result says whether any entry
	 * changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services through it
		 * from the worker thread.
		 */
		Audio483608 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist and a cache service nothing is changed, and the result is false.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean wifiState = NetworkState.isWifi();
				boolean cellularState = NetworkState.isCellular();

				if (activity.audioService != null)
				{
					boolean playerHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// active item.
					AudioItem activeItem = playerHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, size = activity.playlist.size(); i < size; i++)
					{
						// Cancellation is checked once per item, so a cancel from onStop ends the
						// loop at the next row.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String key = item.uri;
							boolean isActive = item.isSameAs(activeItem);

							if (activity.cacheService.isInCache(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.retained)
								{
									// A file only counts as present while on Wi-Fi; otherwise a
									// retained entry loses its retained mark.
									boolean fileExists = (wifiState
											&& activity.isCachedFilePresent(cacheItem.fileKey));

									// For example, on mobile data wifiState is false, so
									// fileExists is false and a retained entry loses its mark even
									// when its file is on disk.
									if (! fileExists)
									{
										activity.cacheService.setRetained(key, false);
										changed = true;
									}
								}
								else
								{
									// A downloaded but unretained entry becomes retained when its
									// file is present, otherwise it goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = (wifiState
												&& activity.isCachedFilePresent(cacheItem.fileKey));

										if (fileExists)
										{
											activity.cacheService.setRetained(key, true);
										}
										else
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}

										// A downloaded, unretained entry always counts as a
										// change, whichever way it goes.
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are downloaded when on a cellular network, and
								// only for remote, non-live items.
								if (cellularState && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isRemote() && (! item.source.isLive()))
									{
										activity.cacheService.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (! playerHasPlaylist || ! isActive))
								{
									// Entries still marked playing or streaming become STOPPED
									// once they are not the service's current item.
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playerHasPlaylist && isActive)
							{
								// Mirror the player's state into the cache entry
								CacheItem.CacheState cacheState;

								// The choice between streaming and playing follows the service's
								// isStreaming.
								if (activity.audioService.isPlaying())
								{
									cacheState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Neither playing nor paused: the active entry keeps its cache
									// state.
									continue;
								}

								activity.cacheService.setStatus(key, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the retained and downloaded checks run; playback
					// states are left as they are.
					for (int i = 0, size = activity.playlist.size(); i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String key = item.uri;

							if (activity.cacheService.isInCache(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.retained)
								{
									boolean fileExists = (wifiState
											&& activity.isCachedFilePresent(cacheItem.fileKey));

									if (! fileExists)
									{
										activity.cacheService.setRetained(key, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = (wifiState
												&& activity.isCachedFilePresent(cacheItem.fileKey));

										if (fileExists)
										{
											activity.cacheService.setRetained(key, true);
										}
										else
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return (changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground, which is never null, so the unboxing
			// below is safe from null.
			Boolean what = (Boolean)result;

			// The list is redrawn only when the task was not cancelled and reported a change.
			if ((! isCancelled()) && what && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
