/*
 * Audio playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and keeps a control bar of play, pause, previous, next, shuffle, repeat and a seek
 * bar in step with it. The playlist is either built straight from resource arrays in onCreate or,
 * when those arrays are expandable, loaded, saved and expanded by Audio483594_PlaylistManager,
 * whose results arrive as local broadcasts that replace the shared playlist field and are pushed
 * on to the service. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so service updates reach the UI only between those calls. Row
 * context menus set a track as ringtone, notification or alarm sound after settings and storage
 * permission checks, share it, drive the audio cache, or open a track-info dialog that background
 * tasks fill.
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
 * Handles its own button clicks, the adapter's row clicks and row context menus, and the adapter's
 * ad callbacks, so every control in the screen routes back to this one activity.
 */
public class Audio483594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	// Context menu groups
	static final private int MENU_GROUP_RINGTONE = 1;
	/**
	 * A menu item's group id is what onContextItemSelected switches on, and its item id carries
	 * the playlist row it was opened for.
	 */
	static final private int MENU_GROUP_NOTIFICATION = 2;
	static final private int MENU_GROUP_ALARM = 3;
	static final private int MENU_GROUP_SHARE = 4;

	static final private int MENU_GROUP_TRACK_INFO = 6;

	static final private int MENU_GROUP_STREAM_AND_CACHE = 11;
	static final private int MENU_GROUP_ADD_TO_CACHE = 12;
	static final private int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final private int MENU_GROUP_TOGGLE_PLAY_PAUSE = 14;
	static final private int MENU_GROUP_PLAY = 15;
	static final private int MENU_GROUP_PAUSE = 16;
	static final private int MENU_GROUP_STOP = 17;
	static final private int MENU_GROUP_SEEK_TO_BEGINNING = 18;
	static final private int MENU_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	/**
	 * Set only when audioConnection connects and cleared in onDestroy; it stays null until the
	 * bind completes, which is why nearly every caller checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with a DOWNLOAD
	 * or DELETE intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a scan never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
	 * reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across rotation and reset to 0 whenever fresh info
	 * arrives so a new dialog opens at its top.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's text is held in fields rather than in the views so it can go into the
	 * saved-state bundle and be put back into a rebuilt dialog after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is running; it is saved as "GettingTrackInfo" and onPrepareDialog(3)
	 * restarts the lookup from it after the activity is recreated.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	// The badHtml string is used to compare against new play urls in order
	//  to determine whether the html for the nowplaying data should be
	//  fetched.  If it is the same, it probably doesn't include shoutcast
	//  nowplaying data and should not be fetched.
	volatile String lastBadHtml;

	/**
	 * True when the track arrays can be expanded; it decides whether the playlist goes through the
	 * playlist manager, whether onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, row 0 plays as soon as both the playlist and the service are available; it is set
	 * false in onCreate and after any autoplay is handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null before the options menu exists or when the refresh action was removed; spinner requests
	 * made then are kept in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request that could not be shown yet; onCreateOptionsMenu honours it, and it
	 * survives rotation through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether dialog 2 should be on screen; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog(2) fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows; it can be swapped for the service's own instance when the two
	 * lists match, so both then share one object.
	 */
	private Playlist playlist;
	private CacheTask pendingCacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppUtils.getAppName when share text comes out empty; -1 here.
	 */
	int fallbackTitleResId = -1;
	/**
	 * 1 for ringtone, 2 for notification, 3 for alarm and -1 for none; the same value is used as
	 * the permission request code so onRequestPermissionsResult can map the answer back.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Holds the playlist row chosen for the ringtone flow while permission dialogs are open; -1
	 * when no flow is waiting.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the text of the current one instead of queuing
	 * behind it.
	 */
	private Toast toast;

	private int primaryColor;
	private int secondaryColor;

	/**
	 * True between onServiceConnected and either disconnection or the unbind in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Stops onStart from issuing a second bindService while one is still outstanding; cleared
	 * together with serviceBound in onStop.
	 */
	private boolean bindPending;

	/**
	 * Each flag gates both the matching context-menu entry and its handler; shareActionEnabled
	 * decides whether the toolbar share action stays.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blinker tick; despite its name it drives the visibility of the current-time
	 * text.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread where
	 * dialogs must be shown and removed.
	 */
	private final Handler handler;

	private int lastRotation = -1;
	/**
	 * Row to play once the playlist and service are ready, read from the launch intent's
	 * "AutoPlayTrack"; -1 means none, and it is consumed only once.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private Runnable progressUpdater;

	/**
	 * The service connections, blinker and progress loop are created once here and reused for the
	 * life of the activity, so the same connection object can later be passed to unbindService.
	 */
	public Audio483594()
	{
		handler = new Handler();
		primaryColor = 0xDFFFFFFF;
		secondaryColor = 0xDFFFFFFF;

		toast = null;
		bindPending = false;
		serviceBound = false;

		// Runs when bindService completes, from onStart or from playTrack; it is the only place
		// where serviceBound becomes true.
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder must be a ServiceBinder; service.get() may yield null, which the null
				// checks below allow for.
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioService = (AudioService)serviceBinder.service.get();
				serviceBound = true;

				// The UI refresh comes before the blink check because the refresh path can stop
				// blinking; a paused service playing this list then starts it again.
				refreshPlaybackUi();
				if (audioService != null && isCurrentPlaylistActive() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}

				// Do a bidirectional sync with the current audio service.
				if (playlist != null && audioService != null)
				{
					// If the service already has a playlist, then make sure it matches this one.
					// If the service doesn't have a playlist, then assign it the current one.
					Playlist serviceList = audioService.getPlaylist();
					// A service list with no tracks is treated as no list at all, so it is
					// replaced by this one.
					if (serviceList != null && serviceList.size() != 0)
					{
						// When the lists differ, neither side changes: the activity keeps showing
						// its list and the service keeps playing its own.
						if (playlist.isSameList(serviceList))
						{
							// The service has a matching playlist.  Use it.
							playlist = serviceList;

							// Error count and dirty flag are reset each time the service is handed
							// a list, so earlier failures are not carried over.
							audioService.errorCount = 0;
							audioService.setDirty(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else
					{
						// The service doesn't have a list.  Assign it this playlist.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setDirty(false);
					}

					// An explicit track index wins over autoPlayPending, and both are cleared so
					// autoplay happens once; if the playlist is still loading, refreshPlaylistView
					// handles it instead.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Repainted here because getShuffleMode and getRepeatMode can fall back to the
				// service once it is connected.
				updateIndicators();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}
		};

		// Sets the cache service's global and local cache file names each time it connects, before
		// any download call is made.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)serviceBinder.service.get();
				cacheServiceBound = true;

				audioCacheService.setGlobalCacheFile("audio_cache.dat");
				audioCacheService.setLocalCacheFile("Audio483594_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				pendingCacheTask = null;
			}
		};

		// Each tick toggles the current-time text between visible and invisible, which makes the
		// position flash while playback is paused.
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (titleBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

		// Reschedules itself every 1000 ms only while the service is playing, so the loop ends by
		// itself on pause or stop and refreshPlaybackUi has to start it again.
		progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null && seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means no position is known; the bar still gets -1, which ProgressBar
					// clamps to its minimum, and the time label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds "audio" from the lower-cased word, so the result is "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Formats "title (artist, album, year)" leaving out empty parts, e.g. title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)"; with no title the url alone is used, and
	 * the result is always passed through the listening_to string.
	 */
	private String buildListeningText(AudioItem currentTrack)
	{
		String trackTitle = "";
		if (currentTrack != null)
		{
			String title = currentTrack.title;
			if (title != null && title.length() > 0)
			{
				String artistName = currentTrack.artist;
				String albumName = currentTrack.album;
				String year = currentTrack.year;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artistName;
						if (hasAlbum)
						{
							title += ", " + albumName;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += albumName;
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

				// For a remote track a space and the url follow the title, e.g. "Song (A) " plus
				// the url.
				if (currentTrack.isRemote())
				{
					// Remote tracks get their url appended.
					if (title.length() > 0)
					{
						title += " ";
					}
					title += currentTrack.url;
				}
				trackTitle = title;
			}
			else
			{
				if (currentTrack.url != null && currentTrack.url.length() > 0)
				{
					trackTitle = currentTrack.url;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Records type and row first so the asynchronous dialog and permission callbacks can find
	 * them; then it either shows a rationale dialog, requests the storage permission with the type
	 * as request code, or, when already granted, sets the sound right away and clears the pending
	 * values.
	 */
	private void checkPermissionAndSetRingtone(int type, int selectedIndex)
	{
		pendingPermissionType = type;
		pendingRingtoneType = selectedIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The default label falls through to the negative case, so any
								// button other than OK abandons the request.
								switch (which)
								{
									default:
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// User canceled
										pendingPermissionType = -1;
										pendingRingtoneType = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the pending type (1, 2 or 3), which
										// onRequestPermissionsResult switches on to pick the
										// ringtone kind.
										ActivityCompat.requestPermissions(Audio483594.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Permission already granted.  Set the ringtone.
		switch (type)
		{
			// Types map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// value sets nothing.
			case 1:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the age limit in
	 * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes this screen expand the playlist instead.
	 */
	private void loadPlaylist(long maximumAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.action.LOAD", null,
				this, Audio483594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio483594_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream; TrackInfo2.empty() is compared by reference, so
	 * only that exact instance counts as no data and gives a bare title and no stream section.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		String shoutcastText;
		// With song title "X" the title becomes the item title, two line separators, then "X"; the
		// stream section lists online status, current and unique listeners, peak, maximum and
		// bitrate, one per line.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title +
						lineSeparator +
						lineSeparator +
						trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			// Any non-zero status reads as online, 0 as offline.
			String onlineStatus = getString(trackInfo.status !=
					0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastText = onlineStatus +
					lineSeparator +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
							trackInfo.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item first so saved state no longer records a lookup, then posts
	 * the dialog work to the handler: remove the progress dialog, fill the fields, reset scroll
	 * and show the info dialog.
	 */
	private void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					setTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * The DownloadResult must be a TrackInfo2 or null; any other type makes the cast throw
	 * ClassCastException.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final DownloadResult result)
	{
		onTrackInfoLoaded(audioItem, (TrackInfo2) result);
	}

	// The steps the track-info helpers (TrackInfoFallbackTask...) take around filling the fields.

	// Ends the lookup, so onSaveInstanceState no longer records one in progress.
	void resetTrackInfoFields()
	{
		trackInfoTask = null;
		pendingInfoItem = null;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	void refreshTrackInfoViews()
	{
		removeDialog(2);
	}

	// The info dialog opens at its top.
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shuffle on keeps the current drawable and only tints it with the primary colour; every other
	 * mode resets the icon and uses the secondary colour, so colour alone tells on from off.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				// The SHUFFLE case sets no drawable, so it relies on the icon set by an earlier
				// call or by the layout.
				case SHUFFLE:
				{
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates both the activity's list and the service's; the service list is shuffled only when
	 * its order differs from the freshly shuffled local list, so a list the two share is not
	 * shuffled twice. The mode is then saved by enum name under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Randomize the playlist and save the new mode.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;

			// With no local playlist the service list is always shuffled when the mode is SHUFFLE.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}

		// Update the display
		updateShuffleIndicator(mode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the mode is on disk before the toast shows.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
	 * the primary colour, and ALL_TRACKS the plain icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, repaints the indicator and saves it
	 * under "REPEAT_MODE"; menu callers pass null so no toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Set the repeat mode and save it.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the display
		updateRepeatIndicator(mode);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * forcePlay is combined with isCurrentPlaylistActive, so a service playing some other list
	 * still shows the play button; exactly one of play and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean forcePlay)
	{
		boolean isPlaying = forcePlay && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * True only when the cache service is connected, the name is non-empty and the file it maps to
	 * exists on disk.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null url is never new; when lastBadHtml is null any non-null url counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Records the pending type and row, then offers the system write-settings screen for this
	 * package with request code 50, which onActivityResult picks up to continue the flow.
	 */
	private void requestSettingsPermission(int type, int selectedIndex)
	{
		pendingPermissionType = type;
		pendingRingtoneType = selectedIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Ask the user to allow this app to change system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// canWriteSettings reports true before API 23, so this settings
								// action is only launched on devices that have it.
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								startActivityForResult(intent, 50);
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	// If we were already playing an item before the playlist refreshed
	//  and that item still exists after an update, then keep it selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a connected service or a new list; with no old service list the
		// new one is swapped in directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.sync();
				// Callers assign the field before calling, so this compares the service's old list
				// with the new content; only when they differ is the playing track located in the
				// new list.
				if (!oldPlaylist.isSameContent((Object)playlist))
				{
					if (!oldPlaylist.isSameList(newPlaylist))
					{
						return;
					}

					// Example: the service was on row 4 playing track X and X is now row 6; the
					// selected item no longer matches, indexOf finds 6 and row 6 is marked
					// selected.
					int selectedIndex = oldPlaylist.getSelectedIndex();
					if (selectedIndex == -1 ||
							!AudioItem.isSame(oldPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						// The selected index doesn't match the track that was
						//  being played before.  Try to find the playing track
						//  in the new playlist.
						AudioItem currentSelectedItem = audioService.getCurrentItem();
						if (currentSelectedItem != null)
						{
							// If the exact item is gone, a track with the same url is accepted
							// instead; -1 from both leaves the new list's selection unchanged.
							selectedIndex = newPlaylist.indexOf(currentSelectedItem);
							if (selectedIndex == -1)
							{
								// A track with the same play url may be in the playlist.
								selectedIndex = newPlaylist.indexOfUrl(currentSelectedItem.url);
							}
						}
						else
						{
							selectedIndex = -1;
						}
					}

					// If the playing item still exists, then mark it as selected.
					if (newPlaylist.isValidIndex(selectedIndex))
					{
						newPlaylist.setSelectedIndex(selectedIndex);
					}
				}

				// The new list takes over the service's playback state so rows draw as playing or
				// paused straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Swap in the new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Empty or null messages are dropped without showing anything.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the primary colour from the toolbar theme's text colour; if the theme
	 * attribute is missing, primaryColor keeps its previous value. Transport buttons and time
	 * labels get the primary colour and the two mode indicators the secondary one.
	 */
	private void applyThemeColors(int overridePrimaryColor)
	{
		if (overridePrimaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = overridePrimaryColor;
		}
		// The secondary colour defaults to the primary one and is replaced only when a toolbar
		// theme exists.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme),
					primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, row valid, item found, not a
	 * live stream, and a phone radio for ringtones; each failure shows its own toast. Only when
	 * all pass is SetRingtoneService started with the item, folder and ringtone type.
	 */
	private void setRingtone(int selectedIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex))
				{
					item = playlist.getItem(selectedIndex);
				}

				if (item != null)
				{
					if (item.trackType.isLive())
					{
						String toastMessage = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// A device without a phone radio can still take notification and alarm sounds,
					// only the ringtone is refused.
					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Create the intent to download the file to the phone and set its ringtone.
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					// The item, playlist folder and RingtoneManager type travel as extras; the
					// service reports back through the broadcasts SetRingtoneReceiver listens for.
					setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);

					startService(setRingtoneIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		String messageText = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String titleText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(titleText);
		}
	}

	/**
	 * Selects the row, then reads the item through the adapter; without an adapter item nothing
	 * more happens, and without a connected service only the selection changes.
	 */
	private void playTrack(int displayRow)
	{
		if (playlist != null)
		{
			// Update the playlist
			playlist.setSelectedIndex(displayRow);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(displayRow);
		}
		if (audioItem == null) return;

		// Start the audio service
		if (audioService != null)
		{
			// The service gets this list right before the play intent so the track index refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setDirty(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", displayRow);
			startService(intent);

			// Clearing titleView makes refreshPlaybackUi treat the title as stale and overwrite it
			// with the service's now-playing text.
			titleView = null;
			// If the service is not bound yet, it binds with the play intent and
			// onServiceConnected refreshes the UI later.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update UI
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String titleText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(titleText);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}

		return getString(resourceId);
	}

	/**
	 * statusText is kept even when the view is missing, because it is saved in the bundle and
	 * compared against the no_track text elsewhere.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(titleText);
		}
	}

	/**
	 * Builds an empty playlist carrying the name, current modes and this activity's class name,
	 * hands it to the manager through setCurrentPlaylist, then starts the EXPAND action with the
	 * track resource arrays and turns on the spinner; PLAYLIST_EXPANDED or ERROR ends it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio483594_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio483594/playlist_73";
		builder.orderType = Playlist.OrderType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// setCurrentPlaylist is called before startService so the template is in place when the
		// expand request runs.
		Audio483594_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio483594_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio483594_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio483594_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio483594_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio483594_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Turn on the refresh progress spinner.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, then runs any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// The adapter is given this activity as item-click and context-menu listener, so row
		// events come back to onItemClicked and onCreateItemContextMenu.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio483594);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		restoreListPosition();

		// Autoplay after playlist loads
		if (playlist != null && audioService != null)
		{
			// A stopped service always autoplays; a paused one autoplays only when it holds a
			// different list; a playing one is never interrupted. Example: index 3 with the
			// service paused on this same list plays nothing and index 3 is still discarded.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
				boolean doAutoplay = false;
				if (audioService.isStopped())
				{
					doAutoplay = true;
				}
				else if (audioService.isPaused())
				{
					doAutoplay = !isCurrentPlaylist;
				}
				if (doAutoplay)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
				boolean doAutoplay = false;
				if (audioService.isStopped())
				{
					doAutoplay = true;
				}
				else if (audioService.isPaused())
				{
					doAutoplay = !isCurrentPlaylist;
				}
				if (doAutoplay)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method leaves here, so autoPlayPending is only cleared
				// after an autoplay decision.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file for shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode supplies OFF when nothing is saved, so the playlist and service
	 * fallbacks are reached only when getPrefs returns null.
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

	/**
	 * The mode is stored by enum name; Enum.valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();
			savedMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", defaultValue));
		}

		return savedMode;
	}

	/**
	 * Same scheme as the repeat mode with SEQUENTIAL as the default name; an unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			savedMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", defaultValue));
		}

		return savedMode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to row 0.
	 */
	private void restoreListPosition()
	{
		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's state and selected row; nothing is
	 * written until the layout manager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example an empty list or a row
			// taller than the screen, and is stored as 0.
			if (firstVisibleItemPosition == -1)
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getSelectedIndex());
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
	 * True only when the service is connected, a playlist is loaded and the service reports the
	 * same list; it gates the controls, seeking and the service broadcasts.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Before API 23 apps need no special grant to write system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so the ringtone entry stays available
	 * in that case.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage makes setRingtone refuse.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Called when the refresh action is pressed by the user or the playlist contents
	//  need to load.  This will start a progress spinner.
	private void startRefreshSpinner()
	{
		// Without a refresh item the request is remembered, and onCreateOptionsMenu starts the
		// spinner once the item exists.
		boolean doProgressWhenReady = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			doProgressWhenReady = true;
		}

		progressWhenReady = doProgressWhenReady;
	}

	// Called when the playlist has finished loading; the progress spinner will go away.
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clearing the flag stops a later menu rebuild from turning the spinner back on.
		progressWhenReady = false;
	}

	/**
	 * Does nothing without a seek bar. When this list is active it enables the bar, shows position
	 * and duration, starts the one-second progress loop while playing and attaches the seek
	 * listener; otherwise it resets everything to zeros and the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it still reads
					// no_track, so error text or now-playing text already shown is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.formatTime(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each refresh; it always reads the current
				// service field rather than a captured one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this list; the
						// time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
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
				return;
			}

			// Inactive path: the bar is disabled, times show 0:00, the title shows no_track,
			// blinking stops and rows are redrawn.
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

	/**
	 * Hands the current playlist over through setCurrentPlaylist, then asks the manager to write
	 * it to the same JSON file loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.action.SAVE", null,
				this, Audio483594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio483594_playlist.json");

		Audio483594_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Needs the time view to exist; it forces the view visible so it never stays hidden halfway
	 * through a blink.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays the tapped row and logs a Play event with fixed category, action and label.
	 */
	@Override
	public void onItemClicked(int displayRow)
	{
		// Negative rows, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (displayRow < 0) return;

		playTrack(displayRow);

		// Log event to Analytics
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483594");
	}

	/**
	 * Builds nothing for an invalid row; every entry carries the row as its item id, and the
	 * ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int displayRow)
	{
		if (playlist != null && playlist.isValidIndex(displayRow))
		{
			AudioItem audioItem = playlist.getItem(displayRow);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The track-info entry is only added when the row resolves to an item.
				menu.add(MENU_GROUP_TRACK_INFO, displayRow, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasCellularPhone())
			{
				menu.add(MENU_GROUP_RINGTONE, displayRow, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, displayRow, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(MENU_GROUP_ALARM, displayRow, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(MENU_GROUP_SHARE, displayRow, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio483594_activity_title);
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

	/**
	 * Asks the shared static checker whether the parent screen can be reached, keyed by
	 * "material".
	 */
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

	/**
	 * Request 50 is the write-settings screen; if the grant now exists the whole ringtone flow
	 * runs again, which may still ask for storage permission, otherwise the pending values are
	 * cleared. super always sees the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Returned from the write settings screen.
			if (canWriteSettings())
			{
				// Both pending values must still be set, since dialog cancel paths clear them.
				if (pendingPermissionType != -1 && pendingRingtoneType != -1)
				{
					checkPermissionAndSetRingtone(pendingPermissionType, pendingRingtoneType);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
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
	 * Dispatches on view id; play, pause and stop do nothing until the service is connected.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int i = view.getId();
		if (i == R.id.play)
		{
			// Start streaming from first song or next song that was selected.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// The selected row is sent as the track index, or 0 when no playlist is loaded;
				// player type 0 travels along with it.
				int autoTrackIndex = playlist != null ? playlist.getSelectedIndex() : 0;
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", autoTrackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Log event to Analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483594");
			}
		}
		else if (i == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (i == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (i == R.id.prev)
		{
			// When the service plays this list it moves itself; otherwise only the local selection
			// moves and rows redraw, without starting playback.
			if (isCurrentPlaylistActive())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio483594.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (i == R.id.next)
		{
			if (isCurrentPlaylistActive())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio483594.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (i == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (i == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Menu items whose item id is -1 and unknown groups go to super; every handled group returns
	 * true even when its checks made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Row entries always carry a row index of 0 or more as item id, so -1 marks items not
		// built by onCreateItemContextMenu.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Stores the item before showing the progress dialog because onPrepareDialog(3) starts
			// the lookup from pendingInfoItem.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Ringtones need the write-settings grant first, then storage permission, then the
			// sound is set; type 1 is carried through every step.
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(1, itemId);
					}
					else
					{
						requestSettingsPermission(1, itemId);
					}
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(2, itemId);
					}
					else
					{
						requestSettingsPermission(2, itemId);
					}
				}
				break;
			}

			case MENU_GROUP_ALARM:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(3, itemId);
					}
					else
					{
						requestSettingsPermission(3, itemId);
					}
				}
				break;
			}

			// The share text comes from buildListeningText, with the app name in the listening_to
			// text as fallback.
			case MENU_GROUP_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildListeningText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, fallbackTitleResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			}

			// Builds a play intent for the row, wraps it in a PendingIntent and gives it to the
			// cache download so playback can start once enough data is cached.
			case MENU_GROUP_STREAM_AND_CACHE:
			{
				if (playlist == null) break;

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLive()) break;

				// Each PendingIntent gets a fresh request code from IdGenerator, since
				// PendingIntents with equal intents and the same code would be merged into one.
				int dataAvailableCode = IdGenerator.nextId();
				Playlist currentPlaylist = playlist;
				String trackTitle = audioItem.title;

				// Intent that starts playback once enough data has been cached.
				Intent autoPlayIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
						null, this, AudioService.class);
				autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
				autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
				{
					autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
							currentPlaylist.id);
				}
				autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
						Audio483594_PlaylistManager.getActionPrefix());
				// A null or empty title is simply not sent.
				if (trackTitle != null && !trackTitle.isEmpty())
				{
					autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
				}

				// A nested PendingIntent reloads the saved playlist file, so the playlist id in
				// the play intent can be resolved even when this screen is gone.
				Intent loadIntent = Audio483594_PlaylistManager.buildLoadIntent(this,
						"Audio483594_playlist.json");
				autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

				// A null PendingIntent means playback could not be scheduled; an error toast is
				// shown and no download starts.
				PendingIntent dataAvailableIntent =
						PendingIntent.getService(this, dataAvailableCode, autoPlayIntent, 0);
				if (dataAvailableIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				// A connected cache service is called directly; otherwise the same request goes
				// out as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.url, false, true, dataAvailableIntent);
				}
				else
				{
					Intent audioDownloadIntent = new Intent(
							"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					audioDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
							audioItem.url);
					audioDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
					audioDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
							dataAvailableIntent);

					startService(audioDownloadIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483594");
				break;
			}

			// Downloads without playback; the intent path sends AUTOPLAY false and no
			// PendingIntent.
			case MENU_GROUP_ADD_TO_CACHE:
			{
				if (playlist == null) break;

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLive()) break;

				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.url, false);
				}
				else
				{
					Intent audioDownloadIntent = new Intent(
							"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					audioDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
							audioItem.url);
					audioDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

					startService(audioDownloadIntent);
				}
				break;
			}

			// Cancelling needs the connected cache service; without it nothing is sent.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist == null) break;
				if (audioCacheService == null) break;

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) break;

				audioCacheService.cancelDownload(audioItem.url);
				break;
			}

			// Both groups play the row; the toggle group does not pause a playing track.
			case MENU_GROUP_TOGGLE_PLAY_PAUSE:
			case MENU_GROUP_PLAY:
			{
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483594");
				break;
			}

			// Pausing acts only when the service plays this list and the row is the selected one,
			// so a stale menu cannot pause another track.
			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null &&
						playlist.isSameList(audioService.getPlaylist()) && playlist.isSelected(itemId))
				{
					audioService.errorCount = 0;
					audioService.setDirty(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null &&
						playlist.isSameList(audioService.getPlaylist()) && playlist.isSelected(itemId))
				{
					audioService.errorCount = 0;
					audioService.setDirty(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_GROUP_SEEK_TO_BEGINNING:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// On the playing row the service seeks to 0 and the cached position resets; on
					// other rows only the stored position resets, which needs the cache service.
					// Rows redraw only if something changed.
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isSelected(itemId))
					{
						audioService.errorCount = 0;
						audioService.setDirty(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not connected.
			case MENU_GROUP_DELETE_FROM_CACHE:
			{
				if (playlist == null) break;

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) break;

				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(audioItem.url);
				}
				else
				{
					Intent audioDeleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					audioDeleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
							audioItem.url);

					startService(audioDeleteIntent);
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Sets up views and listeners, restores saved state, then either loads, builds or waits for
	 * the playlist depending on whether the manager is already busy, and finally applies theme
	 * colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483594_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout;
		// if inflation yields nothing the stub is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The RecyclerView is required; setHasFixedSize is allowed because the list's own size
		// does not follow its contents.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A showing dialog or an unfinished lookup both count as pending track info, which decides
		// the age limit passed to loadPlaylist below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				trackInfoPending = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, expandable arrays load the saved file and show the refresh
		// action, while plain arrays are built into a playlist here and shown at once.
		if (!Audio483594_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio483594_track_types,
					R.array.Audio483594_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is one day; with track info pending the limit passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio483594/playlist_73";
				Playlist.Builder trackBuilder = builder.loadTracks(this, R.array.Audio483594_track_files,
						R.array.Audio483594_track_titles,
						R.array.Audio483594_track_descriptions,
						R.array.Audio483594_track_types);
				trackBuilder.orderType = Playlist.OrderType.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist once onStart
			// registers the receiver; only a fresh start recomputes whether the arrays are
			// expandable.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio483594_track_types, R.array.Audio483594_track_files);
			}
			if (Audio483594_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info
	 * loads; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Both OK and cancel clear the flag so a rotation does not
										// reopen the dialog.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling stops the running task and removes the dialog so the
								// next request builds a fresh one; without a task nothing happens.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingInfoItem = null;

									removeDialog(3);
								}
							}
						});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar with its icon or removed; the refresh item is kept
	 * only when needed, and a deferred spinner request starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null)
			{
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionItem != null)
				{
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and stops the blinker; the service was already unbound in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

	/**
	 * handled stays false for shuffle entries and unknown ids, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			// Always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The scroll row is saved first so the refreshed list reopens at the same place.
			case R.id.refresh:
			{
				// Save the list position.
				saveListPosition();

				// Load the next playlist for this type.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio483594");

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String status = "";

				// Prefers the service's now-playing text when it is prepared, plus the url of a
				// remote track; otherwise the selected row's text; the app name is the final
				// fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (status.length() > 0)
						{
							status += " ";
						}
						status += currentTrack.url;
					}
				}
				else if (playlist != null && playlist.getSelectedIndex() != -1)
				{
					status = buildListeningText(playlist.getSelectedItem());
				}

				if (status.length() == 0)
				{
					status = getString(R.string.listening_to,
							AppUtils.getAppName(this, fallbackTitleResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground and resets the retaining
	 * flag.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;

				String titleText;

				// Title is always shown, with track_has_no_title for an empty one; the artist,
				// album, year, stream and description sections each show heading, line and text
				// only when their text is non-empty.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					titleText = trackInfoTitle;
					if (titleText == null || titleText.length() == 0)
					{
						titleText = getString(R.string.track_has_no_title);
					}
					textView.setText(titleText);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling before layout has no content to move over.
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
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Live streams use StreamInfoTask, assets AssetInfoTask and everything else
			// RemoteInfoTask; each stores itself in trackInfoTask so it can be cancelled.
			case 3:
			{
				// This case is also called back after a screen rotation occurs.
				final AudioItem audioItem = pendingInfoItem;
				if (audioItem != null)
				{
					// For a live stream whose url matches lastBadHtml no fetch runs and the empty
					// result shows just title and description.
					if (audioItem.trackType.isLive())
					{
						if (isNewBadHtml(audioItem.url))
						{
							pendingInfoItem = audioItem;
							TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, audioItem);

							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {audioItem.url});
							break;
						}

						// We've gotten the html page for this url before.  Take
						//  short circuit and just say empty data set.
						onTrackInfoLoaded(audioItem, TrackInfo2.empty());
						break;
					}

					pendingInfoItem = audioItem;
					// TrackInfoCallback.java holds this step, but its name is the listener
					// interface other screens take (TrackInfoCallbackTypes.java), so it stays here.
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// Fields are filled before showDialog because onPrepareDialog(2) reads
							// them; refreshTrackInfoViews drops any old dialog first.
							removeDialog(3);
							resetTrackInfoFields();
							trackInfoTitle = audioItem.title;
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							refreshTrackInfoViews();
							showingTrackInfo = true;
							prepareTrackInfoDialog();
							showDialog(2);
						}
					};

					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;

						try
						{
							String fromUrl = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String partialPath = folder != null && !"".equals(folder) ?
									folder + "/" + fromUrl : fromUrl;

							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(partialPath)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and a
							// fallback task is posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoFallbackTask(this, audioItem));
							}
						}
						break;
					}

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] {audioItem.url});
					break;
				}

				if (handler != null)
				{
					// removeDialog must be called from the main thread.
					handler.post(new TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	/**
	 * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
	 * are checked; repeat falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int submenuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						submenuItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						submenuItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}
				}
				MenuItem submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from checkPermissionAndSetRingtone; only a first result of
	 * PERMISSION_GRANTED sets the sound, and any other code goes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable playlists are refreshed: EXPANDED status triggers a new expand, SAVED
	 * reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			// Re-expand the playlist or reload the saved one.
			PlaylistStatus status = Audio483594_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	 * Marks that the activity is being recreated with retained state; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys must match the ones onCreate reads, including "LastBad7Html" and
	 * "GettingTrackInfo".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a lookup is running, so onCreate reads null
		// otherwise.
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Scroll is captured only while the dialog shows; otherwise the key is absent and onCreate
		// restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady",
				this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the service if no bind is active or pending, registers the
	 * three local receivers, then refreshes the UI with whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service using BIND_AUTO_CREATE so that the service is fully
		//  running by the time onServiceConnected is called.
		// This bind will be released in onStop().
		if (!serviceBound && !bindPending)
		{
			// bindPending is set before bindService so a second onStart cannot bind again before
			// the connection arrives.
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to get updates for now playing text changes, playback state,
		//  position and track changes.
		if (audioServiceReceiver == null)
		{
			// These service actions are all handled by AudioServiceReceiver; the receiver is
			// created only when none is registered, and onStop nulls it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register to get updates for events that occur during ringtone save.
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Playlist load, save and expand events from the PlaylistManager.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, unbinds, unregisters all receivers and forgets cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio483594_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			// Unbinding happens only for a completed bind; the flags are reset so the next onStart
			// binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are forgotten so the next refresh looks them up again.
		titleView = null;
		seekBar = null;

		// Make sure progress spinner is turned off when activity stops.
		stopRefreshSpinner();
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background alone; the title text colour goes to
	 * applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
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
	 * Both ringtone outcomes are received but need no UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No action needed.
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
			{
				// No action needed.
			}
		}
	}

	/**
	 * Turns manager results into UI changes: a loaded or expanded list replaces the current one, a
	 * failed load starts an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A new playlist is ready
				boolean isCurrentPlaylistInService = true;
				// Computed before the field is replaced: true when the service exists and has no
				// list or the same list as the old one; with no service it is false.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
				{
					isCurrentPlaylistInService = false;
				}
				// The saved modes are applied to the incoming list so they override whatever modes
				// it carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio483594_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service sync, adapter swap, indicators and save run in that order, and
					// the service gets the list only if it followed the old one.
					syncServicePlaylist(playlist);

					// Get the new playlist into the list view
					refreshPlaylistView();
					updateIndicators();

					savePlaylist();
					if (isCurrentPlaylistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();

					// The refresh playback UI will reset blinking on the time.  Need to
					//  restart the blinker if the player was paused.
					if (audioService != null && isCurrentPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded.  Expand the list instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// A new playlist is ready
				boolean isCurrentPlaylistInService = true;
				// Same steps as for a loaded list, except no save since expanding already saves,
				// and the spinner stops even when no list arrived.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
				{
					isCurrentPlaylistInService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio483594_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Get the new playlist into the list view
					refreshPlaylistView();
					updateIndicators();

					if (isCurrentPlaylistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No action needed.
			}
			else if ("com.mivorio.dev805483.app912635.Audio483594.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra(
						"com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus constant;
					// only ERROR_EXPANDING leads to an action.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Turn off the refresh progress spinner.  Nothing has changed.
							stopRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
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
	 * Keeps the controls in step with the service, but every broadcast is ignored while the
	 * service plays a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Verify that the current playlist is the one that this service is using.
			if (!isCurrentPlaylistActive()) return;

			// After any state change the list redraws so rows show the new playing state.
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackStateString))
				{
					// Pause shows before playback starts so the user can stop a slow start;
					// position resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					// The title is blanked after a stop unless it already reads no_track.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// A full refresh restarts the one-second progress loop.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused shows the play button and makes the current time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
					{
						break;
					}
				}

				// Make sure the list is refreshed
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
					int position = intent.getIntExtra(
							"com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track, so stale text does not return after a
				// stop.
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
				// No action needed.
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title; a message without text is ignored.
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background scan that reconciles each playlist item's cache entry with the network and
	 * playback state and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio483594 activity;

		// Scan the playlist and verify that each item that is marked as being cached
		//  actually is cached and ready to go.
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;

			boolean anyChanges = false;
			// Nothing is scanned without a playlist and a connected cache service; each loop stops
			// early once the task is cancelled.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean activeNetworkOnWifi = NetworkState.isWifiConnected();
				boolean activeNetworkOnWwan = NetworkState.isMobileConnected();

				if (activity.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item so no row matches it.
					boolean isCurrentPlaylist = playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String playlistUrl = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(playlistUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
								// A metered entry stays cached only on Wi-Fi with its file on
								// disk; otherwise its cached flag is cleared.
								if (cacheItem.isMetered)
								{
									if (!(activeNetworkOnWifi && activity.hasCachedFile(cacheItem.fileName)))
									{
										// There is no cached file for this playlist item or the current
										//  cached file should not be used for metered streaming.
										activity.audioCacheService.setCached(playlistUrl, false);
										anyChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry is marked cached when on Wi-Fi with its
									// file present and reset to NONE otherwise; both count as a
									// change.
									if (activeNetworkOnWifi && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(playlistUrl, true);
									}
									else
									{
										activity.audioCacheService.setState(playlistUrl, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (activeNetworkOnWwan && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLive())
									{
										// Cancel queued downloads of non-live tracks.
										activity.audioCacheService.download(item.url, false);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentItem))
								{
									// Cache item is indicating that it is playing or streaming
									//  but it isn't the track that is playing or the service
									//  is playing a different playlist.
									activity.audioCacheService.setState(playlistUrl, CacheItem.CacheState.STOPPED);
									anyChanges = true;
								}
							}

							// For the playing row, playing becomes STREAMING or PLAYING and paused
							// becomes PAUSED; any other service state leaves the entry unchanged
							// and skips the change flag.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(playlistUrl, newState);
								anyChanges = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags are reconciled; rows that need no
					// update continue without setting the change flag.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String playlistUrl = item.url;
							if (activity.audioCacheService.contains(playlistUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
								if (cacheItem.isMetered)
								{
									if (activeNetworkOnWifi && activity.hasCachedFile(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setCached(playlistUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activeNetworkOnWifi && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(playlistUrl, true);
									}
									else
									{
										activity.audioCacheService.setState(playlistUrl, CacheItem.CacheState.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			}

			return anyChanges;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Rows redraw only when the scan finished, changed something and the list view still
		 * exists.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean)result;

			// Make sure the list is refreshed
			if (!isCancelled() && anyChanges && activity.recyclerView != null)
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
