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
 * Registers itself as the click listener for the control buttons and as the adapter's item and
 * context-menu listener, so row taps arrive at onTrackSelected and long presses at
 * onCreateTrackMenu.
 */
public class Audio609968 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
		AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track list is managed by Audio609968_PlaylistManager; decides whether onStop
	 * saves the list and whether onRestart reloads or expands it. Kept across recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0; each of those paths
	 * clears it after acting.
	 */
	private boolean resumeOnLoad;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false it is removed
	 * from the options menu.
	 */
	private boolean showShareMenu = true;
	private boolean retainingInstance;
	/**
	 * The refresh action from the options menu, or null before the menu exists or when the refresh
	 * action was removed; showRefreshProgress falls back to progressPending while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress was asked for before refreshItem existed; onCreateOptionsMenu
	 * shows the progress once the item is found. Cleared whenever the progress is shown or hidden.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; set from playlistExpandable in onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists yet, so it
	 * survives recreation through the saved state and lets updatePlaybackUi tell whether a real
	 * title is already shown.
	 */
	private String statusText;
	/**
	 * The background task fetching info for pendingItem; cancelled when the connecting dialog is
	 * cancelled or the activity is destroyed, and cleared when its result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable across recreation, and
	 * onPrepareDialog reads it to decide which fetch task to start.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL whose info fetch reported status code -3 or -1; isNewHtml returns false for it,
	 * so the connecting dialog shows empty info instead of fetching again. Written from the
	 * download listener and kept in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Index handed to AppUtils.getAppTitle when the share text falls back to the app title.
	 */
	int defaultTitleIndex = -1;
	/**
	 * Each flag gates both the matching context menu entry and its handling in
	 * onContextItemSelected, so turning one off hides the entry and also ignores a selection from
	 * that group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list position remembered while a
	 * permission dialog or the system settings screen is open; -1 in both means nothing is
	 * pending. The dialog, permission-result and settings-result handlers reset both to -1 once a
	 * request ends.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; the service
	 * connection or a list refresh acts on it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastDisplayRotation = -1;
	/**
	 * Current phase of the elapsed-time blink; flipped by the blinker runnable on each tick.
	 */
	private boolean blinkState = false;
	private static boolean firstLaunch = true;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
		return getString(R.string.Audio609968_activity_title);
	}

	/**
	 * Builds the screen in a fixed order: the control bar is inflated and wired first, then the
	 * track list and layout manager, then saved dialog and title state is restored, and only then
	 * is the playlist loaded or built, because building a non-expandable list calls
	 * refreshTrackList, which needs trackList and layoutManager in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609968_activity_title);

		// Inflate the music controls panel, if the layout has one
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it rather than
			// taking a new one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields so updatePlayPauseButtons can swap their visibility
		// without another lookup; here the fields are still null from construction.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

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

		// The layout must contain the recycler; there is no null check here, and later code calls
		// trackList methods directly.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Set when a track info dialog was open or a fetch was pending before recreation; it
		// forces the playlist load below to use a maximum age of 0.
		boolean restoreDialog = false;

		// Keys read here must match those written in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle looks the title view up on demand, so the restored title is shown as
			// soon as it is read.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Intent extras are read only on a fresh start, so a recreated activity does not auto-play
		// the requested track a second time.
		Intent i = getIntent();
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		resumeOnLoad = false;

		// If the manager is already loading, this instance waits for the broadcast from that load
		// instead of starting another.
		if (!Audio609968_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.canExpand(this,
					R.array.Audio609968_track_types, R.array.Audio609968_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist; it is expanded later, if necessary
				long maxAgeMillis = (!showingTrackInfo && !restoreDialog) ? 1000 * 60 * 60 * 24 : 0;
				loadPlaylist(maxAgeMillis);

			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the same id, source, modes and owner that expandPlaylist gives its seed list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio609968/playlist_15";
				builder = builder.withResources(this, R.array.Audio609968_track_files,
						R.array.Audio609968_track_titles,
						R.array.Audio609968_track_descriptions,
						R.array.Audio609968_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();

				// Creates the adapter on first use; audioService is still null at this point, so
				// the auto-play part of refreshTrackList waits for the service connection.
				refreshTrackList();
			}

		} else {
			// A load operation is already in progress, so wait for it to finish.
			if (savedInstanceState == null) {
				// On recreation playlistExpandable and refreshNeeded already came from the saved
				// state, so they are recomputed only on a fresh start.
				playlistExpandable = Playlist.canExpand(this,
						R.array.Audio609968_track_types, R.array.Audio609968_track_files);
				refreshNeeded = playlistExpandable;
			}

			// The options menu does not exist yet, so this only sets progressPending for
			// onCreateOptionsMenu to act on.
			if (Audio609968_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastDisplayRotation = d.getRotation();
		}

		// Passing -1 takes the foreground color from the toolbar theme; onToolbarSwatchReady may
		// later apply swatch colors.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to load the saved playlist file; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles only
	 * while registered between onStart and onStop.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.LOAD",
				null, Audio609968.this, Audio609968_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609968_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Binds AudioService with BIND_AUTO_CREATE unless a connection exists or is in progress;
	 * serviceBinding keeps a second bind from starting before onServiceConnected runs. Each
	 * receiver field is null after onStop, so the receivers are registered again on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
					null, Audio609968.this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service may have connected, so it works from whatever audioService holds
		// now; onServiceConnected calls it again once the binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Writes the list scroll position and the playlist's playback state and index to the
	 * activity's preferences each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For an expandable list, reacts to the manager's stored status: EXPANDED triggers a fresh
	 * expansion and SAVED reloads the file with a one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio609968_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// A save already running is not repeated; otherwise the current playlist is handed to the
		// manager and written out.
		if (playlistExpandable && !Audio609968_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelled with interruption, and the sync loops check isCancelled on each track, so a
		// running sync stops early.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only when connected; the audioService reference itself is kept until onDestroy.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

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

		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
		// after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels any pending info fetch and stops the blinker before the base class tears the
	 * activity down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every value here is read back in onCreate under the same key. The dialog's scroll offset is
	 * taken from the live view only while the track info dialog is showing; otherwise no offset is
	 * written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View subView = trackInfoView.findViewById(R.id.scrollview);
			if (subView != null) {
				trackInfoScrollY = subView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called on return from the system write-settings screen. If writing is now allowed, the
	 * remembered request continues into the storage permission step; if not, the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					requestSaveAccess(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestSaveAccess and map to ringtone types 1, 2 and 4,
	 * so code 3 (alarm) becomes type 4. The pending position is used before both pending fields
	 * are reset, whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For track info it writes the stored
	 * title and shows or hides each of the five sections by whether its value is non-empty; for
	 * the connecting dialog it starts the background fetch that later replaces it with the track
	 * info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					// A null or empty title falls back to the track_has_no_title string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				// Each section has a heading, a separator line and a value; all three are shown
				// together for a non-empty value and hidden together otherwise. The same pattern
				// repeats for album, year, stream stats and description.
				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View bullet = trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				bullet = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				bullet = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				bullet = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				bullet = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);

						// The scroll offset is applied from a post because the description text
						// has just changed and the scroll view has not laid it out yet; this
						// restores the offset kept in trackInfoScrollY across recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (bullet != null) {
						bullet.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

			}

		} else if (id == DIALOG_CONNECTING) {
			// Chooses how to fetch info: a live stream goes through StreamInfoTask, a local asset
			// through AssetInfoTask, and anything else through RemoteInfoTask. Each path returns
			// early, so the failure toast at the end runs only when no item is pending.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A URL that failed before is not fetched again; the dialog goes straight to
					// empty info instead.
					if (isNewHtml(item.url)) {
						pendingItem = item;
						DownloadListener2 listener = new DownloadListener2() {
							@Override
							public void onTrackInfoDownloaded(TrackInfo2 result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onDownloadStatus(String url, int code) {
								// Only codes -3 and -1 keep the url, so it isn't asked again.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					// Passing TrackInfo.empty() makes showTrackInfo show only the item's title and
					// description, with no stream stats.
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				pendingItem = item;
				// Shared by the asset and remote tasks. It clears the task and pending item before
				// showing the dialog, so a recreation after this point does not restart the fetch;
				// the title and description still come from the item.
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						// The file's tags; title and description come from the item.
						removeDialog(DIALOG_CONNECTING);
						trackInfoTask = null;
						pendingItem = null;
						trackInfoTitle = item.title;
						trackInfoArtist = result.artist;
						trackInfoAlbum = result.album;
						trackInfoYear = result.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				// Local items are read from the app's assets through a file descriptor.
				if (item.isLocal()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String url = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined to the item URL: folder
						// "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty folder uses
						// the URL alone.
						String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						// If openFd throws IOException, the catch below shows a dialog with just
						// the item's own title and description.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						return;

					} catch (IOException iex) {
						iex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						// The item's own info is shown from a post, not directly, so the dialog is
						// not torn down while it is still being prepared.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_CONNECTING);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Any item that is neither live nor local is treated as a remote file and its URL
				// handed to RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.url});
				return;
			}

			// With no item to look up, the connecting dialog is removed and a toast reports the
			// failure.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_CONNECTING);
						Toast.makeText(Audio609968.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Creates the two managed dialogs this activity owns and leaves other ids to the base class.
	 * The track info dialog's content view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields; closing it by OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Pass null as the parent view because it's going in the dialog layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			}
			break;

			case DIALOG_CONNECTING: {
				// When a fetch task exists, cancelling the progress dialog cancels the task and
				// removes the dialog, so the next showDialog builds and prepares a fresh one.
				final ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_CONNECTING);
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
	 * Inflates the options menu; the share and refresh entries are kept or removed by
	 * showShareMenu and refreshNeeded, and refresh progress requested earlier is shown now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu on to the base class's three-argument overload together with the
		// inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entry that matches the current modes each time the menu opens: SEQUENTIAL
	 * checks "off" and any other shuffle mode checks "on"; repeat maps ALL_TRACKS and ONE_TRACK to
	 * their entries and anything else to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(selectedId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(selectedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions; items left with result false, including the shuffle entries, are
	 * also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// Refresh saves the scroll position first so refreshTrackList can restore it when the
		// expanded list arrives.
		case R.id.refresh: {
			// Save the scroll position so we can restore it when done
			saveListScroll();
			expandPlaylist();

			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", "Audio609968");
			result = true;
		}

		break;

        // Share text comes from the service's current track when it has one: "listening to" with
        // the title, unless the title equals the no-track string, followed by the URL for
        // shareable items. Without a service track the activity's current item is used, and an
        // empty result falls back to the app title.
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String itemTitle = audioService.currentTitle();
                if (itemTitle != null && itemTitle.length() > 0 &&
                        !itemTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, itemTitle);
                }

                AudioItem it = audioService.currentItem();
                if (it != null && it.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += it.url;
                }
            } else {
                if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
            }

            if (text.length() == 0) {
				text = getString(R.string.listening_to,
                        AppUtils.getAppTitle(this, defaultTitleIndex));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

            result = true;
        }

        break;

        case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.stopAction(),
						null, Audio609968.this, audioService.getClass());
				startService(intent);
			}
			result = true;
		}

			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Reports that there is no current track and consumes the click.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		// Repeat items are consumed only when a playlist exists; otherwise the base class gets
		// them.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		default:
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Reloads the content ad into the same container used in onCreate when the base class signals
	 * a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 leaves the control bar color unchanged; the foreground color, or -1 for
	 * the theme's own, is then applied to the control icons and texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * The bound service, taken from the binder in onServiceConnected; null until the first
	 * connection and after onDestroy, but kept across onStop, so callers check it for null and use
	 * isPlayingThisPlaylist to tell whether it is on this list.
	 */
	private AudioService audioService;
	/**
	 * serviceConnected is true between onServiceConnected and unbinding or disconnection;
	 * serviceBinding marks a bind call that has been started.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's own playlist. After the service connects on the same list, this field holds
	 * the service's instance, so index and mode changes made by either side are seen by both.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A cache sync task, if one is set; onStop cancels it and clears the field.
	 */
	private Audio609968.CacheSyncTask cacheTask;
	private AdLoader adLoader;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * -1 is 0xFFFFFFFF, so masking gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255). These
	 * colors apply until applyToolbarColors replaces them.
	 */
	private int accentColor = -1 & 0xDFFFFFFF;
	private int inactiveColor = -1 & 0xDFFFFFFF;
	/**
	 * Last background color from the toolbar swatch, also applied to the control bar.
	 */
	private int toolbarColor;

	// A color of -1 means the foreground color is taken from the toolbar theme
	private void applyToolbarColors(int foregroundColor) {

		// Takes the accent color from the argument or, for -1, from the toolbar theme's
		// foreground, then derives the inactive color from the accent. Play, pause, previous, next
		// and the title and time texts take the accent; the shuffle and repeat indicators take the
		// inactive color until updateShuffleIndicator or updateRepeatIndicator recolors them. With
		// -1 and no toolbar theme attribute, the previous accent is kept.
		if (foregroundColor == -1) {

			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}

		} else {
			accentColor = foregroundColor;
		}

		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playArrow = (ImageView) findViewById(R.id.play);
		if (playArrow != null) {
			playArrow.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pausePlay = (ImageView) findViewById(R.id.pause);
		if (pausePlay != null) {
			pausePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(accentColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}
	}

	/**
	 * Ignores null or empty messages and reuses one Toast, updating its text for each new message.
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
	 * Routes control bar taps. Previous and next go to the service only when it is playing this
	 * playlist; otherwise they move the playlist's own current index and redraw the list, and with
	 * no playlist they show an error toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and asks it to start at the playlist's
			// current index, or 0 with no playlist; nothing happens while audioService is null.
			if (id == R.id.play) {
				// Start playing music
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.nextIndex = 0;
					Intent intent = new Intent(audioService.playAction(),
							null, Audio609968.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
							(playlist != null ? playlist.currentIndex() : 0));
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio609968");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.pauseAction(),
							null, Audio609968.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.stopAction(),
							null, Audio609968.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.prevAction(),
							null, Audio609968.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.nextAction(),
							null, Audio609968.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
					// SEQUENTIAL switches to SEQUENTIAL.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// new mode with a toast.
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
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. It does
	 * nothing if the layout has no seek bar; when the service is not playing this playlist it
	 * resets everything to the idle no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.duration());

					// The title is replaced only when no title view is cached, no status is
					// stored, or the no-track text is showing, so a now-playing text received by
					// broadcast is not overwritten.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.currentTitle());
					}

					int position = audioService.position();
					// A position of -1 from the service is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.duration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second progress updates; progressRunnable keeps
					// rescheduling itself only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is the one playing; the time
				// text follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter trackAdapter = trackList.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause when playing and the service is on this playlist,
	 * play otherwise. Missing buttons are looked up again and skipped if the layout lacks them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the layout has no title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Both time setters cache their view on first use and do nothing if the layout lacks it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Zeroes the seek bar and elapsed time, leaving the total time as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;
	private TextView titleView;

	/**
	 * True only when a service is bound, this activity has a playlist, and the service's current
	 * playlist is the same list by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.currentPlaylist());
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Stops the blinking and leaves the current time visible
	private void stopBlinking() {
		// When currentTimeView has not been looked up yet, the blinker is left as it is.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; because blinkState
	 * starts false, the first tick hides it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created with the activity on the main thread; dialog changes from fetch callbacks are posted
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position into the seek bar and reschedules itself 1000 ms later while the
	 * service is playing, so the updates end on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.position();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Receives the service once bound. It refreshes the controls, restarts blinking for a paused
	 * track on this list, reconciles the playlists and then runs any pending auto-play, in that
	 * order so playTrack sees the reconciled list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder must be a ServiceBinder whose serviceRef holds the service; any other
			// binder type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceConnected = true;

			updatePlaybackUi();

			// Resuming a paused service, so set the blinker running
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.playbackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPl = audioService.currentPlaylist();
				// A service with no tracks gets this playlist; a service already on the same list
				// keeps its own instance, which replaces this activity's copy and the adapter's,
				// so both work on one object. A service on a different list is left alone here.
				if (currentPl == null || currentPl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.nextIndex = 0;
					audioService.prepareForStart(false);

				} else if (playlist.isSamePlaylist(currentPl)) {
					playlist = currentPl;
					audioService.nextIndex = 0;
					audioService.prepareForStart(false);
					AudioListAdapter trackAdapter = (AudioListAdapter) trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.setPlaylist(currentPl);
					}
				}

				// The AutoPlayTrack extra wins over resumeOnLoad; both are cleared after one play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumeOnLoad = false;

				} else if (resumeOnLoad) {
					playTrack(0);
					resumeOnLoad = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceConnected = false;
		}
	};

	/**
	 * Null unless cacheConnection has connected; callers check for null, and several fall back to
	 * sending an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * On connection, selects the shared cache file and merges in this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio609968_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			adLoader = null;
		}
	};

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Makes index the playlist's current track and asks the service to play it. The item is taken
	 * from the adapter, so nothing plays without an adapter, without an item at that index, or
	 * without a service. If the service is not connected the same play intent is used to bind it;
	 * otherwise the controls are refreshed at once.
	 */
	private void playTrack(int index) {
		AudioItem selectedTrack;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter trackAdapter = (AudioListAdapter) trackList.getAdapter();
		if (trackAdapter != null) {
			selectedTrack = trackAdapter.getItem(index);
		} else {
			selectedTrack = null;
		}

		if (selectedTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.nextIndex = 0;
			audioService.prepareForStart(false);

			Intent intent = new Intent(audioService.playAction(),
					null, Audio609968.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio609968");
		}
	}

	/**
	 * The group id encodes the action and the item id carries the list position, which
	 * onContextItemSelected decodes: 6 is track info, 1 ringtone (only with telephony), 2
	 * notification sound, 3 alarm sound and 4 share. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; an id of -1 is not a track position, so it goes to the
		// base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 first need permission to write system settings;
		// requestWriteSettingsPermission opens the settings screen and onActivityResult picks the
		// request up again. With that permission, requestSaveAccess checks storage permission and
		// then sets the sound.
		switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSaveAccess(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSaveAccess(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSaveAccess(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null) {
                        // Share text for a single item comes from buildNowPlayingText; no playlist
                        // or no item shows an error toast instead of sharing.
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
								AppUtils.getAppTitle(this, defaultTitleIndex));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_CONNECTING);
                    }
                }
                break;

            // Downloads a remote, non-live item and plays it once downloaded. The play request
            // travels as a PendingIntent to AudioService with the track index, playlist id,
            // manager prefix, title and a second PendingIntent that reloads the saved playlist.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.source.isLive()) {
                        // PendingIntent.getService returns the same PendingIntent for an equal
                        // intent and request code, so fresh codes from IdGenerator keep each
                        // download's play request and load request separate.
                        int requestCode = IdGenerator.next();

                        Playlist selectedPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent pendingServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            // Store the playlist id in case the current playlist changes
                            // while the file is downloading.
                            pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                    selectedPlaylist.id);
                        }
                        pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609968_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio609968_PlaylistManager.createLoadIntent(this,
                                "Audio609968_playlist.json");
                        PendingIntent load = PendingIntent.getService(this, IdGenerator.next(),
                                loadPlaylistIntent, 0);
                        pendingServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", load);
                        PendingIntent pendingService = PendingIntent.getService(this,
                                requestCode, pendingServiceIntent, 0);

                        if (pendingService != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is started by intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(selectedItem.url, false,
                                        true, pendingService);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingService);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio609968");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads a remote, non-live item without playing it afterwards.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
            }
            break;

            // Both groups start playback of the selected row.
            case 14:
            case 15: {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609968");
                break;
            }

            // Pause and stop are sent only when the service is playing this playlist and the
            // selected row is its current item; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                        playlist.isCurrentItem(position)) {
                    audioService.nextIndex = 0;
                    audioService.prepareForStart(false);
                    Intent intent = new Intent(audioService.pauseAction(),
                            null, Audio609968.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                        playlist.isCurrentItem(position)) {
                    audioService.nextIndex = 0;
                    audioService.prepareForStart(false);
                    Intent intent = new Intent(audioService.stopAction(),
                            null, Audio609968.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Resets a track to its start. For the service's current track it also seeks to 0; for
            // other tracks only the cache progress is reset, which needs the bound cache service.
            // The list is redrawn only when something changed.
            case 18: {
                boolean shouldRefresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                            playlist.isCurrentItem(position)) {

                        audioService.nextIndex = 0;
                        audioService.prepareForStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.urlAt(position), 0);
                        }

                        shouldRefresh = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.urlAt(position), 0);

                            shouldRefresh = true;
                        }
                    }

                    if (shouldRefresh) {
                        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the item's cached file directly or, without a bound cache service, by
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.url);

                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
            return super.onContextItemSelected(item);
        }

        // Each group handled above consumes the selection, including ones skipped because their
        // flag is off.
        return true;
	}

	// Builds the "listening to" text for sharing an item
	private String buildNowPlayingText(AudioItem item) {
		// Builds share text as "listening to" around the title with artist, album and year in
		// parentheses. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album
		// "B" and year "2001" without artist give "Song (B, 2001)"; year alone gives "Song
		// (2001)". Shareable items append a space and the URL; with no title the URL alone is
		// used, and a null item yields the format with empty text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				if (item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}

			} else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Continues a ringtone request once system settings may be written. Without storage permission
	 * it either explains first, when the system advises a rationale, or requests it straight away,
	 * and onRequestPermissionsResult finishes the request. With permission it maps request codes
	 * 1, 2, 3 to ringtone types 1, 2, 4 at once and clears the pending request.
	 */
	private void requestSaveAccess(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio609968.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionRequest);
								} else {
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode) {
		case 1:
			setRingtone(position, 1);
			break;

		case 2:
			setRingtone(position, 2);
			break;

		case 3:
			setRingtone(position, 4);
			break;

		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Stores the request and asks the user to allow settings writes; OK opens the system
	 * write-settings screen for this package, whose result returns to onActivityResult, while the
	 * other button or cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						} else {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, so listeners check for BUTTON_POSITIVE to tell OK from
	 * Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Ringtone types: 1 = ringtone, 2 = notification, 4 = alarm
	private void setRingtone(int position, int type) {
		// Checks in order that external storage is mounted, a playlist exists, the position holds
		// an item, the item is not a live stream and, for type 1, that the device has telephony,
		// showing a toast and stopping at the first failure. Otherwise SetRingtoneService receives
		// the item, the playlist folder and the type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
	 * Before API 23 there is no runtime write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Shows the progress indicator on the refresh action, or defers it until the menu exists
	private void showRefreshProgress() {
		// Expanding the refresh item's action view shows the progress; the deferred flag is
		// cleared once it is shown.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and clears any deferred request in every
	 * case.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist, then restores the
	 * saved scroll position. With a playlist and a bound service it then runs any pending
	 * auto-play.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609968));
		} else {
			AudioListAdapter trackAdapter = (AudioListAdapter) trackList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.currentPlaylist());

				// The track plays only when the service reports active, or when it is paused on
				// another list; a service paused on this list stays paused. Example: AutoPlayTrack
				// 3 with the service paused on this same list plays nothing, and autoPlayTrack
				// still returns to -1.
				if (audioService.isActive() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else {
				// Without a pending resume there is nothing to start.
				if (!resumeOnLoad) {
					return;
				}

				boolean isSameList = playlist.isSamePlaylist(audioService.currentPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			resumeOnLoad = false;
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist loaded) {
		// When the service's current list neither matches the activity's previous list nor is the
		// same list as loaded, the service is left untouched. Otherwise, if it does not match the
		// previous list, the service's current track is located in loaded and made current; loaded
		// then takes the service's playback state before the service is given it.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.currentPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(loaded)) {
						return;
					}

					// The service list's own index is kept when it still points at the service's
					// current item. Otherwise the item is searched in loaded, first as an item and
					// then by URL: an item found at position 5 gives index 5, and a miss gives -1,
					// which leaves loaded's index unchanged.
					int index = current.currentIndex();
					if (index == -1 || !AudioItem.sameTrack(current.itemAt(index), audioService.currentItem())) {
						AudioItem currentItem = audioService.currentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playbackState = audioService.playbackState();
			}
			audioService.setPlaylist(loaded);
			audioService.nextIndex = 0;
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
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
	 * Acts on the manager's broadcasts. A loaded or expanded list replaces this activity's
	 * playlist while keeping the current shuffle and repeat modes, is synced to the service and
	 * redrawn; a list that could not be loaded is expanded from resources instead; a failed
	 * expansion stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Check if the audio service is playing this list
				boolean resumePlayback = true;
				// Decided before the playlist field changes: playback is handed over when the
				// service has no list or is on the same list, and not when there is no service or
				// it is on another list.
				if (audioService == null ||
						(audioService.currentPlaylist() != null &&
						!audioService.currentPlaylist().isSamePlaylist(playlist))) {
					resumePlayback = false;
				}

				// Read before the swap, so the current modes survive a load that carries other
				// values.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio609968_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again right away through the manager.
					savePlaylist();

					// When the service had no list or was on this one, it is given this exact
					// instance again after the sync.
					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.nextIndex = 0;
					}

					updatePlaybackUi();

					// Resuming a paused service, so set the blinker running
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.playbackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so a new one is expanded from the resource
				// arrays; its result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Check if the audio service is playing this list
				boolean resumePlayback = true;
				if (audioService == null ||
						(audioService.currentPlaylist() != null &&
						!audioService.currentPlaylist().isSamePlaylist(playlist))) {
					resumePlayback = false;
				}

				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio609968_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.nextIndex = 0;
					}
				}

				// Expansion is over, whether or not a playlist came back.
				hideRefreshProgress();

			} else if (!"com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the main thread: the
	 * connecting dialog is removed and the track info dialog shows the item's title and
	 * description. Real stream info adds its description to the title after a blank line and
	 * builds a stats text with online status, current and unique listeners, peak, maximum and
	 * bitrate; artist, album and year are blank here.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_CONNECTING);

					String shoutcast;

					// TrackInfo.empty() is compared by reference, so only that exact instance
					// counts as no info.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						trackInfoTitle = info.description().length() > 0
								? item.title + newLine + newLine + info.description() : item.title;

						StringBuilder sb = new StringBuilder(
								getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcast = sb.toString();

					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's current playlist,
	 * shuffling each when the mode is SHUFFLE, then updates the indicator, saves the mode and
	 * shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.currentPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is not shuffled again when hasSameItems reports it holds the same
			// items as this playlist, which was just shuffled; with no activity playlist it is
			// shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameItems(playlist) : true)) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// Saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist or
				// service value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. An empty seed list
	 * with the fixed id, source, modes and owner is set in the manager first, then the EXPAND
	 * request is sent with the array ids, the file name and save-after-expanding set. Progress
	 * stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
	 */
	private void expandPlaylist() {

		Intent expand = new Intent("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio609968_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio609968/playlist_15";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();

		Audio609968_PlaylistManager.setCurrentPlaylist(builder.build());

		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio609968_track_files);
		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio609968_track_titles);
		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609968_track_descriptions);
		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609968_track_types);
		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609968_playlist.json");
		expand.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		showRefreshProgress();
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE uses the accent color and
	 * leaves the icon as it is.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; only OFF uses
	 * the inactive color. For ALL_TRACKS the colorPrimary filter is replaced by the accent filter
	 * at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, then updates the indicator, saves the
	 * mode under REPEAT_MODE and shows the message if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference decides the mode: loadSavedShuffleMode returns SEQUENTIAL when nothing
	 * is stored, so the playlist and service values are used only if the preferences object is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();

		if (result == null) {
			result = Playlist.ShuffleMode.SEQUENTIAL;

			if (playlist != null) {
				result = playlist.shuffleMode;

			} else if (audioService != null) {
				result = audioService.shuffleMode();
			}
		}

		return result;
	}

	/**
	 * Same order as getShuffleMode: the saved value, which defaults to OFF, decides whenever
	 * preferences exist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();

		if (result == null) {
			result = Playlist.RepeatMode.OFF;

			if (playlist != null) {
				result = playlist.repeatMode;

			} else if (audioService != null) {
				result = audioService.repeatMode();
			}
		}

		return result;
	}

	/**
	 * Preference file name used by the mode getters and setters; it is separate from the activity
	 * preferences that hold the scroll position.
	 */
	private static final String ACTIVITY_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String name = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String name = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}

		return result;
	}

	/**
	 * Reads the index from the activity's own preferences, a file named after the activity class,
	 * and scrolls there; 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, as with an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playlist's playback state and current index are saved together with
						// the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False for null and for the URL that last failed.
	 */
	private boolean isNewHtml(String htmlText) {
		return htmlText != null && !htmlText.equals(lastBadHtml);
	}

	/**
	 * Content view of the track info dialog, set when the dialog is created.
	 */
	View trackInfoView;

	/**
	 * Saved and restored with the activity; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Values shown by the track info dialog; they are saved in the instance state so the dialog
	 * can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Managed dialog ids handled by onCreateDialog and onPrepareDialog; other ids go to the base
	 * class.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_CONNECTING = 3;

	/**
	 * Puts the playlist in the manager's static slot and then sends SAVE with the file name; the
	 * PLAYLIST_SAVED broadcast that may follow causes no action here.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev805483.app912635.Audio609968.PlaylistManager.action.SAVE",
				null, Audio609968.this, Audio609968_PlaylistManager.class);

		save.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609968_playlist.json");

		Audio609968_PlaylistManager.setCurrentPlaylist(playlist);

		startService(save);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache state of each track in line with the network and the player

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Reconciles each track's cache entry with the network and the player in the background
		 * and reports whether anything changed. The activity field must be set before execute,
		 * since doInBackground reads it without a null check.
		 */
		Audio609968 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist list = activity.playlist;
			boolean isModified = false;

			if (list != null && activity.audioCacheService != null) {
				// Wi-Fi allows keeping downloaded files; being online at all allows queued
				// downloads to start.
				boolean canRetain = NetworkState.isWifi();
				boolean canDownload = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.currentPlaylist());

					// When the service is on another list no track counts as current, and the
					// !sameList tests below skip the current-track handling.
					AudioItem currentItem = sameList ? activity.audioService.currentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}

						String url = item.url;
						boolean isCurrentTrack = item.isSameTrack(currentItem);

						if (activity.audioCacheService.isInCache(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// A retained entry is released unless on Wi-Fi with its file present;
							// a downloaded, unretained entry is retained under those conditions
							// and otherwise reset to NONE.
							if (cacheItem.retained) {
								if (!(canRetain && activity.hasCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setRetained(url, false);
									isModified = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canRetain && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setRetained(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								isModified = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued remote, non-live items start downloading when online; a
							// PLAYING or STREAMING entry that is not the service's current track
							// on this list becomes STOPPED.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.source.isLive()) {
									activity.audioCacheService.download(item.url, false);
								}

							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								isModified = true;
							}
						}

						// Only the service's current track on this list goes on to receive a
						// playback state.
						if (!sameList || !isCurrentTrack) {
							continue;
						}

						CacheItem.CacheState newState;

						// Playing becomes STREAMING or PLAYING by the service's streaming flag,
						// paused becomes PAUSED, and any other state leaves the entry as is.
						if (activity.audioService.isPlaying()) {
							newState = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

						} else if (activity.audioService.isPaused()) {
							newState = CacheItem.CacheState.PAUSED;

						} else {
							continue;
						}

						activity.audioCacheService.setStatus(url, newState);
						isModified = true;
					}

				} else {
					// Without a service only retention is reconciled; playback states are left
					// alone.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}

						String url = item.url;

						if (activity.audioCacheService.isInCache(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if (cacheItem.retained) {
								if (canRetain && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setRetained(url, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (canRetain && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setRetained(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}

							isModified = true;
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return isModified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the list only when the sync changed something and was not cancelled.
			if (!isCancelled() && result && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Receivers

	private Audio609968.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null while unregistered; onStart registers only the null ones and
	 * onStop clears them.
	 */
	private Audio609968.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio609968.SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Updates the controls from the service's broadcasts, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state) {
				case Preparing:

					if (audioService != null) {
						setTrackTitle(audioService.currentTitle());
					}
					// While preparing, pause is shown and the elapsed time restarts at 0:00.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is blanked, unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no-track string; a non-empty text arriving while the
				// service is stopped and a title is shown blanks the title instead.
				String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.playbackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}

				setTrackTitle(title);

			} else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title when present.
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
