/*
 * Shows a fixed list of audio tracks, drives playback through a bound audio service, and offers
 * per-track context actions: set as ringtone, notification or alarm sound, share, show track info,
 * and download or cache the track. onStart binds the playback service and registers local
 * broadcast receivers for playback state, ringtone results and playlist-manager results. onStop
 * unbinds the service and unregisters those receivers. The playlist is either built directly from
 * four parallel array resources or loaded and expanded by the playlist manager service; that
 * service's broadcasts replace the playlist field and reconcile it with the service's own
 * playlist. Shuffle and repeat modes are stored in named shared preferences and copied onto both
 * the local and the service playlist. Setting a sound first passes the write-settings step and
 * then the storage-permission step, and the pending request code and type fields carry the user's
 * choice across those callbacks.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Audio483648 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	private static boolean sFirstRun = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Named preferences file that holds the repeat and shuffle modes. Both values are stored as
	 * enum names and read back with valueOf, so renaming an enum constant would make stored values
	 * unreadable.
	 */
	private static final String SHAREPREFS_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Bundle keys for the track-info dialog fields. onSaveInstanceState writes them and onCreate
	 * reads them back, so an open info dialog can be refilled after the activity is recreated.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * The list scroll position is kept in the activity's own preferences from getPreferences, not
	 * in the named file above, so the two stores are independent.
	 */
	private static final String PLAYLIST_LIST_INDEX = "listIndex";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids for the legacy showDialog API. Preparing the "getting info" progress dialog is what
	 * starts the metadata lookup, and the lookup's result then shows the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * cacheBound and cacheService are set only by cacheConnection. The context-menu download
	 * actions use cacheService directly when it is non-null and otherwise start AudioCacheService
	 * with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated content of the info dialog, kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is saved across recreation and
	 * reapplied in a posted runnable once the dialog is laid out; it is reset to 0 for each newly
	 * fetched item.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	/**
	 * Item whose info is being fetched. A non-null value means a lookup is in progress; it is
	 * saved as a parcelable so onCreate can tell that a lookup was interrupted.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and it is cleared as soon as a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last stream page remembered for isNewErrorPage. It is volatile because lookup callbacks can
	 * touch lookup state off the main thread; it is saved under its own bundle key.
	 */
	volatile String lastErrorPage;

	private boolean autoPlayOnStart;
	/**
	 * Set when the activity retains a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/** True means the refresh animation should be started once the refresh menu item is available. */
	private boolean refreshProgressActive;
	/** True means the refresh action should be shown in the options menu. */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean playlistExpandable;

	/**
	 * The activity's own playlist. onServiceConnected can replace it with the service's instance
	 * when the two match, so afterwards both sides may hold the same object.
	 */
	private Playlist playlist;

	private AdController pendingCacheItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Default title index for the share fallback. The context-menu handler declares a local of the
	 * same name, so it refers to this field as this.trackIndex.
	 */
	int trackIndex = -1;
	/**
	 * Codes 1, 2 and 3 select ringtone, notification and alarm, and the type holds the track
	 * index. Both fields are -1 when nothing is pending and are reset on every path that finishes
	 * or abandons a request.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	private int toolbarColor;

	/** True if a service binding was created successfully */
	private boolean serviceBound;
	/** True if a service binding request is outstanding */
	private boolean bindingInProgress;

	/**
	 * Feature switches. Each one decides both whether its context-menu entry is added and whether
	 * the matching handler acts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean titleBlinkVisible = false;

	/**
	 * Created while the activity object is constructed, so it posts to the main thread. The lookup
	 * result and fallback runnables use it to reach the UI.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
	 * onServiceConnected or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service from the binder. The service read from serviceReference may be
	 * null, which is why each later step checks it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null) {
				// When the service is paused on this screen's playlist, the current-time text
				// starts blinking to show the paused state.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// Reconciles the two playlists. If the service holds a non-empty list that matches
			// ours, we adopt the service's instance so index and state are shared. If the service
			// holds nothing, ours is pushed to it. If the service holds a different non-empty
			// list, both lists are left as they are.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit auto-play track takes priority over auto-play-on-start. Both are
				// cleared here so the playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;

			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// On connect, the cache service selects its data file and then merges this screen's
			// cache file into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio483648_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingCacheItem = null;
		}
	};

	/**
	 * Each tick applies the current flag to the time view and then flips the flag. Starting from
	 * false, the first tick hides the view and the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seekbar once a second as long as the track is playing.
	 * This is run on the Main thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			// A position of -1 means the service has none to report, so the time text falls back
			// to "0:00".
			int currentTimeMs = audioService.getPosition();
			if (currentTimeMs != -1) {
				seekBar.setProgress(currentTimeMs);
				String timeText = TimeFormatter.formatTime(currentTimeMs);
				setCurrentTimeText(timeText);
			} else {
				seekBar.setProgress(currentTimeMs);
				setCurrentTimeText("0:00");
			}
			// The updater reposts itself only while playing, so the once-a-second loop ends on its
			// own after pause or stop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share and now-playing text. The title is followed by non-empty album, artist and
	 * year in parentheses, each joined by ", ". For example, title "Intro" with artist "Band" and
	 * year "1999" gives "Intro (Band, 1999)". A stream item also gets its uri appended. An item
	 * with no title uses its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(@Nullable AudioItem currentItem) {
		String nowPlayingText = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " ";
					nowPlayingText += "(";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (currentItem.isStream()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * requestCode is used twice: once as the permission request code and once to choose the sound
	 * type, while requestType carries the track index. When permission is missing, the result
	 * arrives in onRequestPermissionsResult, which reads the pending fields stored here.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Shown when the platform says a rationale is due. OK requests the permission with
				// the stored code; Cancel or dismissing the dialog drops the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio483648.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set now. Codes other than 1 to 3 do
			// nothing, but the pending fields are still cleared.
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(requestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(requestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the not-loaded case goes on to expand the playlist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.LOAD", null, this, Audio483648_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483648_playlist.json");
		loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	void onTrackInfoReady(final AudioItem item, final StreamInfo trackInfo) {
		// The cast lets stream lookups reuse the single result handler below.
		onTrackInfoReady(item, (TrackInfo2) trackInfo);
	}

	// The steps the track-info helpers (Audio483648$TrackInfoLoadedListener...) take around filling the fields.

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void dismissProgressDialog() {
		metadataTask = null;
		gettingTrackItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void updateTrackDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	void showAppAd() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state on the calling thread, then fills the dialog fields and shows the
	 * info dialog on the main thread. Artist, album and year are always emptied here, so those
	 * rows stay hidden. A non-empty description from the lookup is added to the title after a
	 * blank line.
	 */
	private void onTrackInfoReady(final AudioItem item, final TrackInfo2 trackInfo) {
		metadataTask = null;
		gettingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio483648.DIALOG_GETTING_TRACK_INFO);

					// Either null or the very object returned by TrackInfo2.empty() counts as "no
					// info"; the comparison is by reference. In that case only the item's title
					// and description are shown.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						if (trackInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + newline
									+ newline + trackInfo.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines joined by the platform line separator: online or
						// offline status, current and unique listeners, peak listeners, max
						// listeners, and bitrate.
						trackInfoShoutcast =
								getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
										+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
										+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
										+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
										+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// If the dialog was already created earlier, showDialog reuses it, and
					// onPrepareDialog refills it from the fields set above.
					showDialog(Audio483648.DIALOG_TRACK_INFO);
					isNewErrorPage(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent color. SEQUENTIAL resets the drawable and uses the
	 * tint color. Any other mode resets the icon and returns before the shared filter call.
	 */
	private void updateShuffleIcon(@NonNull Playlist.ShuffleMode newMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (newMode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local list when switching to SHUFFLE. The service list gets the same mode and
	 * is shuffled separately unless isSubsetOf reports it lies within the local list, or when
	 * there is no local list. The mode is persisted with commit, which writes synchronously. A
	 * null or empty toast text keeps the change silent, as the options-menu path does.
	 */
	private void setShuffleMode(final @NonNull Playlist.ShuffleMode newMode, final @Nullable String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.isSubsetOf(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences sharedPreferences = getPreferences3();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the tint color. ONE_TRACK shows the repeat-one icon in
	 * the accent color. ALL_TRACKS shows the plain icon in the accent color. Unknown modes fall
	 * back to the plain icon in the tint color.
	 */
	private void updateRepeatIcon(@NonNull Playlist.RepeatMode newMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (newMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service through its setter, sets it on the local playlist, updates the
	 * icon and persists it. The order does not matter, because each step checks for null on its
	 * own.
	 */
	private void setRepeatMode(final @NonNull Playlist.RepeatMode newMode, final @Nullable String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences sharedPreferences = getPreferences3();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener and are told apart by the which argument. The cancel
	 * listener covers the back key and touches outside the dialog, which press no button.
	 */
	private void showConfirmDialog(final @NonNull String messageText,
								   final @NonNull DialogInterface.OnClickListener buttonListener,
								   final @NonNull DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing this screen's playlist;
		// otherwise play is shown, so exactly one of the two is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null page that differs from the remembered one. While lastErrorPage
	 * is null, every non-null page counts as new.
	 */
	private boolean isNewErrorPage(String page) {
		if (page != null && !page.equals(lastErrorPage)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * Its result returns with request code 50 to onActivityResult, which continues to the
	 * storage-permission step.
	 */
	private void promptWriteSettings(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				// Button listener
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				// Cancel listener
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Tries to carry the service's current position over to a newly loaded playlist. For example,
	 * if the service is on item X at index 3 of its old list and the new list holds X at index 5,
	 * index 5 is set. Lookup falls back from matching the item to matching its uri. If the
	 * service's list does not match the new one, the method returns early and the service keeps
	 * its list.
	 */
	private void assignPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isSameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getIndex();
					// The service list's own index is trusted only when the item at that index
					// equals the service's current item; otherwise the current item is searched
					// for in the new list.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
						newPlaylist.setIndex(index);
					}
				}
				// Whenever the service has a playlist, its playback state is copied to the new
				// list, even when no index was transferred.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace each other's text instead of queuing behind
	 * each other.
	 */
	private void showToast(@Nullable String text) {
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
	 * An argument of -1 means "derive the accent from the toolbar theme". Because -1 equals
	 * 0xFFFFFFFF, an opaque white accent passed in is treated the same way. The tint is then
	 * derived from the theme and the accent. The accent colors transport buttons and time texts,
	 * and the tint colors the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int newAccentColor) {
		if (newAccentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.accentFor(ThemeUtils.loadTheme(this, toolbarThemeId));
			}
		} else {
			accentColor = newAccentColor;
		}
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.tintFor(ThemeUtils.loadTheme(this, toolbarThemeId), accentColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// After the base class's delayed-ad handling, the ad is loaded into the content ad layout.
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and the device has telephony when a ringtone is requested. Each failure
	 * shows its own long toast. On success, SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(Audio483648.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// WiFi-only device cannot set ringtone
						Toast.makeText(Audio483648.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent savePendingIntent = new Intent(Audio483648.this, SetRingtoneService.class);
					savePendingIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					savePendingIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					savePendingIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
					startService(savePendingIntent);
				} else {
					Toast.makeText(Audio483648.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio483648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio483648.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the local index, then reads the item through the adapter. Nothing is played unless both
	 * the item and the service exist. The service adopts this playlist and is started with its
	 * play action and the index. trackTitleView is dropped so the next title update looks the view
	 * up again; the method binds when unbound and otherwise refreshes the UI at once.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(i);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", i);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventName() {
		// Returns "audio_event"; lower-casing "Audio" gives the same result in common locales.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to label strings and throws for any other type. Callers
	 * only pass those three constants.
	 */
	private String getSoundTypeName(int type) {
		String typeLabel;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * statusText is recorded even when the view cannot be found, because onSaveInstanceState saves
	 * it and onCreate replays it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist template goes to the manager through the static setPendingPlaylist before the
	 * service is started, so the template is in place when the request arrives. The four array
	 * resource ids are parallel arrays of files, titles, descriptions and types. The expanded list
	 * is saved afterwards, and the refresh animation runs until an EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483648_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio483648/playlist_100";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio483648_PlaylistManager.setPendingPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483648_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483648_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483648_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483648_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483648_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. Pending auto-play starts only when the service is loading, or is paused on
	 * a different list. In every other case the request is dropped, because the flags are cleared
	 * either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio483648));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Named, private preferences file, shared by every instance of this screen, unlike
	 * getPreferences, which is keyed to the activity.
	 */
	private SharedPreferences getPreferences3() {
		return getSharedPreferences(SHAREPREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * getString defaults to OFF, so a missing key already yields OFF. The playlist and service
	 * fallbacks are reached only when the preferences object is null.
	 */
	@NonNull
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	@NonNull
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getPreferences3();
		if (sharedPreferences != null) {
			// valueOf throws IllegalArgumentException if the stored string names no RepeatMode
			// constant.
			String mode = sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	@Nullable
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getPreferences3();
		if (sharedPreferences != null) {
			// Same pattern as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
			String mode = sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		int index = 0;
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			index = sharedPreferences.getInt(PLAYLIST_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while scrolled halfway between rows,
			// so position 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_LIST_INDEX, index);

					if (playlist != null) {
						// The playback state name and the current index are saved alongside the
						// scroll position under their own keys.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void stopAndResetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when a service is bound and its playlist matches ours. Transport buttons use this
	 * to decide between sending service actions and just moving the local index.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs the user's grant, checked here; on older
		// releases the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as "has telephony"; only an explicit PHONE_TYPE_NONE
		// reports a device without phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * refreshProgressActive, and onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this list, everything is reset to the "no track" state and
			// the list is redrawn, so no row keeps a stale playing marker.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasMedia()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is unknown, no status exists, or
					// the status is the "no track" text. A custom title or error text set by a
					// broadcast therefore survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingTitle());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					String durationText = duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
					setTotalTimeText(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. Only user drags seek, and only
				// when the service is playing this list; the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through setPendingPlaylist and then asks it to
	 * save under the shared JSON file name. The resulting SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.action.SAVE", null, this, Audio483648_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483648_playlist.json");
		Audio483648_PlaylistManager.setPendingPlaylist(playlist);
		startService(saveIntent);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void stopTitleBlinking() {
		// Blinking is stopped only when the time view is known. The view is then made visible so
		// it is not left hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored; any other index plays that track and logs a play event.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483648");
	}

	@Override
	public void populateTrackMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen. If the grant now exists and a
		// request is pending, the flow continues to the storage-permission step; otherwise the
		// pending request is dropped. The base class still receives every result.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play hands this playlist to the service and starts playback at the local index,
				// or at 0 without a playlist, with player type 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null ? playlist.getIndex() : 0));
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio483648");

					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service is not playing this list, Previous and Next only move the
					// local index and redraw the rows; they do not start playback.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio483648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio483648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// The shuffle button toggles between two states, and the repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF. The new mode comes from the persisted
				// value, not from the icon.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index from populateTrackMenu. An id of -1 and unknown groups go
		// to the base class; each handled group returns true.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// The sound setters need the write-settings grant first. Only then does
				// requestStoragePermissionAndSet handle the storage permission and finally set the
				// sound.
				case 1: // Set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, trackIndex);
						} else {
							promptWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2: // Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, trackIndex);
						} else {
							promptWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, trackIndex);
						} else {
							promptWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4: { // Share track
					if (shareEnabled) {
						Intent shareTrackIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									// The fallback uses the field this.trackIndex, not the local
									// menu index it shadows.
									nowPlayingText = getString(R.string.listening_to, AppUtils.getTitleForIndex(this, this.trackIndex));
								}
								shareTrackIntent = new Intent(Intent.ACTION_SEND);
								shareTrackIntent.setType("text/plain");
								shareTrackIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(Audio483648.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio483648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareTrackIntent != null) {
							startActivity(shareTrackIntent);
						}
					}
					break;
				}
				case 6: { // Track info
					if (playlist == null) {
						return true;
					}
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// The lookup itself does not start here; preparing the progress dialog
						// reads gettingTrackItem and launches the matching task.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					break;
				}
				case 11: { // Download and play when done
					if (playlist == null) {
						return true;
					}
					AudioItem currentItem = playlist.getItem(trackIndex);
					// Items that cannot be cached, and live streams, are ignored.
					if (currentItem == null || !currentItem.canCache() || currentItem.stream.isLive()) {
						return true;
					}
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents that differ only in extras would otherwise resolve to the
					// same one.
					int nextActionId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String itemTitle = currentItem.title;

					Intent nextIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
					nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483648_PlaylistManager.getPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", itemTitle);
					}

					// A nested PendingIntent for loading the playlist travels with the play
					// intent, together with the playlist id and manager prefix.
					Intent loadIntent = Audio483648_PlaylistManager.createLoadIntent(this, "Audio483648_playlist.json");
					nextIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent nextPendingIntent = PendingIntent.getService(this, nextActionId, nextIntent, 0);
					if (nextPendingIntent != null) {
						// With a bound cache service the download is requested directly. Otherwise
						// AudioCacheService is started with a DOWNLOAD intent marked for autoplay,
						// carrying the play PendingIntent.
						if (cacheService != null) {
							cacheService.downloadWithOptions(currentItem.uri, false, true, nextPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", nextPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio483648");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case 12: { // Download item
					if (playlist == null) {
						return true;
					}
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem == null || !currentItem.canCache() || currentItem.stream.isLive()) {
						return true;
					}
					// Plain download without autoplay, sent through an intent when the cache
					// service is unbound or through a direct call when it is bound.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(currentItem.uri, false);
					}
					break;
				}
				case 13: { // Cancel download
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist == null || cacheService == null) {
						return true;
					}
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
					}
					break;
				}
				case 14: // Play track menu item
				case 15: // Stream track menu item
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483648");
					break;
				case 16:// Pause track menu item
					if (audioService == null || playlist == null) {
						return true;
					}
					// Pause and stop act only when the service is playing this list and the index
					// is playable. The service acts on its current track; the menu index only
					// gates the action.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // Stop track menu item
					if (audioService == null || playlist == null) {
						return true;
					}
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18: {// Reset track menu item
					if (audioService == null || playlist == null) {
						return true;
					}
					boolean update = false;
					// Reset seeks to 0 when this list is playing and clears the saved progress for
					// the track's uri through the cache service. The list is redrawn only if
					// something actually changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: { // Remove track download
					if (playlist == null) {
						return true;
					}
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// The cached file is removed with a direct call when the cache service is
						// bound, or with a DELETE intent otherwise.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(currentItem.uri);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup runs in this order: inflate the controls stub, wire the buttons, set up the list,
		// restore saved fields, read launch extras, choose a playlist source, then ads, rotation
		// and theme colors. The playlist source must be chosen after the restored fields, because
		// it reads showingTrackInfo.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483648_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id set in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View layoutView = controlsStub.inflate();
			if (layoutView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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

		// Find the RecyclerView and use a LinearLayoutManager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so its layout pass can be skipped.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveCurrentMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorPage = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item means a lookup was interrupted; this forces a fresh playlist
			// load below.
			if (gettingTrackItem != null) {
				haveCurrentMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotation does not replay auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayOnStart = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;

		// If the manager is idle, an expandable list is loaded with a 24-hour maximum age, or with
		// 0 when info was showing or a lookup was pending. A non-expandable list is built directly
		// from the four arrays. If the manager is busy, no new work starts; expandability is
		// recomputed only on a fresh start, and the animation resumes if expansion is running.
		if (!Audio483648_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio483648_track_types, R.array.Audio483648_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in an int before being widened
				// to long.
				long maxAge = 60 * 60 * 24 * 1000; // 24 hours in millis
				if (showingTrackInfo || haveCurrentMetadata) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio483648/playlist_100";
				builder = builder.withResources(this, R.array.Audio483648_track_files,
						R.array.Audio483648_track_titles,
						R.array.Audio483648_track_descriptions, R.array.Audio483648_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio483648_track_types, R.array.Audio483648_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio483648_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity caches each dialog by id until removeDialog is called, and onPrepareDialog
		// runs on every show. That is why the lookup starts in onPrepareDialog and why result
		// handlers remove dialogs to force a rebuild.
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the task, clears the lookup state and
				// removes the dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Dismissing the info dialog clears showingTrackInfo, so it is not
								// shown again after recreation.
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
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar, or removed entirely when sharing is off.
		if (shareMenuEnabled) {
			MenuItem shareTargetMenuItem = menu.findItem(R.id.share);
			if (shareTargetMenuItem != null) {
				shareTargetMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareTargetMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareTargetMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A refresh animation
		// requested before the menu existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy() {
		// The task is cancelled so a late result does not post dialogs to a destroyed activity;
		// the blink timer is stopped for the same reason.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false; // False means we haven't handled the menu item
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The repeat options act only when a playlist exists and then count as handled.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			// The shuffle options apply even without a playlist but leave result false, so the
			// base class also sees the selection.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio483648");

				result = true;
				break;
			case R.id.share:
				String text = "";
				// Sharing prefers the service's now-playing title and appends a stream's uri.
				// Without media it uses the local current item, and as a last resort the title for
				// trackIndex.
				if (audioService != null && audioService.hasMedia()) {
					String nowPlaying = audioService.getNowPlayingTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (playlist != null && playlist.getIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getTitleForIndex(this, trackIndex));
				}
				Intent shareTargetIntent = new Intent(Intent.ACTION_SEND);
				shareTargetIntent.setType("text/plain");
				shareTargetIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareTargetIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		// The base class is consulted only for selections this method did not handle.
		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are written on every pause, so they are current
		// whenever the screen returns.
		saveListPosition();
		retainingForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (title, artist, album, year and stream status, and
		// description) is filled and shown when its text is non-empty, and hidden along with its
		// heading and divider otherwise. The title instead falls back to a "no title" string.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingTextView != null) {
					artistHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingTextView != null) {
					artistHeadingTextView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingTextView != null) {
					albumHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingTextView != null) {
					albumHeadingTextView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingTextView != null) {
					yearHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingTextView != null) {
					yearHeadingTextView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingTextView != null) {
					shoutcastHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingTextView != null) {
					shoutcastHeadingTextView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingTextView != null) {
					descriptionHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog is laid out; scrolling
						// earlier would have nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingTextView != null) {
					descriptionHeadingTextView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams are queried only when isNewErrorPage accepts the uri; otherwise the
				// empty result is delivered at once.
				if (item.stream.isLive()) {
					if (isNewErrorPage(item.uri)) {
						gettingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio483648$TrackInfoDownloadListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						onTrackInfoReady(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackItem = item;
					TrackInfoListener listener = new Audio483648$TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String fileUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty. For example, folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							if (folder != null && !("".equals(folder))) {
								fileUri = folder + "/" + fileUri;
							}
							assetTask.execute(getAssets().openFd(fileUri));
						} catch (IOException ex) {
							ex.printStackTrace();
							// On an open failure, the task state is cleared and the item's own
							// info is shown, so the dialog does not hang.
							metadataTask = null;
							gettingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio483648$TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are looked up from their uri by a
						// remote task.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						metadataTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else {
				// Make sure the dialog is dismissed if there's no current item
				if (mainHandler != null) {
					mainHandler.post(new Audio483648$TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentMenuItem;
		SubMenu subMenu;
		int id;

		currentMenuItem = menu.findItem(R.id.shuffle_mode);
		if (currentMenuItem != null) {
			subMenu = currentMenuItem.getSubMenu();
			if (subMenu != null) {
				// The checked submenu items are taken from the persisted modes each time the menu
				// is prepared.
				id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				currentMenuItem = subMenu.findItem(id);
				if (currentMenuItem != null) {
					currentMenuItem.setChecked(true);
				}
			}
		}
		currentMenuItem = menu.findItem(R.id.repeat_mode);
		if (currentMenuItem != null) {
			subMenu = currentMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}
				currentMenuItem = subMenu.findItem(id);
				if (currentMenuItem != null) {
					currentMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Codes 1 to 3 come from requestStoragePermissionAndSet, with pendingRequestType
			// holding the track index. A denial sets nothing. The pending fields are cleared
			// whatever the outcome.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status triggers a fresh
		// expansion, a SAVED status a load with the 24-hour maximum age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio483648_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 60 * 60 * 24 * 1000; // 24 hours in millis
				startPlaylistLoad(maxAge);
			}
		}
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
		this.retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog, and only while it is showing, so the
		// value restored later is current.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {

		super.onStart();
		// The player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts only when neither a binding nor a request is outstanding. onStop resets
		// both flags after unbinding.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
					null, Audio483648.this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so start and stop pairs never register twice.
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio483648.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This runs before the bind completes, so it usually shows the no-track state until
		// onServiceConnected refreshes the UI.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Audio483648_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The service is unbound and the receivers removed. Cached views are then dropped so the
		// next start looks them up again, and the refresh animation and its pending flag are
		// cleared.
		if (serviceBound) {
			unbindService(serviceConnection);

			serviceBound = false;
			bindingInProgress = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// A background of -1 means no toolbar color is available, so the controls keep their
		// background. The accent is passed on as is, where -1 again means "use the theme".
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the loaded list with
	 * the persisted modes and reconcile it with the service. LOADED also saves the list and
	 * restarts blinking when paused. NOT_LOADED falls back to expanding. EXPANDED and
	 * ERROR_EXPANDING stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// autoPlaying must be computed before the field is replaced, because it compares
				// the service list against the old local list. The local playlist below shadows
				// the field, hence the qualified this.
				boolean autoPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist playlist = Audio483648_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio483648.this.playlist = playlist;

					Audio483648.this.playlist.repeatMode = repeatMode;
					Audio483648.this.playlist.shuffleMode = shuffleMode;
					Audio483648.this.assignPlaylistFromService(Audio483648.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (autoPlaying) {
						audioService.setPlaylist(Audio483648.this.playlist);
						audioService.queueIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean autoPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist playlist = Audio483648_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio483648.this.playlist = playlist;
					Audio483648.this.playlist.repeatMode = repeatMode;
					Audio483648.this.playlist.shuffleMode = shuffleMode;
					Audio483648.this.assignPlaylistFromService(Audio483648.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (autoPlaying) {
						audioService.setPlaylist(Audio483648.this.playlist);
						audioService.queueIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Audio483648.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every playback broadcast is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
					intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					// The state extra is a PlaybackState name. Preparing shows the pause button
					// and resets progress, Stopped clears a custom title, Playing refreshes
					// everything, and Paused starts blinking. The list is redrawn after each state
					// change.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingTitle());
							}
							updatePlayPauseButtons(true);
							stopTitleBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							stopAndResetProgress();
							updatePlayPauseButtons(false);
							stopTitleBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopTitleBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes the no-track label. Once stopped, a
					// non-default status is blanked instead of replaced.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and compares each playlist item's cache entry with its file on
	 * disk and with the service's current item. It returns whether any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		Audio483648 owner;

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean wifi = NetworkState.isWifiConnected();
				boolean queueDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (currentPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					}
					int size = owner.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem current = owner.playlist.getItem(i);
						if (current == null) {
							continue;
						}
						String uri = current.uri;
						boolean currentItemMatched = current.matches(currentItem);
						if (owner.cacheService.isInCache(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							// A retained entry stays retained only while on Wi-Fi with its file
							// present. A downloaded entry becomes retained under those conditions
							// and is reset to NONE otherwise.
							if (cacheItem.retained) {
								if (!(wifi &&
										owner.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
									owner.cacheService.setRetained(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (!(wifi &&
											owner.cacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
										owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
									} else {
										owner.cacheService.setRetained(uri, true);
									}
									changed = true;
								}
							}
							CacheItem.Status status = cacheItem.status;
							// Queued items start downloading when the network allows it. A PLAYING
							// or STREAMING mark on any item other than the service's current one
							// becomes STOPPED.
							if (queueDownload && status == CacheItem.Status.QUEUED) {
								if (current.canCache() && !current.stream.isLive()) {
									owner.cacheService.download(current.uri, false);
								}
							} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
								if (!currentPlaylist || !currentItemMatched) {
									owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item is marked STREAMING, PLAYING or PAUSED to
						// match the service's state.
						if (currentPlaylist && currentItemMatched) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								} else {
									owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run. Each continue skips items whose
					// entries need no change, so changed stays false for them.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem current = owner.playlist.getItem(i);
						if (current == null) {
							continue;
						}
						String uri = current.uri;
						if (owner.cacheService.isInCache(uri)) {
							CacheItem item = owner.cacheService.getCacheItem(uri);
							if (item.retained) {
								if (!(wifi &&
										owner.cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(owner.cacheService.getFilePath(item.fileName)).exists())) {
									owner.cacheService.setRetained(uri, false);
								} else {
									continue;
								}
							} else {
								if (item.status == CacheItem.Status.DOWNLOADED) {
									if (!(wifi &&
											owner.cacheService != null
													&& item.fileName != null
													&& item.fileName.length() > 0
													&& new File(owner.cacheService.getFilePath(item.fileName)).exists())) {
										owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
									} else {
										owner.cacheService.setRetained(uri, true);
									}
								} else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only for a task that was not cancelled and changed something.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
