/*
 * Runs a playlist screen that plays tracks through a bound AudioService and mirrors its state in a
 * seek bar, play and pause buttons, a title line and a RecyclerView of tracks. The playlist is
 * either built at once from resource arrays in onCreate, or loaded and expanded by
 * Audio483674_PlaylistManager, whose results arrive as local broadcasts at
 * PlaylistManagerReceiver. Playback changes arrive at AudioServiceReceiver. onStart binds the
 * service and registers the receivers, and onStop undoes both. Shuffle and repeat modes are stored
 * in shared preferences and pushed to both the screen's playlist and the service's. Context-menu
 * actions set a track as a ringtone, notification or alarm sound after permission checks, share
 * it, manage its cache entry, or open a track-info dialog that background tasks fill.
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

public class Audio483674 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
	static private boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last tint source colour passed to onToolbarSwatchReady, which paints the music controls
	 * background with it.
	 */
	private int toolbarColor;
	/**
	 * Copy of the title line's text, set only through setTitleText and saved across recreation, so
	 * checks against the "no track" string can run without reading the view.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * hold a reference after onStop has unbound; most uses guard with a null check or with
	 * isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects. While it is null, the download, download-and-play and
	 * delete actions start AudioCacheService with an intent instead, and the cancel and
	 * reset-position actions skip the cache.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated again each time that dialog is created; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured on save and reapplied
	 * after the description text is set, so a rotated screen reopens the dialog where the user
	 * left it.
	 */
	int trackInfoScrollY;
	/**
	 * The info fields from here down are what dialog 2 shows. applyTrackInfo sets them, and
	 * onSaveInstanceState and onCreate carry them across recreation under the "TrackInfo..." keys.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String trackInfoYear;
	// The file's comment tag, kept by the screen's own tag listener; the info dialog has no
	// section for it.
	String infoComment;
	/**
	 * Multi-line stream status text built by applyTrackInfo, shown in the dialog's shoutcast
	 * section and saved under "TrackInfoShoutcast".
	 */
	String infoDetails;
	/**
	 * Body of the dialog's last section; applyTrackInfo puts the item's description here and
	 * applyTrackInfoFields can replace it with infoUrl.
	 */
	String trackInfoDescription;
	// The item's URL, which the callback files set along with the fields; applyTrackInfoFields hands it to
	// the description line.
	String infoUrl;
	/**
	 * Item whose info is being looked up. The track-info menu action sets it before opening dialog
	 * 3, and it is saved as a parcelable, so a recreated screen that reshows dialog 3 starts the
	 * lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelling dialog 3 or destroying the screen cancels it, and
	 * showTrackInfo clears it once a result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Declared volatile, so a write made on another thread is seen by isNewHtml on the main
	 * thread. A live stream whose URL equals this value skips the network lookup.
	 */
	volatile String failedTrackUrl;
	/**
	 * True when the resource arrays call for a playlist the manager loads and expands; onStop then
	 * saves the playlist file and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first service connection or adapter refresh that has both a playlist and a
	 * service starts track 0, and then clears it.
	 */
	private boolean startFromBeginning;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only when needRefresh held as the menu was built; its action view is
	 * expanded as a busy indicator while the playlist expands.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh request made before the options menu existed, so onCreateOptionsMenu can
	 * expand the action once refreshItem is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is open; its OK button and cancel clear it. onCreate reads the saved
	 * value to load the playlist with no age limit while the dialog was up.
	 */
	boolean showingInfo;
	private Playlist playlist;
	private AdLoader adLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name for the share fallback text; -1 is passed to AppUtils.getAppName
	 * as it is.
	 */
	int appNameRes = -1;
	/**
	 * Pending set-as request. Type 1, 2 or 3 means ringtone, notification or alarm, the same
	 * numbers as the context-menu groups and the permission request codes; -1 in either field
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors when a colour is passed to it or the toolbar theme style
	 * resolves; until then this literal is the accent.
	 */
	private int accentColor = -536870913;
	/**
	 * Always overwritten by applyThemeColors, which sets it from the accent and then adjusts it to
	 * the toolbar theme.
	 */
	private int tintColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks. bindPending stays true from a bind request
	 * until onStop unbinds, so onStart never asks to bind twice while a bind is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate which set-as and share entries the context menu offers and whether their
	 * actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Built with no looper, so it uses the looper of the thread that creates the activity;
	 * runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. Whichever of onServiceConnected or refreshAdapter first has both a playlist
	 * and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the service's playlist with this
	 * screen's, refreshes the controls and handles a pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the binder is a ServiceBinder and takes the service from its serviceRef; the
			// result may be null, so later uses check.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBarUi();
			// A service paused on this screen's playlist keeps the time label steady, the same as
			// the Paused branch of AudioServiceReceiver.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				stopBlinkTimer();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is simply handed this playlist, with the queue index
				// reset and no pending start, so nothing plays yet.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPendingStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setPendingStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// A pending auto-play from the launching intent wins over startFromBeginning. Both
				// are cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				}
				else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
			refreshModeIcons();
		}

		// Only the flag is cleared here; audioService keeps its old reference until onDestroy.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it selects the shared cache file and merges in
	 * this screen's own cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio483674_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adLoader = null;
		}
	};

	// Toggles the current time label so that it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Posts itself again every 1000 ms for as long as the service reports playing, so the seek bar
	 * and time label tick once a second; the chain ends on the first run after playback stops. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. With a title, the non-empty album, artist and year go in brackets in
	 * that order, e.g. title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)";
	 * a shareable item then gets " " and its URL. With no title, only the URL is used. The text,
	 * even when empty, is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String audioText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					audioText = title +" (";
					if (hasAlbum) {
						audioText += album;
						if (hasArtist) {
							audioText += ", "+artist;
						}
						if (hasYear) {
							audioText += ", "+year;
						}
					}
					else if (hasArtist) {
						audioText += artist;
						if (hasYear) {
							audioText += ", "+year;
						}
					}
					else if (hasYear) {
						audioText += year;
					}
					audioText += ")";
				}
				else {
					audioText = title;
				}
				// Only items that report themselves shareable expose their URL in shared text.
				if (item.isShareable()) {
					if (audioText.length() > 0) {
						audioText += " ";
					}
					audioText += item.url;
				}
			}
			else {
				// An item with no title falls back to its URL alone, and the shareable check is
				// not applied.
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					audioText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, audioText);
	}

	/**
	 * Stores type and position first, because the dialog and the system prompt both finish in
	 * later callbacks that read the pending fields. Type 1, 2 or 3 maps to ringtone, notification
	 * or alarm; any other type starts nothing.
	 */
	private void setAsWithPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingItemPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Writing the ringtone file needs storage permission; without it the request ends here and
		// continues in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the app's own dialog explains the request
			// first, and only OK goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingItemPosition = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type (1 to 3), which lets
									// onRequestPermissionsResult pick the matching ringtone kind.
									ActivityCompat.requestPermissions(Audio483674.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingItemPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
						}
					});
				return;
			}
			else {
				// No rationale needed: the system prompt is shown at once, again with the type as
				// the request code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				return;
			}
		}
		else {
			// Permission already held: the ringtone is set at once and the pending fields are
			// cleared.
			switch (type) {
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. maxAge is in milliseconds; onCreate passes
	 * 24 hours normally and 0 while track info was showing or being fetched. The result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.action.LOAD", null, Audio483674.this, Audio483674_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483674_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for an item. An info object that is null, or the same object that
	 * TrackInfo2.createEmpty() returns, gives only the item title and no details. Otherwise a
	 * non-empty description is added two lines under the title, and the details are five lines:
	 * online or offline status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
		if ((info != null) && (info != TrackInfo2.createEmpty())) {
			final String lineSeparator = System.getProperty("line.separator");
			infoTitle = (info.getDescription().length() > 0) ? item.title+lineSeparator+lineSeparator+info.getDescription() : item.title;
			infoDetails = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +lineSeparator
				+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +lineSeparator
				+getString(R.string.metadata_peak_listeners, info.peakListeners) +lineSeparator
				+getString(R.string.metadata_max_listeners, info.maxListeners) +lineSeparator
				+getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			infoTitle = item.title;
			infoDetails = "";
		}
		// Artist, album, year and URL are always cleared here, so the dialog shows at most the
		// title, details and description sections.
		infoArtist = "";
		infoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		infoUrl = "";
	}

	/**
	 * Clears the pending lookup before anything else, so a save from here on records none. The
	 * rest is posted to the handler, so it runs on the main thread even when a task callback calls
	 * this. There the progress dialog is removed, the fields filled, the scroll reset and dialog 2
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolours the button with the accent and keeps its current drawable; the other
	 * modes restore the shuffle icon in the quieter tint colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * turning shuffle on. The service's playlist is not shuffled a second time when isSamePlaylist
	 * reports it as the local one. The mode is stored by enum name under PLAYLIST_MODE, which
	 * getSavedShuffleMode reads back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.isSamePlaylist(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleModeOrDefault call on this
				// thread already sees the new mode.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon with the accent colour, ALL_TRACKS keeps the repeat
	 * icon in the accent, and OFF uses the repeat icon in the tint colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(Audio483674.this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and stores the enum
	 * name under REPEAT_MODE for getSavedRepeatMode; a toast shows only when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play or pause. The flag is forced false unless the service holds this
	 * screen's playlist, so a track playing from another list still shows play here. The buttons
	 * are looked up lazily on first need.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the cache entry's path through the cache service and checks that the file exists on
	 * disk. A null or empty path, or no cache service, gives false. CacheSyncTask calls this off
	 * the main thread.
	 */
	private boolean isFileCached(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True unless url equals failedTrackUrl. A null url is never treated as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(failedTrackUrl);
	}

	/**
	 * Stores the pending type and position, then asks before opening the system write-settings
	 * screen for this package. Request code 50 brings the user back to onActivityResult, which
	 * checks again and resumes the request; cancel or the negative button clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingItemPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
				}
			});
	}

	/**
	 * Hands a newly arrived playlist to the service while keeping the track being played. Its
	 * callers assign the new playlist to the field first, so the isSameAs check compares the
	 * service's playlist with the new one. If they differ but match, the service's current item is
	 * looked up in the new list by item and then by URL, e.g. a track now at index 5 becomes the
	 * current index 5. A service playlist that does not match the new one ends the call with the
	 * service untouched.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isSameAs(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only while the item at that index is still
					// its current item; otherwise the current item is searched for in the new
					// list.
					if ((currentIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUrl(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state, so the list rows show the right play or
				// pause state for the adopted current track.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist at all, in which case it simply
			// receives the new one.
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Reuses a single Toast, so quick mode toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio483674.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no colour was passed: the accent is then read from the toolbar theme, and stays as
	 * it was if the theme attribute does not resolve. The tint is the accent adjusted to the
	 * toolbar style. Play, pause, previous, next and both time labels take the accent; the shuffle
	 * and repeat buttons take the tint, which updateShuffleIcon and updateRepeatIcon later
	 * override with the accent for active modes.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.resolveAccentColor(ThemeUtils.resolveThemeStyle(this, styleId));
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}
		tintColor = this.accentColor;
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			tintColor = ThemeUtils.adjustColor(ThemeUtils.resolveThemeStyle(this, styleId), this.accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for a plain ringtone a phone radio. Notification and alarm sounds skip the radio check.
	 * Each failure shows a long toast; success hands the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void startSetRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (hasCellular() || (type != RingtoneManager.TYPE_RINGTONE)) {
						final Intent intent = new Intent(Audio483674.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Sets the local current index first, then takes the item through the adapter. With an item
	 * and a service, the playlist goes to the service and a play intent carries the index.
	 * titleView is nulled so updateSeekBarUi treats the title as unset and reloads it from the
	 * service. If the service is not bound, the same intent is used to bind, and
	 * onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setPendingStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio483674.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String label = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
		}
		return label;
	}

	/**
	 * Keeps statusText in step with the view, even before the view is found, so later "no track"
	 * checks see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Registers a fresh playlist skeleton with the manager, with the same ids as the one onCreate
	 * builds from resources and the current modes, then starts EXPAND with the resource array ids.
	 * The manager saves after expanding. The refresh action stays expanded until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483674_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(Audio483674.this);
		builder.id = "Audio483674/playlist_109";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.playlistId = getClass().getName();
		Audio483674_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483674_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483674_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483674_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483674_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483674_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later just swaps its playlist, then restores the
	 * saved scroll position. A pending auto-play or start-from-beginning runs only when the
	 * service is ready, or paused on a different playlist, so playback of this playlist is never
	 * restarted. Both requests are cleared either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483674));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startFromBeginning = false;
			}
			else if (startFromBeginning) {
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
				startFromBeginning = false;
			}
		}
	}

	/**
	 * A named preference file shared by the mode settings; the list position uses the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF by itself, so the playlist and service fallbacks here
	 * run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as the repeat mode: saved value, then playlist, then service, then SEQUENTIAL,
	 * with the saved value always present when preferences exist.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored string that is not a RepeatMode name; only setRepeatMode
			// writes this key, using name().
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index. commit writes synchronously before the screen goes on pausing.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgressUi() {
		if (seekBar == null) seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Write-settings permission exists only from Android M on; earlier versions always return
	 * true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Assumes a radio when no TelephonyManager is available; only a device reporting
	 * PHONE_TYPE_NONE counts as having none. Used to hide and refuse the ringtone option.
	 */
	private boolean hasCellular() {
		boolean hasCellular = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final int type = telephonyManager.getPhoneType();
			hasCellular = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellular;
	}

	private void stopBlinkTimer() {
		if (blinkTimer != null) blinkTimer.stop();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists, refreshItem is null and the request is recorded in
	 * startProgressWhenReady for onCreateOptionsMenu to act on.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = refreshItem == null;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call, because onStop drops the reference. When the
	 * service holds this playlist, the bar gets the track's duration and position, the title is
	 * reloaded if none or "no track" is shown, and progressRunnable starts while playing.
	 * Otherwise every control is reset to the idle state, the time label blinks and the list is
	 * redrawn.
	 */
	private void updateSeekBarUi() {
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					final int duration = audioService.getDuration();
					String totalTime = "0:00";
					// A duration of -1 from the service shows as 0:00 rather than being formatted.
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// fromUser filters out the setProgress calls made by progressRunnable and the
					// receivers, which would otherwise seek the player to its own position. A drag
					// still moves the time label when the service plays another playlist, but
					// seeks only on this one.
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar bar) {
					}

					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				startBlinkTimer();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager takes the playlist from the static set by setCurrentPlaylist rather than from
	 * the intent, so that call comes first.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.action.SAVE", null, Audio483674.this, Audio483674_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483674_playlist.json");
		Audio483674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleModeOrDefault());
		updateRepeatIcon(getRepeatModeOrDefault());
	}

	/**
	 * Does nothing until currentTimeView has been looked up by a time-text setter. The label is
	 * made visible at start so blinking begins from a shown state.
	 */
	private void startBlinkTimer() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	public final void onItemClick(final int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483674");
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position;
	 * onContextItemSelected decodes both. The track-info entry is added only for a real item, and
	 * the ringtone entry only on devices with a phone radio.
	 */
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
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

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483674_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If permission is now granted and
	 * a request is pending, setAsWithPermission resumes it, and may still ask for storage
	 * permission; otherwise the pending fields are dropped. super handles every code as well.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingItemPosition != -1)) {
					setAsWithPermission(pendingRingtoneType, pendingItemPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
	 * Previous and next go to the service only when it holds this playlist; otherwise they just
	 * move the local cursor and redraw the list without playing.
	 */
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio483674.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483674");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio483674.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio483674.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio483674.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio483674.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between two states, based on the saved mode rather than the
				// button's look.
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
	 * lookup. Groups 1 to 3 first need write-settings permission on Android M and later, then
	 * storage permission inside setAsWithPermission. Unknown groups and an item id of -1 go to
	 * super.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Shares the item's text as plain text through the system chooser; a missing item or
			// playlist shows an error toast instead.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String audioText = getNowPlayingText(audioItem);
							if (audioText.length() == 0) {
								audioText = getString(R.string.listening_to, AppUtils.getAppName(Audio483674.this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: builds a PendingIntent that plays this track in AudioService and
			// carries the playlist id, the manager prefix, the title and a second PendingIntent
			// that starts the manager's load of the playlist file. Each PendingIntent gets its own
			// request code from RequestCodes.next(), so the system does not treat them as the same
			// PendingIntent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483674_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
						}
						Intent loadIntent = Audio483674_PlaylistManager.createLoadIntent(this, "Audio483674_playlist.json");
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With a connected cache service the download starts directly;
							// otherwise a DOWNLOAD intent with the autoplay extras starts the
							// service.
							if (audioCacheService != null) {
								audioCacheService.downloadAndPlay(audioItem.url, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio483674");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with autoplay off; live streams and non-cacheable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(audioItem.url, false);
						}
					}
				}
				break;
			// Cancelling needs a connected cache service; without one the action does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483674");
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case 16:
				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.queueIndex = 0;
					audioService.setPendingStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.queueIndex = 0;
					audioService.setPendingStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Start over: the current track in the service is sought to 0; any other track only
			// has its saved cache position reset, which needs a connected cache service. The list
			// is redrawn only when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.queueIndex = 0;
						audioService.setPendingStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.savePosition(playlist.getUrlAt(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.savePosition(playlist.getUrlAt(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
						else {
							audioCacheService.delete(audioItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the music controls, wires the click listeners and the list, restores saved state,
	 * reads the auto-play extra on a fresh start, and then either starts or joins a playlist load
	 * or builds the playlist from resources at once. Theme colours are applied last, once all the
	 * views exist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483674_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Used without a null check, so the layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// true while track info is shown or still being fetched
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingInfo;
			failedTrackUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoActive = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			infoDetails = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoUrl = savedInstanceState.getString("TrackInfoUrl");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not start the same track again.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromBeginning = false;
		// With no load in progress, an expandable playlist is requested from the manager and
		// arrives later by broadcast, with a 24-hour maximum age or 0 while track info was up. A
		// fixed playlist is built from the four resource arrays and shown at once.
		if (!Audio483674_PlaylistManager.isLoading(Audio483674.this)) {
			playlistExpandable = Playlist.loadFromResources(Audio483674.this, R.array.Audio483674_track_types, R.array.Audio483674_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				startPlaylistLoad(!showingInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(Audio483674.this);
				builder.id = "Audio483674/playlist_109";
				Playlist.Builder resourceBuilder = builder.fromResources(Audio483674.this, R.array.Audio483674_track_files, R.array.Audio483674_track_titles, R.array.Audio483674_track_descriptions, R.array.Audio483674_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// A load already running, for example across a rotation, is left alone; the expandable
			// flag is recomputed only on a fresh start, and the busy indicator is shown if the
			// manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.loadFromResources(Audio483674.this, R.array.Audio483674_track_types, R.array.Audio483674_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio483674_PlaylistManager.isExpanding(Audio483674.this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view, and its close or cancel clears showingInfo. Dialog 3
	 * is an indeterminate progress dialog.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		// Dialogs 2 and 3 are managed dialogs, so the framework reshows them after recreation and
		// calls onPrepareDialog each time they are shown.
		Dialog dialog;
		switch (dialogId) {
			case 2:
				// The view is replaced whenever dialog 2 is created, which applyTrackInfoFields
				// forces by removing the old dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showingInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showingInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next request builds a
				// fresh one; a cancel with no task running leaves the dialog in place.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned as an always-shown action or removed. The refresh item is kept only
	 * when needRefresh holds, and a refresh requested before the menu existed is expanded now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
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

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Share prefers the service's track title, unless it is the "no track" text, plus the URL of a
	 * shareable current item; next the local playlist's current item; last the app name. Refresh
	 * saves the list position before expanding. The shuffle items do not mark themselves handled,
	 * so super also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;
		if (itemId == R.id.share) {
			String audioText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					audioText = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && item2.isShareable()) {
					if (audioText.length() > 0) audioText += " ";
					audioText += item2.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				final AudioItem item2 = playlist.getCurrentItem();
				audioText = getNowPlayingText(item2);
			}
			if (audioText.length() == 0) {
				audioText = getString(R.string.listening_to, AppUtils.getAppName(Audio483674.this, appNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
			startActivity(shareIntent);
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio483674");
			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio483674.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Each optional section of dialog 2 shows only when its field is non-empty, with heading,
	 * divider and text toggled together; an empty title shows the track_has_no_title text. The
	 * scroll restore is posted so it runs after the text is laid out.
	 */
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingInfo && (trackInfoView != null)) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((infoDetails != null) && (infoDetails.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(infoDetails);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				// The callback files put the track's URL on this line, a stream its description.
				((TextView)heading).setText((infoUrl != null) && (infoUrl.length() > 0) ? R.string.track_info_location : R.string.track_info_description);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3) {
			// Runs on every show of dialog 3, including the reshow after recreation with the
			// restored pendingItem. Live streams use StreamInfoTask, asset files use
			// AssetInfoTask, and other items use RemoteInfoTask with the URL.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried with StreamInfoTask, unless the URL equals failedTrackUrl.
				// In that case the dialog opens at once with empty info.
				if (item.source.isLive()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio483674$TrackInfoDownloadListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, TrackInfo2.createEmpty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener listener = new Audio483674$TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String path = item.url;
							// Assets live under the playlist folder when one is set, e.g. folder
							// "audio" and URL "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								path = folder+"/"+path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio483674$TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else {
				// No item to fetch, so the progress dialog is closed with a toast. This is posted
				// rather than done here, inside its own prepare callback.
				if (handler != null) {
					handler.post(new Audio483674$TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem = submenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
				}
				MenuItem menuItem = submenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending types passed by setAsWithPermission, and the stored
	 * pendingItemPosition names the track. A denial does nothing more. The pending fields are
	 * cleared for every request code, including those passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * For expandable playlists, the ads are refreshed and the manager's saved status decides the
	 * next step: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other
	 * status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio483674_PlaylistManager.readStatus(Audio483674.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those onCreate reads back. The dialog's scroll offset is captured only while
	 * the info dialog is shown, since its view is otherwise stale.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", failedTrackUrl);
		outState.putBoolean("ShowingTrackInfo", showingInfo);
		if (showingInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", infoDetails);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("TrackInfoUrl", infoUrl);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action unless already bound or binding, and registers each receiver
	 * only if it is not already registered. updateSeekBarUi runs at once with whatever service
	 * reference is held; onServiceConnected refreshes again once the bind completes.
	 */
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.load(Audio483674.this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483674.this, AudioService.class);
			service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updateSeekBarUi();
	}

	/**
	 * Saves an expandable playlist only while the manager is neither saving nor expanding, to
	 * avoid overlapping writes. Unbinding and unregistering mirror onStart, so the next onStart
	 * binds and registers afresh.
	 */
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio483674_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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
		// Cached views are dropped, so the next lookups find them again in the current layout.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A tint source of -1 means no toolbar colour, so the controls keep their background; the
	 * accent is applied either way.
	 */
	protected void onToolbarSwatchReady(int tintSourceColor, int accentColor) {
		if (tintSourceColor != -1) {
			toolbarColor = tintSourceColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist results from the manager. On load and on expand, the new playlist takes the
	 * saved modes and is synced to the service, then the list and icons refresh; a loaded playlist
	 * is also saved and the controls refreshed. A failed load falls back to expanding from
	 * resources, and an expand error hides the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because it compares the service's
				// playlist with the old one; a service with no playlist counts as holding the old
				// one.
				boolean serviceHasOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				// This local shadows the field from here on, so the assignments use
				// Audio483674.this.playlist explicitly.
				Playlist playlist = Audio483674_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio483674.this.playlist = playlist;
					Audio483674.this.playlist.repeatMode = repeatMode;
					Audio483674.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio483674.this.playlist);
					refreshAdapter();
					refreshModeIcons();
					savePlaylistFile();
					if (serviceHasOldPlaylist) {
						audioService.setPlaylist(Audio483674.this.playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBarUi();
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						stopBlinkTimer();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceHasOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist playlist = Audio483674_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio483674.this.playlist = playlist;
					Audio483674.this.playlist.repeatMode = repeatMode;
					Audio483674.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio483674.this.playlist);
					refreshAdapter();
					refreshModeIcons();
					if (serviceHasOldPlaylist) {
						audioService.setPlaylist(Audio483674.this.playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.Audio483674.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service holds some other playlist. State changes set the
	 * buttons, the blinking and the title, then redraw the list for its play-state rows; position
	 * and error broadcasts update the bar and the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string, so the service must send a
				// PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						updateSeekBarUi();
						updatePlayPauseButtons(true);
						startBlinkTimer();
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startBlinkTimer();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						break;
					// Stopped resets the bar and blanks the title, unless it already shows "no
					// track".
					case Stopped:
						resetProgressUi();
						updatePlayPauseButtons(false);
						startBlinkTimer();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". When the service is stopped and a title other than
				// "no track" is showing, the title is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			}
		}
	}

	/**
	 * Reconciles cache entries with network state and playback for every playlist item, checking
	 * isCancelled between items so onStop's cancel ends it early. A retained entry loses retention
	 * without Wi-Fi or without its file. A downloaded entry becomes retained on Wi-Fi with its
	 * file, or resets to NONE. The result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio483674 owner;

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean wifiConnected = NetworkState.isWifiConnected();
				boolean mobileAllowed = NetworkState.isMobileAllowed();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, each entry is compared against an
					// empty item instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.createEmpty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.url;
							boolean isCurrentItem = playlistItem.matches(currentItem);
							if (owner.audioCacheService.isInCache(playlistItemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(playlistItemUrl);
								if (cacheItem.retained) {
									if (!wifiConnected || !owner.isFileCached(cacheItem.filePath)) {
										owner.audioCacheService.setRetained(playlistItemUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean retain = wifiConnected && owner.isFileCached(cacheItem.filePath);
									if (retain) {
										owner.audioCacheService.setRetained(playlistItemUrl, true);
									}
									else {
										owner.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when mobile data is allowed, and
								// never for live or non-cacheable items.
								if (mobileAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (playlistItem.isCacheable() && !playlistItem.source.isLive()) owner.audioCacheService.download(playlistItem.url, false);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem)) {
									owner.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED, overriding the checks above.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									owner.audioCacheService.setStatus(playlistItemUrl, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the retention rules run; continue skips entries left
					// as they were, so they do not count as changed.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.url;
							if (owner.audioCacheService.isInCache(playlistItemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(playlistItemUrl);
								if (cacheItem.retained) {
									if (!wifiConnected || !owner.isFileCached(cacheItem.filePath)) {
										owner.audioCacheService.setRetained(playlistItemUrl, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean retain = wifiConnected && owner.isFileCached(cacheItem.filePath);
									if (retain) {
										owner.audioCacheService.setRetained(playlistItemUrl, true);
									}
									else {
										owner.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}

		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a finished, uncancelled run that changed something and while
		 * the list still exists.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	// The steps the track-info classes (Audio483674$TrackInfoDownloadListener...) take around filling the fields.

	static void showTrackInfo(Audio483674 audio, AudioItem item, TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio483674 audio) {
		audio.pendingTask = null;
		audio.pendingItem = null;
	}

	/**
	 * Hands the item's URL to the description line and drops an info dialog built for earlier
	 * fields, so showDialog builds it from the new ones.
	 */
	static void applyTrackInfoFields(Audio483674 audio) {
		audio.trackInfoDescription = audio.infoUrl;
		audio.removeDialog(2);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio483674 audio) {
		audio.trackInfoScrollY = 0;
	}
}
