/*
 * Runs a playlist screen: a RecyclerView lists the tracks, transport buttons and a seek bar drive
 * a bound AudioService, and the service's local broadcasts update the title, time labels and
 * play/pause buttons. The playlist is either built at once from four resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio483625_PlaylistManager service, which hands
 * the result back through its static current playlist and a broadcast. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so every handler
 * must tolerate a missing service or views. Shuffle and repeat modes persist in SharedPreferences,
 * and the context menu starts ringtone, share, track-info, cache and playback actions.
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
 * Serves as its own click, item-click, context-menu and ad listener, so the adapter and buttons
 * all call back into this instance.
 */
public class Audio483625 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener,
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		AdCallbacks.AdLoadListener,
		AdCallbacks.AdStateListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the AudioService broadcasts registered in onStart and unregistered in onStop, so it
	 * only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The service may be playing another screen's playlist; without this gate that
			// playlist's state, position and title would be drawn here.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String text;
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to hold the exact name of a PlaybackState
				// constant; a missing or unknown string throws.
				switch (AudioService.PlaybackState.valueOf(text)) {
				case Playing:
					// refreshPlaybackUi reloads duration and position and restarts
					// progressUpdater; the pause blink is then stopped so the time label stays
					// visible.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// A pause leaves the position label blinking through blinkTask until playback
					// resumes, stops or prepares a new track.
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				case Stopped:
					// onStop clears the cached seekBar, so it is looked up again before being
					// reset to zero.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked unless it already shows the no-track string, which is
					// kept as the visible message.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					// While a track buffers the title already shows the service's now-playing text
					// and the pause button is shown, with the position reset to 0:00.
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
				default:
					break;
				}
				// Each state change rebinds every row, so rows that depend on the playing item or
				// state are redrawn.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from the service's getDuration.
					final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; a non-empty text is
				// replaced by an empty title when the service is stopped and the title shows
				// something else, e.g. stopped with title Song A gives an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				// A null message leaves the current title untouched.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of each playlist item with the files on disk and with live
	 * playback, off the main thread. The audio field must be set before execute, since
	 * doInBackground reads it without a check. The Boolean result says whether any entry changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio483625 audio;

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Set by every branch that changes an entry, so the list is redrawn only after a real
			// change.
			boolean needRefresh = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				// The network rules are read once per pass, so an item late in the list is judged
				// by the same values as the first.
				final boolean cacheSave = NetworkState.canUseCache();
				final boolean cacheDownload = NetworkState.canDownload();
				if (audio.audioService != null) {
					// When another playlist plays, current is AudioItem.empty(), and every later
					// use of currentItem is also guarded by currentPlaylist.
					final boolean currentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
					final AudioItem current = currentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					final int length = audio.playlist.size();
					for (int i = 0; i < length; ++i) {
						// Checked per item so a cancel(true) from onStop ends the pass without
						// walking the rest of the list.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean currentItem = item.isSameAs(current);
							if (audio.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								// A saved entry keeps its flag only while saving is allowed and
								// its file name is non-empty and names an existing file; otherwise
								// the flag is cleared.
								if (cacheItem.saved) {
									final boolean canSave =
											cacheSave &&
											audio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!canSave) {
										audio.audioCacheService.setSaved(uri, false);
										needRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (cacheSave &&
										audio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audio.audioCacheService.setSaved(uri, true);
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								final CacheItem.CacheState queuedStatus = cacheItem.status;
								// Queued items are downloaded only when the network allows it, and
								// never for live streams or items that are not downloadable.
								if (cacheDownload && queuedStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri, false);
									}
								} else if ((queuedStatus == CacheItem.CacheState.PLAYING ||
										queuedStatus == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentItem)) {
									audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The service's current item then takes its status from the live
							// service state, STREAMING or PLAYING while playing and PAUSED when
							// paused, whatever the earlier steps wrote.
							if (currentPlaylist && currentItem) {
								if (audio.audioService.isPlaying()) {
									audio.audioCacheService.setStatus(uri,
											audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needRefresh = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					final int length = audio.playlist.size();
					for (int i = 0; i < length; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (audio.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									final boolean canSave =
											cacheSave &&
											audio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!canSave) {
										audio.audioCacheService.setSaved(uri, false);
										needRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (cacheSave &&
										audio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(audio.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audio.audioCacheService.setSaved(uri, true);
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				final AudioCacheService audioCacheService = audio.audioCacheService;
			}
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the main thread; a cancelled pass or one without changes leaves the list as
			// drawn.
			if (!isCancelled() && result && audio.recyclerView != null) {
				final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the Audio483625_PlaylistManager results; the playlist itself is read from the
	 * manager's static getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before the swap: the service is pointed at the
				// new list only if it had no playlist or was playing the old one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Read before the swap so the new playlist keeps the modes the user chose;
				// getRepeatMode and getShuffleMode consult the preferences first.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// This local shadows the playlist field, which is why the field is written through
				// Audio483625.this.
				final Playlist playlist = Audio483625_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio483625.this.playlist = playlist;
					Audio483625.this.playlist.repeatMode = repeatMode;
					Audio483625.this.playlist.shuffleMode = shuffleMode;
					// syncPlaylist moves the service's current track into the new list before
					// refreshList builds or rebinds the adapter around it.
					syncPlaylist(Audio483625.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back to PLAYLIST_FILENAME through the
					// manager service.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(Audio483625.this.playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// A paused track of this playlist resumes the blinking position label after
					// the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
						blinkTask.start();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is rebuilt from the resource
				// arrays; the manager answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, but without a save, since the expand request
				// already asks the manager to save after expanding.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio483625_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio483625.this.playlist = playlist;
					Audio483625.this.playlist.repeatMode = repeatMode;
					Audio483625.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Audio483625.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(Audio483625.this.playlist);
						audioService.resumePosition = 0;
					}
				}
				// Ends the refresh spinner that expandPlaylist started.
				hideRefreshAction();
			} else if ("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String string = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (string != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING has a visible effect, closing the refresh spinner.
					switch (PlaylistStatus.valueOf(string)) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static final String EVENT_TYPE = "Audio";
	private static final String ACTIVITY_TITLE = "Audio483625";
	private static final String PLAYLIST_FILENAME = "Audio483625_playlist.json";
	/**
	 * The four resource arrays run in parallel, one entry per track; they are passed both to
	 * PlaylistBuilder.loadResources and to the manager's expand request.
	 */
	private static final int ID_FILES = R.array.Audio483625_track_files;
	private static final int ID_TITLES = R.array.Audio483625_track_titles;
	private static final int ID_DESCRIPTIONS = R.array.Audio483625_track_descriptions;
	private static final int ID_TYPES = R.array.Audio483625_track_types;

	/**
	 * These three keys live in the activity's own getPreferences file, written by
	 * saveListPosition, apart from the getPrefs file holding the modes.
	 */
	private static final String KEY_STATE_PLAYLIST = "playerState";
	private static final String KEY_STATE_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Name of the SharedPreferences file read by getPrefs, which holds the shuffle and repeat
	 * modes.
	 */
	private static final String PREFS_RECENTLY_PLAYED_LIST = "com.mivorio.dev805483.app912635.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Intent extra holding a track index to play on a fresh start; onCreate reads it only when
	 * there is no saved bundle.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String IS_AUTOPLAY = "fromNotification";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Keys of the saved instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PLEASE_WAIT = 3;
	/**
	 * -1 means no pending auto-play; whichever of refreshList or onServiceConnected first has both
	 * a playlist and a service consumes it and resets it.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still
	 * reference the service while serviceBound is false.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * serviceBound turns true on connection; bindRequested turns true as soon as a bind is issued,
	 * so onStart does not bind a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;
	boolean showingTrackInfo;
	private boolean bindRequested = false;

	private boolean playlistExpandable;
	/**
	 * The permission step and playlist position for a ringtone request, -1 when none; the pair
	 * survives the trip to the system settings screen and back through onActivityResult.
	 */
	private int permissionRequestCode = -1;
	private int pendingPermissionAction = -1;
	private String statusText;
	private StreamingMode streamingMode = StreamingMode.STREAM;
	private boolean shareActionEnabled = true;
	private int toolbarColor;
	/**
	 * When true and no autoPlayTrack is set, the first track is played once both the service and
	 * the playlist are present.
	 */
	private boolean playPending;
	int fallbackTextResId = -1;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private PendingLoad pendingLoad;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	volatile String lastBadHtml;
	private boolean retainingInstance;
	private boolean shareMenuEnabled = true;
	private boolean progressStarted;
	private boolean needRefreshAction;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connects the activity to AudioService through ServiceBinder's serviceRef and then reconciles
	 * this screen's playlist with the service's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// serviceRef.get() may yield null, so the later steps check audioService before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A track of this playlist that is already paused resumes the blinking position label.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist service_playlist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, takes this screen's list
				// with auto-resume off and resume position zero.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(service_playlist)) {
					playlist = service_playlist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}
				// autoPlayTrack takes precedence over playPending; either is consumed here so
				// refreshList does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playPending = false;
				} else if (playPending) {
					playTrack(0);
					playPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection;

	{
		// Loads the shared cache file first and this screen's own cache file second once the cache
		// service connects.
		this.cacheServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
				cacheBound = true;
				audioCacheService.loadSharedCache("audio_cache.dat");
				audioCacheService.loadCache("Audio483625_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				// A disconnect also drops any pending load.
				pendingLoad = null;
			}
		};
	}
	private BlinkTimer blinkTask;
	private Runnable progressUpdater;

	{
		// Each tick flips the time label's visibility, so alternate ticks show and hide it;
		// stopBlinking stops the timer and forces the label visible.
		this.blinkTask = new BlinkTimer(new Runnable() {

			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}

		});
		// Reposts itself every 1000 ms through the seek bar only while the service reports
		// playing, so a pause or stop ends the loop; refreshPlaybackUi starts it.
		this.progressUpdater = new Runnable() {

			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					// A position of -1 from the service shows as 0:00 in the label.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}

		};
	}

	/**
	 * Builds the share text for a track: the title followed by the present parts of artist, album
	 * and year in brackets, then the uri for remote items. Without a title the uri alone is used.
	 * E.g. title Song, no artist, album LP, year 1999 gives Song (LP, 1999), and a remote item
	 * appends a space and its uri. The result is formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String titleHtmlUppercase = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// Only present parts are joined, so no empty slots or doubled commas appear inside
				// the brackets.
				if (hasArtist || hasAlbum || hasYear) {
					// title (artist, album, year)
					title = title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title = title + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title = title + audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				// With neither title nor uri the track part is empty and only the listening_to
				// wording remains.
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
			titleHtmlUppercase = title;
		}
		return getString(R.string.listening_to, new Object[] {
			titleHtmlUppercase
		});
	}

	/**
	 * Second step of the ringtone flow: action 1, 2 or 3 picks the sound kind and position is the
	 * playlist index. Both are stored first so onRequestPermissionsResult or the rationale dialog
	 * can finish the request. With the storage permission held the sound is set at once; otherwise
	 * a rationale dialog or the system prompt comes first, using action as the request code.
	 */
	private void requestSavePermission(int action, int position) {
		this.permissionRequestCode = action;
		this.pendingPermissionAction = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final String string = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int n) {
						switch (n) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingPermissionAction = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode holds the action set at the start, so the
								// system result arrives with request code 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio483625.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingPermissionAction = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingPermissionAction = -1;
					}
				};
				this.showConfirmDialog(string, onClickListener, onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, action);
			return;
		}
		// Maps the action to the ringtone type: 1 gives 1, 2 gives 2, and 3 gives 4, the alarm
		// type.
		switch (action) {
			case 1:
				this.setAsRingtone(position, 1);
				break;
			case 2:
				this.setAsRingtone(position, 2);
				break;
			case 3:
				this.setAsRingtone(position, 4);
				break;
		}
		// Cleared here only on the immediate path; the asynchronous paths clear the pair in their
		// own callbacks.
		this.permissionRequestCode = -1;
		this.pendingPermissionAction = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list if it is younger than the
	 * given age; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long lMaxAgeMillisecs) {
		Intent startIntent = new Intent("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.LOAD", null, this, Audio483625_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", lMaxAgeMillisecs);
		startService(startIntent);
	}

	void handleDownloadedTrackInfo(final AudioItem item, final TrackInfo2 info) {
		showTrackInfo(item, info);
	}

	// The steps the track-info helpers (TrackInfoDialogUpdater...) take around filling the fields.

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void clearPendingTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void updateTrackInfoText() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track-info fields for a live stream and shows the info dialog. The lookup is ended
	 * first so a saved state no longer records it. The dialog work is posted to the main handler,
	 * since the result may arrive from a background task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PLEASE_WAIT);
					String description;
					// An empty StreamInfo, compared by identity with StreamInfo.empty(), is
					// treated like a missing one: only the item title and description appear.
					if (info != null && info != StreamInfo.empty()) {
						final String endl = System.getProperty("line.separator");
						// A song title is added under the station name after a blank line, e.g.
						// Radio and Tune give Radio, an empty line, then Tune.
						trackInfoTitle = ((info.getSongTitle().length() > 0) ?
								(item.title + endl + endl + info.getSongTitle()) :
								item.title);
						// The shoutcast section lists server status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						description = getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The shuffle button is tinted with the primary color when shuffling and with the accent color
	 * otherwise; the SHUFFLE case keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton magnitudesButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (magnitudesButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				magnitudesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				magnitudesButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				magnitudesButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				magnitudesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				magnitudesButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
	 * indicator, persists the mode and shows the optional feedback toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when it differs in order from the local one, so
			// an instance shared with this screen, which was just shuffled above, is not shuffled
			// twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(this.playlist == null || !service_playlist.hasSameOrder(this.playlist))) {
				service_playlist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode reads the new value.
				edit.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * OFF is tinted with the accent color, ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS
	 * uses the plain repeat drawable with the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView magnitudesButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (magnitudesButton != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				magnitudesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				magnitudesButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				magnitudesButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				magnitudesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				magnitudesButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				magnitudesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				magnitudesButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				magnitudesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				magnitudesButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes a repeat mode to the service and the local playlist, redraws the indicator, persists
	 * it and shows the optional feedback.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			this.showToast(feedback);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; back or an outside touch reaches the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback runs and the service plays this screen's playlist;
	 * in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String badHtml) {
		return badHtml != null && !badHtml.equals(this.lastBadHtml);
	}

	/**
	 * First step of the ringtone flow on systems that gate system settings: after confirmation it
	 * opens the write-settings screen for this package with request code 50, which
	 * onActivityResult picks up.
	 */
	private void requestWriteSettings(int requestCode, final int userActionId) {
		this.permissionRequestCode = requestCode;
		this.pendingPermissionAction = userActionId;
		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int n) {
					switch (n) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingPermissionAction = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent startIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							startIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
							startActivityForResult(startIntent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingPermissionAction = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					permissionRequestCode = -1;
					pendingPermissionAction = -1;
				}
			});
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncPlaylist(Playlist newPlaylist) {
		// Hands the given playlist to the service, keeping the service's current track selected in
		// it.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist service_playlist = this.audioService.getPlaylist();
			if (service_playlist != null) {
				// beginSync runs before the comparisons below.
				Playlist.beginSync();
				// When the service's list is not the local one it is synced only if it matches the
				// new list; an unrelated list leaves the service untouched.
				if (!service_playlist.isEqualTo(this.playlist)) {
					if (!service_playlist.matches(newPlaylist)) {
						return;
					}
					int index = service_playlist.getCurrentIndex();
					// The stored current index is kept only if it still holds the service's
					// current item; otherwise that item is searched by identity, then by uri. E.g.
					// current item at index 3 in the old list and 5 in the new one sets index 5.
					if (index == -1 || !AudioItem.isSame(service_playlist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the playlist before the service takes
				// it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Recolors the player controls: -1 takes the primary color from the toolbar theme's text
	 * color, any other value is used directly. The accent color defaults to the primary color and,
	 * when the theme is found, becomes its secondary text color. Transport buttons and time labels
	 * get the primary color; the shuffle and repeat indicators get the accent.
	 */
	private void applyToolbarColors(final int color) {
		if (color == -1) {
			int toolbar_theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbar_theme));
			}
		} else {
			this.primaryColor = color;
		}
		this.accentColor = this.primaryColor;
		int toolbar_theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbar_theme), this.primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Validates and starts the SetRingtoneService with the item, its playlist folder and the
	 * ringtone type. It refuses when external storage is not mounted, the index is invalid, the
	 * item is a live stream, or type 1 is requested on a device without telephony; each case shows
	 * a long toast.
	 */
	private void setAsRingtone(final int userActionId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(userActionId) ?
						playlist.getItem(userActionId) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony can still set notification and alarm sounds; only
					// type 1 is refused.
					if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Plays the track at a playlist index: the index becomes current, the service takes the
	 * playlist and is started with its play action and the index. The item comes from the adapter,
	 * so an index the adapter does not hold stops after setCurrentIndex. Without a binding the
	 * same intent also binds, and onServiceConnected then refreshes the screen.
	 */
	private void playTrack(final int userActionId) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(userActionId);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(userActionId) : null;
		if (audioItem != null &&
				this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setAutoResume(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", userActionId);
			this.startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * Lower-cases EVENT_TYPE and appends a suffix, so Audio gives audio_event.
	 */
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
	 * must map actions before calling.
	 */
	private String getRingtoneTypeName(final int n) {
		String string;
		switch (n) {
			case 1:
				// RINGTONE_TYPE_RINGTONE
				string = this.getString(R.string.ringtone);
				break;
			case 2:
				// RINGTONE_TYPE_NOTIFICATION
				string = this.getString(R.string.notification_sound);
				break;
			case 4:
				// RINGTONE_TYPE_ALARM
				string = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + n);
		}
		return string;
	}

	/**
	 * statusText keeps the last title even while the view is missing; it is saved in the instance
	 * state and compared with the no-track string elsewhere.
	 */
	private void setTrackTitle(String newTitle) {
		this.statusText = newTitle;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(newTitle);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty
	 * playlist with the path and current modes is set as the manager's current list before the
	 * EXPAND request, which carries the four array ids and asks for a save afterwards. The refresh
	 * spinner then runs until PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483625_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio483625/playlist_92";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio483625_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", ID_FILES);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", ID_TITLES);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", ID_DESCRIPTIONS);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", ID_TYPES);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and rebinds it later, restores the saved scroll position, then
	 * starts any pending auto-play. A pending track plays only when the service is stopped, or
	 * paused on another playlist, so a running track is never replaced. E.g. autoPlayTrack 2 while
	 * the service plays leaves playback as is and still clears the request.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio483625));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		if (this.playlist != null &&
				this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a pending request the method ends before clearing playPending.
				if (!this.playPending) {
					return;
				}
				final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
					this.playTrack(0);
				}
			}
			this.playPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_RECENTLY_PLAYED_LIST, Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; loadRepeatMode falls back to OFF when none is stored, so the
	 * playlist and service fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preference first, then playlist, service and SEQUENTIAL as the
	 * last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// valueOf needs the stored string to name a RepeatMode constant; any other stored
			// value throws.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int currentPosition = prefs.getInt(KEY_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 from an empty or unsettled list stored as 0,
	 * plus the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}
		int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentPosition == -1) {
			currentPosition = 0;
		}
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt(KEY_LIST_INDEX, currentPosition);
				if (this.playlist != null) {
					edit.putString(KEY_STATE_PLAYLIST, this.playlist.playerState.name());
					edit.putInt(KEY_STATE_TRACK, this.playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * False while either the service or the playlist is missing; otherwise the playlists' own
	 * matches rule decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API level 23 there is no runtime write-settings gate, so the check passes.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as
		// telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present its action view expands at once; before the menu exists
	 * progressStarted stays true so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean useSpinnerView = true;
		if (this.refreshMenuItem != null) {
			useSpinnerView = false;
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		this.progressStarted = useSpinnerView;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressStarted = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. Without a service, or while
	 * it plays another playlist, everything resets to zero and no track. Otherwise the maximum
	 * comes from the duration, the label from the position, and the progress loop starts when
	 * playing. A new change listener is installed on each call and seeks only while this playlist
	 * is the one playing.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, since onStop clears the cached view.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isPlayingThisPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasCurrentTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());
			// The title is replaced only when it is unset or shows no track, so a title or error
			// set by a broadcast is not overwritten.
			if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			final int currentPosition = this.audioService.getCurrentPosition();
			if (currentPosition != -1) {
				this.seekBar.setProgress(currentPosition);
				this.setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				this.seekBar.setProgress(0);
				this.setCurrentTime("0:00");
			}
			final int duration = this.audioService.getDuration();
			// A duration of -1 from the service shows as 0:00.
			this.setTotalTime( (duration != -1 ) ? TimeFormatter.format(duration) : "0:00");
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int n, boolean fromUser) {
				// Only user drags act; progress set by the code itself does not seek.
				if (fromUser && Audio483625.this.audioService != null) {
					if (Audio483625.this.isPlayingThisPlaylist()) {
						Audio483625.this.audioService.seekTo(n);
					}
					Audio483625.this.setCurrentTime(TimeFormatter.format(n));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * The playlist is set as the manager's current list before the SAVE request starts, since the
	 * manager reads that static value rather than the intent.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.action.SAVE", null, this, Audio483625_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio483625_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(startIntent);
	}

	/**
	 * Stops the timer and forces the time label visible, so a blink halted on an off tick does not
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && this.currentTimeView != null) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int userActionId) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (userActionId < 0) {
			return;
		}
		this.playTrack(userActionId);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
	}

	/**
	 * Builds the per-row menu: the group id carries the action and the item id carries the row
	 * position, which onContextItemSelected reads back. The ringtone entry needs telephony; track
	 * info appears only for an existing item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int contextMenuItemPosition) {
		if (this.playlist != null && this.playlist.isValidIndex(contextMenuItemPosition)) {
			AudioItem item = this.playlist.getItem(contextMenuItemPosition);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, contextMenuItemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, contextMenuItemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, contextMenuItemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, contextMenuItemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, contextMenuItemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio483625_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Audio483625.EVENT_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!this.canWriteSettings()) {
				this.permissionRequestCode = -1;
				this.pendingPermissionAction = -1;
			} else if (this.permissionRequestCode != -1 && this.pendingPermissionAction != -1) {
				this.requestSavePermission(this.permissionRequestCode, this.pendingPermissionAction);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Prev and next go through the service when it plays this
	 * playlist, and otherwise only move the local current index and redraw the list. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			int buttonId = button.getId();
			if (buttonId == R.id.play) {
				if (this.audioService != null) {
					// Play hands the local playlist to the service and starts at the local current
					// index, or at 0 without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0 );
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
				}
			} else if (buttonId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (buttonId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (buttonId == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context action by group id, with the item id as the playlist position. Groups 1
	 * to 3 pass through the write-settings and storage permission steps, 4 shares, 6 starts a
	 * track-info lookup, 11 to 13 download or cancel, 14 to 17 play, pause or stop, 18 resets the
	 * saved position and 19 deletes the cached file. Handled groups return true; others go to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (menuItemId != -1) {
			int menuItemGroup = menuItem.getGroupId();
			switch (menuItemGroup) {
				case 1:
					// Each permission action first needs write-settings access, then the storage
					// permission, before setAsRingtone runs.
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestSavePermission(1, menuItemId);
						} else {
							this.requestWriteSettings(1, menuItemId);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestSavePermission(2, menuItemId);
						} else {
							this.requestWriteSettings(2, menuItemId);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestSavePermission(3, menuItemId);
						} else {
							this.requestWriteSettings(3, menuItemId);
						}
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						String shareString;
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(menuItemId);
							if (audioItem != null) {
								shareString = describeTrack(audioItem);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, new Object[] {
										AppUtils.getDisplayName(this, this.fallbackTextResId)
									});
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(menuItemId);
						if (audioItem != null) {
							// pendingItem is what onPrepareDialog reads when the wait dialog
							// shows, so it must be set before showDialog.
							this.pendingItem = audioItem;
							this.showDialog(DIALOG_PLEASE_WAIT);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(menuItemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes keep each PendingIntent distinct; with flags 0
							// an existing PendingIntent with the same request code and an equal
							// intent would be returned with its old extras.
							final int pendingInt = IdGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", menuItemId);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483625_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
							}
							final Intent loadIntent = Audio483625_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent service = PendingIntent.getService(this, pendingInt, playIntent, 0);
							if (service != null) {
								// A bound cache service downloads directly and fires the play
								// intent when done; otherwise the same request goes as a DOWNLOAD
								// intent carrying that play intent.
								if (this.audioCacheService != null) {
									this.audioCacheService.downloadWithOptions(audioItem.uri, false, true, service );
								} else {
									Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
									startIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", service);
									this.startService(startIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(menuItemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final String uri = audioItem.uri;
							if (this.audioCacheService != null) {
								this.audioCacheService.download(uri, false);
							} else {
								Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", uri);
								startIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
								this.startService(startIntent);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem audioItem = this.playlist.getItem(menuItemId);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							this.audioCacheService.cancelDownload(uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(menuItemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
					break;
				case 16:
					if (this.audioService != null && this.playlist != null) {
						// PAUSE
						boolean delete = this.playlist.matches(this.audioService.getPlaylist());
						// Pause and stop act only when the row is the current item of the playlist
						// the service plays.
						if (delete) {
							delete = this.playlist.isCurrentIndex(menuItemId);
						}
						if (delete) {
							this.audioService.resumePosition = 0;
							this.audioService.setAutoResume(false);
							final Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent2);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						// STOP
						boolean delete = this.playlist.matches(this.audioService.getPlaylist());
						if (delete) {
							delete = this.playlist.isCurrentIndex(menuItemId);
						}
						if (delete) {
							this.audioService.resumePosition = 0;
							this.audioService.setAutoResume(false);
							final Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent2);
						}
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						// REMOVE
						boolean delete = false;
						// For the playing item the playback position also rewinds to 0; for any
						// other item only the cached saved position is reset, which needs the
						// cache service.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
							this.audioService.resumePosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.savePosition(this.playlist.getItemUri(menuItemId), 0);
							}
							delete = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.savePosition(this.playlist.getItemUri(menuItemId), 0);
							delete = true;
						}
						if (delete) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(menuItemId);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (this.audioCacheService == null) {
								Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", uri);
								this.startService(startIntent);
							} else {
								this.audioCacheService.deleteCachedFile(uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio483625_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep its own id.
			viewStub.setInflatedId(View.NO_ID);
			View controlView = viewStub.inflate();
			if (controlView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean trackInfoPending;
		if (bundle != null) {
			// A saved lookup item also counts as pending track info, which changes the load age
			// below.
			trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = bundle.getString(LAST_BAD_7HTML);
			this.pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = bundle.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = bundle.getString(EXTRA_STATUS_TEXT);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressStarted = bundle.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = bundle.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			this.playlistExpandable = bundle.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		final Intent intent = this.getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not replay the track.
		if (intent != null && bundle == null) {
			this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(IS_AUTOPLAY, false);
		}
		this.playPending = false;
		if (!Audio483625_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, ID_TYPES, ID_FILES);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio483625/playlist_92";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadResources(this, ID_FILES, ID_TITLES, ID_DESCRIPTIONS, ID_TYPES);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, ID_TYPES, ID_FILES);
				// A busy manager on a fresh start still needs the refresh action when the playlist
				// is expandable.
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio483625_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 applies the theme colors now; onToolbarSwatchReady calls again with the toolbar's
		// color.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position; dismissing the dialog clears showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int n) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_PLEASE_WAIT:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running lookup and removes the dialog, so
				// the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PLEASE_WAIT);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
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
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStarted) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so it does not deliver to a destroyed screen.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		boolean resolved = false;
		Intent startIntent;
		switch (option.getItemId()) {
			// Stop goes to the service's stop action; goto_current_track only shows a toast.
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				resolved = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				resolved = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it once
				// the rebuilt list arrives.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent(EVENT_TYPE, "Refresh", ACTIVITY_TITLE);
				resolved = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists; otherwise super
				// also receives them.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					resolved = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					resolved = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					resolved = true;
				}
				break;
			case R.id.share:
				String text = "";
				// Share text prefers the service's now-playing text plus the uri of a remote
				// current item, then the local current track, then the app's display name.
				if (this.audioService != null &&
						this.audioService.hasCurrentTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, new Object[] {
							trackTitle
						});
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, new Object[] {
						AppUtils.getDisplayName(this, this.fallbackTextResId)
					});
				}
				startIntent = new Intent(Intent.ACTION_SEND);
				startIntent.setType("text/plain");
				startIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(startIntent);
				resolved = true;
				break;
		}
		if (!resolved) {
			resolved = super.onOptionsItemSelected(option);
		}
		return resolved;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistDivider = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLabel = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumDivider = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLabel = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearDivider = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLabel = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLabel = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset applies after the dialog has laid
							// out its text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_PLEASE_WAIT) {
			// Starts the lookup that suits the item: live streams through StreamInfoTask, assets
			// through AssetInfoTask on the asset file, anything else through RemoteInfoTask on its
			// uri. The task is kept in metadataTask so a cancel or onDestroy can stop it.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml is not fetched again; its dialog shows
					// only the item's own title and description.
					if (this.isNewBadHtml(audioItem.uri)) {
						this.pendingItem = audioItem;
						final DownloadCallback callbacks = new DownloadCallback(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] {
							audioItem.uri
						});
						return;
					}
					this.showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				this.pendingItem = audioItem;
				// This step's own class is the numbered copy TrackInfoCallback.2.java, which stays
				// out of the build, so it is written here.
				final TrackInfoListener trackInfoTaskCallback = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						removeDialog(DIALOG_PLEASE_WAIT);
						clearPendingTrackInfo();
						// Called back when the tag lookup ends: the wait dialog closes, the fields
						// take the item title and the found artist, album and year, and the info
						// dialog is rebuilt and shown at its top.
						trackInfoTitle = audioItem.title;
						trackInfoArtist = trackInfo.artist;
						trackInfoAlbum = trackInfo.album;
						trackInfoYear = trackInfo.year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						updateTrackInfoText();
						showingTrackInfo = true;
						prepareTrackInfoDialog();
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
					this.metadataTask = assetInfoTask;
					try {
						final String assetFileUri = audioItem.uri;
						final String folder = (this.playlist != null) ? this.playlist.folder : null;
						// A non-empty playlist folder prefixes the asset path, e.g. folder music
						// and uri a.mp3 give music/a.mp3; otherwise the uri is used as is.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetFileUri : assetFileUri;
						assetInfoTask.execute(new AssetFileDescriptor[] {
							this.getAssets().openFd(path)
						});
						return;
					} catch (IOException exception) {
						// openFd throws IOException, for example for a missing asset. The wait
						// dialog is then closed and the item's own info is shown.
						exception.printStackTrace();
						this.metadataTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new TrackInfoDialogUpdater(this, audioItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskCallback);
				this.metadataTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] {
						audioItem.uri
				});
				return;
			}
			// With no pending item, for example after the fetch was cancelled, the wait dialog
			// closes with a toast.
			if (this.handler != null) {
				this.handler.post(new TrackInfoErrorUpdater(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleMode = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatItemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatItemResId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatItemResId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatActionItem = repeatSubmenu.findItem(repeatItemResId);
				if (repeatActionItem != null) {
					repeatActionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionAction, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionAction, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionAction, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio483625_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
		}
		outState.putString(LAST_BAD_7HTML, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView2 = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView2 != null) {
				this.trackInfoScrollY = scrollView2.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, this.progressStarted);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.streamingMode = PodcastPreferences.getStreamingMode(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// The bind intent carries the START action and player type 0.
			Intent bindIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483625.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		this.refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio483625_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int color) {
		if (swatch != -1) {
			this.toolbarColor = swatch;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
}
