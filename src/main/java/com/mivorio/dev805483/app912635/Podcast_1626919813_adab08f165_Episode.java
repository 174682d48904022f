/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete its audio. onStart loads the playlist, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * and unregisters, so every path that touches a service must cope with a null reference between
 * those calls. User actions reach the services as intents or direct calls. The services answer
 * through broadcasts, which are matched against the shown track's uri or index before the seek
 * bar, play/pause buttons, status text and menu items are refreshed.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity used to display and play a single podcast episode.
 */
public class Podcast_1626919813_adab08f165_Episode extends MivorioActivity {

	/**
	 * Static, so one value is shared by every instance. It gates the download entries in
	 * onCreateContextMenu and the cache items in onPrepareOptionsMenu, and nothing in this class
	 * changes it.
	 */
	private static boolean downloadEnabled = true;

    /**
     * -1 means not yet looked up. onCreate resolves it through AppUtils, and showTrack uses it to
     * name the analytics category.
     */
    int episodeId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 until showTrack accepts an index. It is
	 * saved under "Track" and compared with the service's currentTrackIndex to decide whether
	 * service events belong to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * Holds the last background colour from onToolbarSwatchReady that was not -1; it is painted
	 * onto the controls and the header.
	 */
	private int toolbarColor;
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
	 * it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** Current playlist. */
	private Playlist playlist;

	/**
	 * These menu references are captured in onCreateOptionsMenu and stay null until the menu is
	 * built, so every later use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareEnabled = true;

	/**
	 * View references are looked up lazily on first use. onStop clears statusTextView and seekBar
	 * so they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/** Reference to AudioService. */
	private AudioService audioService;
	/** Has AudioService bind been requested? */
	private boolean bindRequested;
	/** Is AudioService available? */
	private boolean serviceBound;
	/** Current player type. */
	private PlayerType playMode = PlayerType.STREAM;

	/** Reference to AudioCacheService. */
	private AudioCacheService audioCacheService;
	/** Has AudioCacheService bind been requested? */
	private boolean cacheBindRequested;
	/** Is AudioCacheService available? */
	private boolean cacheBound;

	/** Flag used to blink time clock text. */
	private boolean blinkVisible;

	/** Broadcast receiver for AudioService. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Broadcast receiver for file downloader events. */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/** Broadcast receiver for AudioCacheService. */
	private AudioCacheServiceReceiver audioCacheReceiver;

	/** Handler used to run tasks on the UI thread. */
	private final Handler handler = new Handler();
	/** The tint color to apply to the player controls. */
	private int tintColor = -536870913;

	/** Listener for Play button click. */
	private PlayClickListener playClickListener = new PlayClickListener();
	/** Listener for Pause button click. */
	private PauseClickListener pauseClickListener = new  PauseClickListener();

	/**  Service connection to AudioService. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// service.get() may yield null. In that case the connection is ignored and serviceBound
		// stays false.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			// Runs after audioService is assigned, because updateSeekBar reads position and
			// duration from the service.
			updateSeekBar();

			// Reconciles this screen's playlist with the service's: an empty service gets ours, an
			// equal one replaces ours, and a different one is replaced only when idle.
			if (playlist != null) {
				// Get current playlist from audio service.
				Playlist currentPlaylist = audioService.getPlaylist();

				// Player type 2 is the value this screen also puts in every PLAY intent, and the
				// value it requires in STATE_CHANGED broadcasts.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Adopting the service's own instance means getCurrentIndex reflects what the
					// service is actually playing.
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
						currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					// Replace the service's playlist only while it is not in use.
					audioService.setPlaylist(playlist);
					// This branch is reached only when the service holds a different playlist that
					// is not preparing, playing or paused, so an active playlist from another
					// screen is left in place.
					audioService.playerType = 2;
				}

				// Menu visibility depends on audioService, which was null when the menu was first
				// prepared, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the service is paused on the very track shown here, the clock starts
					// blinking again, so the paused state is visible after re-binding.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isSameTrack(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
			}
			else {
				// No playlist yet: take the service's playlist if it belongs to this activity.
				Playlist currentPlaylist = audioService.getPlaylist();
				// There is no playlist here yet. The service's playlist is adopted only when it is
				// non-empty, its player type is 2, and its className equals this class name or
				// this name contains its classNameSuffix.
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast_1626919813_adab08f165_Episode.this.getClass().getName();
						if (className.equals(currentPlaylist.className) ||
								className.contains(currentPlaylist.classNameSuffix)) {
							playlist = currentPlaylist;
							// showTrack sets trackIndex and refreshes every view for the service's
							// current track.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// bindRequested is not touched here. onStop resets it only when serviceBound is still
			// true.
			serviceBound = false;
			audioService = null;
		}
	};

	/**  Service connection to AudioCacheService. */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to AudioCacheService.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			// cacheBound is set before the null check, so it is true even when the binder yields
			// no service.
			cacheBound = true;

			if (audioCacheService != null) {
				// The shared cache file is selected, then this podcast's file is merged in.
				// onStart repeats the same pair when the cache is already bound, and the LOADED
				// broadcast is accepted for either name.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919813_adab08f165_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);

						// Keep the player's position if this track is the one loaded in the service.
						boolean doNotUpdateProgress = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (!doNotUpdateProgress) {
							restoreDownloadProgress(currentItem.uri);
						}
					}
					// Download, Cancel and Delete visibility all depend on cache contents, which
					// were unknown before the binding.
					updateCacheMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starts playback in playMode, the preferred player type that onStart reads, then records a
	 * Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919813_adab08f165");
		}
	}

	/**
	 * pausePlayback itself checks that the service is on this track, so a tap here does nothing
	 * otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919813_adab08f165_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so a single checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared checker with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Broadcast receiver for AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles the five AudioService actions that onStart adds to this receiver's filter. Each
		 * action is compared with equals, so an unknown action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
				// State changes count only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item is the same track. Every other state
				// change falls to the reset branch below.
				if (playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameTrack(playlist.getCurrentItem())) {
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updateControls(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// The cache status wins over PLAYING when the cache knows the file. For
						// example, a cached DOWNLOADED is shown instead of PLAYING.
						CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
						updateStatus(newState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						// Paused is shown both by the status label and by the blinking clock.
						startBlink();
						CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
						updateStatus(newState);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Stopped puts the seek bar and clock back to 0 and 0:00 before the cache
						// status is shown.
						resetProgress();
						stopBlink();
						CacheItem.CacheState newState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						updateStatus(newState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						// While preparing, "buffering" appears only for a downloadable track that
						// is not cached. Cached or non-downloadable tracks keep their previous
						// status text.
						stopBlink();

						if (playlist != null) {
							AudioItem episodeItem = playlist.getItem(trackIndex);
							if (episodeItem != null) {
								// Is track being buffered?
								if (episodeItem.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.hasCachedFile(episodeItem.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The go-to-current-track item can change only once something is playing, so
					// it is rechecked here.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					// An event for another track, playlist or player type means this screen is not
					// the one playing, so it shows Play, 0:00 and a steady clock.
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				// isCurrentFile rejects null or empty names and any uri other than the shown
				// track's.
				String currentFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					}
					if (audioCacheService != null) {
						// Each reported position is saved, so that updateSeekBar and
						// restoreDownloadProgress can put the seek bar back later.
						audioCacheService.setProgress2(currentFile, position);
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track only when the index differs. A
				// missing extra reads as -1.
				int currentIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				if (currentIndex != trackIndex) {
					showTrack(currentIndex);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					CacheItem.CacheState newState = CacheItem.CacheState.ERROR;
					updateStatus(newState);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for file downloader events.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Reacts to FileDownloader progress, cancel and error broadcasts for the shown track's
		 * uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				// getCurrentFile returns "" when no track is shown, and the length check means an
				// empty uri never matches it.
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);

					// With a known size, the text uses the "x of y" pattern and the progress bar
					// is updated. With a total of 0 or less, only the byte count is shown.
					if (total > 0)  {
						String status = TimeFormatter.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);

						// Both values go through scaleBytes before reaching the ProgressBar. The
						// bar is hidden as soon as the scaled progress is not below the scaled
						// total, for example when both scale to the same value.
						int scaledProgress = TimeFormatter.scaleBytes(progress);
						int scaledTotal = TimeFormatter.scaleBytes(total);
						if (downloadProgress== null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String status = TimeFormatter.formatBytesWithLabel(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}
					// A running download changes which of Download and Cancel should be visible.
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					CacheItem.CacheState newState = CacheItem.CacheState.CANCELLED;
					updateStatus(newState);
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					// A non-empty message is shown through the error_message format. Otherwise the
					// generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0)  {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheItem.CacheState newState = CacheItem.CacheState.ERROR;
						updateStatus(newState);
					}
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}

	/**
	 * Broadcast receiver for AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to AudioCacheService broadcasts. Apart from LOADED, each branch acts only when
		 * its uri or filename equals the shown track's uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Only reloads of the two cache files that this screen selects and merges affect
				// the menu.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1626919813_adab08f165_cache.dat"))) {
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenu();
					CacheItem.CacheState newState = CacheItem.CacheState.DOWNLOADED;
					updateStatus(newState);
					if (fromUri != null && audioCacheService != null && playlist != null) {
						int position = -1;
						// The live position is read only when the service has this track loaded.
						// Otherwise position stays -1.
						if (isCurrentPlaying()) {
							position = audioService.getPosition();
						}
						// A position of -1 means the audio service is not on this track, so only
						// the status is stored.
						if (position != -1) {
							// With a real position, the progress and the DOWNLOADED status are
							// stored together. With -1, only the status is written, so the saved
							// progress is kept.
							audioCacheService.setProgressAndStatus(fromUri, position, newState);
						}
						else {
							audioCacheService.setStatus(fromUri, newState);
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					// The "deleted" text stays for 4500 ms before the delayed task below replaces
					// it.
					setStatusText(context.getString(R.string.status_deleted));
					// Switch to a different status after 4-1/2 seconds.
					if (handler != null) {
						// The replacement status is PLAYING or PAUSED from the service if it is in
						// one of those states, otherwise the cache status. If the service is bound
						// but idle and the cache is unbound, the "deleted" text remains.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheItem.CacheState newState;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										newState = CacheItem.CacheState.PLAYING;
										updateStatus(newState);
									}
									else if (audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
										updateStatus(newState);
									}
									else if (audioCacheService != null) {
										newState = audioCacheService.getStatus(getCurrentFile());
										updateStatus(newState);
									}
								}
								else if (audioCacheService != null) {
									newState = audioCacheService.getStatus(getCurrentFile());
									updateStatus(newState);
								}
								updateCacheMenu();
							}
						}, 4500);
					}
					// The toast is shown at once, while the status text change waits for the
					// delayed task.
					Toast.makeText(Podcast_1626919813_adab08f165_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					CacheItem.CacheState newState = CacheItem.CacheState.CANCELLED;
					updateStatus(newState);
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)  {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheItem.CacheState newState = CacheItem.CacheState.ERROR;
						updateStatus(newState);
					}
					updateCacheMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
					if (statusString != null) {
						// Enum.valueOf throws if the STATUS string is not a CacheState name.
						CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusString);
						updateStatus(newState);
						updateCacheMenu();
					}
				}
			}
		}
	}

	/**
	 * Timer to get player positions and update seekbar.
	 */
	private Runnable positionUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing. The chain ends once playback
		// pauses or stops, and updateSeekBar starts it again.
		@Override
		public final void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				// The bar moves only while the service plays this track, but polling continues for
				// any playing track, so switching back later picks it up.
				boolean updateSeekBar = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (updateSeekBar) {
					int position =  audioService.getPosition();
					// Positions of zero or less are shown as 0 and 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Used to blink the current time clock.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		// Each run flips the clock between visible and invisible. The flag toggles only while the
		// view exists, so the phase is kept if the view is missing.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean isPlaylistActive() {
		// This check is looser than isCurrentPlaying: any track of the same playlist counts. The
		// Stop and Rewind actions use it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Get seekbar reference and save it to member field.
	 */
	private SeekBar getSeekBar() {
		// Lazily looks up the seek bar and caches it in the field. It returns null if the layout
		// has no seekbar.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Start blinking current time view.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stop blinking current time view and leave it visible.
	 */
	private void stopBlink() {
		// The clock is forced visible after stopping, because the blinker may have left it
		// invisible. Nothing happens if the view was never found.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A value of -1 means the tint is taken from the toolbar_theme attribute. If that attribute
	 * resolves to 0, the previous tintColor is kept. Otherwise the given colour is used directly.
	 */
	private void applyToolbarTint(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, themeAttr));
			}
		}
		else {
			tintColor = toolbarTextColor;
		}

		ImageView playButtonImageView = (ImageView) findViewById(R.id.play);
		if (playButtonImageView != null) {
			// SRC_IN replaces the icon's colour with the tint while keeping its alpha shape.
			playButtonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonImageView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImageView != null) {
			pauseButtonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView durationTextView = (TextView) findViewById(R.id.time_total);
		if (durationTextView != null) {
			durationTextView.setTextColor(tintColor);
		}

		TextView episodeNumberTextView = (TextView) findViewById(R.id.track_text);
		if (episodeNumberTextView != null) {
			episodeNumberTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
		// A background of -1 leaves both backgrounds untouched, but the text tint is still
		// applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base activity.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919813_adab08f165_activity_title);

		// The controls are inflated into the music_controls stub. With NO_ID the inflated root
		// keeps the id given in episode_controls instead of taking one from the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for context menus means a long press opens
			// onCreateContextMenu with the cache and playback actions.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The episode id is looked up once and used later in analytics category names.
		if (episodeId == -1) {
			episodeId = AppUtils.getIdForClass(this, "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165");
		}

		// Restores the shown index. showTrack can run here only if a playlist already exists, and
		// onStart shows it otherwise.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX from the launching intent picks the episode. -1 means none was
				// given.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist pl = Podcast_1626919813_adab08f165_PlaylistManager.getCurrentPlaylist();
				playlist = pl;

				showTrack(index);
			}
		}

		// The volume keys control the music stream while this screen is in front.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means theme colours are used until onToolbarSwatchReady supplies real ones.
		applyToolbarTint(-1);
	}

	/**
	 * Start playing the current track. Shows a message if the cache is unavailable
	 * or a download cannot be started.
	 * @param playerType  How to play a track that has not been downloaded.
	 */
	private void startPlayback(PlayerType playerType) {
		// Does nothing without a playlist or when trackIndex is outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist, player type 2 and autoplay before any PLAY intent is
		// sent, so the intent's TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoplay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			// Playable or unavailable items and live streams go straight to the player.
			// Downloadable items are played from the cache, streamed, or downloaded, depending on
			// the cache and playerType.
			if (item.isPlayable() || item.isUnavailable() || item.isLiveStream()) {
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
				// Playback resumes from the seek bar's position, and that position is also stored
				// in the cache so it survives leaving the screen.
				int progress = getSeekProgress();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
				if (audioCacheService != null) {
					audioCacheService.setProgress2(item.uri, progress);
				}
				CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
				updateStatus(newState);
				startAudioIntent(intent);
			}
			else if (item.isLocalFile()) {
				// Nothing to do for local files.
			}
			else if (item.isDownloadable()) {
				// Play the file from the cache if it was already downloaded.
				if (audioCacheService != null) {
					// A cached file is played. Its status reads STREAMING only when the service is
					// already streaming this same file.
					if (audioCacheService.hasCachedFile(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
						audioCacheService.setProgress2(item.uri, progress);
						CacheItem.CacheState newState;
						if (audioService != null &&
								isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreamingPlayback()) {
							newState = CacheItem.CacheState.STREAMING;
						}
						else {
							newState = CacheItem.CacheState.PLAYING;
						}
						updateStatus(newState);
						startAudioIntent(intent);
					}
					else if (playerType == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
						audioCacheService.setProgress2(item.uri, progress);
						CacheItem.CacheState newState;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingFromCache()) {
							newState = CacheItem.CacheState.PLAYING;
						}
						else {
							newState = CacheItem.CacheState.STREAMING;
						}
						updateStatus(newState);

						startAudioIntent(intent);
					}
					else if (canDownload(item.uri)) {
						String downloadUri = item.uri;

						if (downloadUri != null && downloadUri.length() > 0) {

							if (NetworkState.isExternalStorageAvailable()) {
								int position = getSeekProgress();
								audioCacheService.setProgress2(item.uri, position);
								// download returns false when it cannot start, and the user is
								// told so.
								if (!audioCacheService.download(downloadUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else {
					// Without the cache service a downloadable track can be neither checked nor
					// fetched, so only a message is shown.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ensure service is started, that it is bound and that the seekbar is up to date.
	 * @param intent Intent for AudioService.
	 */
	private void startAudioIntent(Intent intent) {
		// startService keeps the service alive past this binding. Binding happens once; when
		// already bound, the seek bar is refreshed here, and otherwise onServiceConnected
		// refreshes it.
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the playlist manager only when none is held yet.
		if (playlist == null) {
			playlist = Podcast_1626919813_adab08f165_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// An index restored from state or set earlier wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// The preferred player type is re-read on every start, so preference changes apply on
		// return.
		playMode = PodcastPreferences.getPlayerType(this);

		// The flags stop a second bind while one is pending. The service is bound with
		// BIND_AUTO_CREATE but not started here. PLAY, PAUSE and STOP intents start it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. If it is already
		// bound, the two cache files are just reloaded.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919813_adab08f165_cache.dat");
			}
		}

		// Receivers are null after onStop, so each start registers them afresh on the local
		// broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Refreshes the seek bar and the play/pause buttons for the current service state.
		updateSeekBar();
	}

	/**
	 * Mirrors the STATE_CHANGED handling, but reads the state from the bound service. showTrack
	 * calls it so a newly shown track matches the player at once.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean sameTrack = isCurrentPlaying();
			// Pause is shown only when the service is playing this exact track.
			updateControls(audioService.isPlaying() && sameTrack);
			if (!sameTrack) {
				stopBlink();
				return;
			}

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();

				if (playlist != null) {
					AudioItem episodeItem = playlist.getItem(trackIndex);
					if (episodeItem != null) {
						// Is track being buffered?
						if (episodeItem.isDownloadable()) {
							if (audioCacheService == null || !audioCacheService.hasCachedFile(episodeItem.uri)) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The cache's status wins unless it is NONE. For example, a cached DOWNLOADED with PLAYING
	 * passed in returns DOWNLOADED, and NONE returns PLAYING. Without the cache service the passed
	 * state is returned.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState newState) {
		CacheItem.CacheState cachedState;
		if (audioCacheService != null) {
			cachedState = audioCacheService.getStatus(filename);
		}
		else {
			cachedState = CacheItem.CacheState.NONE;
		}
		if (cachedState != CacheItem.CacheState.NONE) {
			newState = cachedState;
		}
		return newState;
	}

	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Any other state shows its label.
	 */
	private void updateStatus(CacheItem.CacheState newState) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY) {
				statusTextView.setText("");
				return;
			}
			statusTextView.setText(newState.getLabel(this));
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState newState = audioCacheService.getStatus(uri);
			updateStatus(newState);
		}
	}

	/**
	 * Play and pause are shown one at a time. The surrounding buttons view is routed to whichever
	 * action matches, so tapping it pauses while playing and plays otherwise.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Zeroes both the seek bar and the clock text. The clock is still set when the seek bar is
	 * missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar  != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before the reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		// The bind flags are reset together, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// View references are cleared so they are looked up again after restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Item references are kept so that updateGotoItem and updateCacheMenu can toggle them
		// without a menu argument.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The uri filters above treat
	 * "" as no match.
	 */
	private String getCurrentFile() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}

	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	private CacheItem.CacheState getCacheState(String filename) {
		CacheItem.CacheState result;
		if (audioCacheService != null) {
			result = audioCacheService.getStatus(filename);
		}
		else {
			result = CacheItem.CacheState.NONE;
		}
		return result;
	}
	/**
	 * Returns false without the cache service. Otherwise it allows any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED and ERROR all allow a
	 * download.
	 */
	private boolean canDownload(String filename) {
		boolean result;
		if (audioCacheService == null) {
			result = false;
		}
		else {
			CacheItem.CacheState cachedState = audioCacheService.getStatus(filename);
			result = cachedState != CacheItem.CacheState.QUEUED &&
					cachedState != CacheItem.CacheState.DOWNLOADING &&
					cachedState != CacheItem.CacheState.DOWNLOADED &&
					cachedState != CacheItem.CacheState.PLAYING;
		}
		return result;
	}

	private boolean isDownloading(String filename) {
		boolean result;
		if (audioCacheService == null) {
			result = false;
		}
		else {
			CacheItem.CacheState cachedState = audioCacheService.getStatus(filename);
			result = cachedState == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Unlike isDownloading, a queued file also counts.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		boolean result;
		if (audioCacheService == null) {
			result = false;
		}
		else {
			CacheItem.CacheState cachedState = audioCacheService.getStatus(filename);
			result = cachedState == CacheItem.CacheState.QUEUED ||
					cachedState == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * True when the service holds this playlist and its current index is the shown track. It does
	 * not check whether the service is actually playing.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent, so the status is already correct
	 * when the broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Adds an item only if the id is absent, so repeated calls never duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int label) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, label);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Items appear only while the cache service is bound. The ids 11 to 19 match the cases in
		// onContextItemSelected.
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isDownloadable() &&
					!audioCacheService.hasCachedFile(getCurrentFile())) {
				// Both Download & Play and Download need downloading enabled and a cache state
				// that canDownload accepts.
				boolean doDownload = downloadEnabled && canDownload(getCurrentFile());
				if (doDownload) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState cacheState = getCacheState(getCurrentFile());

				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				boolean showStream = !(cacheState == CacheItem.CacheState.STREAMING ||
						cacheState == CacheItem.CacheState.DOWNLOADING ||
						cacheState == CacheItem.CacheState.DOWNLOADED ||
						cacheState == CacheItem.CacheState.PLAYING ||
						cacheState == CacheItem.CacheState.PAUSED);
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				// With no service, isCurrentPlaying is false, so Play is always added and
				// audioService is never read.
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past 0. seekBar may be null after
			// onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that break (Download & Play with an item, Stream, Play) reach the analytics event
		// below. Every other case returns at once.
		switch (item.getItemId()) {
			case 11: // Download & Play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Each pending intent gets a fresh request code, so PendingIntent does not
						// treat it as the same intent as an earlier one.
						int pendingIntentRequestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1626919813_adab08f165
								.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, pendingIntentRequestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(getCurrentFile(), false, true, pendingIntent);
						}
						else {
							// When the cache service is unbound, the same request goes as a
							// DOWNLOAD intent with autoplay and the pending intent as extras.
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12: // Download
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: // Cancel Download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14: // Stream
				startPlayback(PlayerType.STREAM);
				break;
			case 15: // Play
				startPlayback(playMode);
				break;
			case 16: // Pause
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop
			{
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: // Rewind
				if (isPlaylistActive()) {
					// Seeks the service to 0 and stores progress 0 against the playlist's current
					// item. The seek bar is reset only when the service has the shown track
					// loaded.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCacheService.setProgress2(track.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode",	"Play",	"Podcast_1626919813_adab08f165");

		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one, so later getIntent calls see its TRACK_INDEX.
			setIntent(intent);
			// A null playlist from the manager keeps the existing one.
			Playlist pl = Podcast_1626919813_adab08f165_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.share:
			{
				// Builds "title (author, artist, date) uri", leaving out absent parts. For
				// example, a title "Ep 5" with an author and a parsed date gives "Ep 5 (author,
				// date) uri". A date that cannot be parsed is left out.
				String postText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String itemText = currentItem.title;

						String authorName = currentItem.author;
						String artistName = currentItem.artist;
						String pubDate = currentItem.pubDate;

						boolean hasAuthor = authorName != null && authorName.length() > 0;
						boolean hasArtist = artistName != null && artistName.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if (hasAuthor || hasArtist || hasPubDate) {
							itemText += " (";
							Date postDate;
							if (hasAuthor) {
								itemText += authorName;
								if (hasArtist) {
									itemText += ", " + artistName;
								}

								if (hasPubDate) {
									postDate = DateParser.parse(pubDate);
									if (postDate != null) {
										itemText += ", " + DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist) {
								itemText += artistName;
								if (hasPubDate) {
									postDate = DateParser.parse(pubDate);
									if (postDate != null) {
										itemText += ", " + DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasPubDate) {
								postDate = DateParser.parse(pubDate);
								if (postDate != null) {
									itemText += DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemText += ")";
						}
						postText = itemText + " " + currentItem.uri;
					}

					// Once a playlist exists, title is replaced by postText, which stays "" when
					// no item is found.
					title = postText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Sent as plain text through the listening_to format to any app that accepts
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				break;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCacheService.setProgress2(track.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, and a toast says so.
					if (index != -1) {
						showTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-current is shown only when the service holds this playlist and its current index
		// is set and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean isValidPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean hasPlaylistIndex = currentIndex != -1;
				boolean doShow = isValidPlaylist && hasPlaylistIndex && currentIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(doShow);
			}
		}

		// Cache items are hidden unless downloading is enabled, the cache service is bound and a
		// playlist exists.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and Cancel apply only to downloadable tracks not yet cached. Delete needs a
			// cached downloadable track.
			boolean canDownload = currentItem != null && currentItem.isDownloadable() &&
					!audioCacheService.hasCachedFile(filename);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows the item when this playlist is active in the service and its current track differs
	 * from the shown one.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isCurrentTrackItemVisible = gotoCurrentTrackItem.isVisible();
			boolean doShowItem = audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();
			// Only invalidate the menu when the visible state changes.
			if (isCurrentTrackItemVisible != doShowItem) {
				// The menu is invalidated only when visibility actually changes, which avoids a
				// rebuild on every Playing broadcast.
				gotoCurrentTrackItem.setVisible(doShowItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes Download, Cancel and Delete visibility from the cache, and invalidates the menu
	 * once if any of them changed.
	 */
	private void updateCacheMenu() {
		boolean doInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable() &&
					!audioCacheService.hasCachedFile(filename);
			if (downloadItem != null) {
				boolean isDownloadItemVisible = downloadItem.isVisible();
				boolean doShowDownloadItem = canDownload && canDownload(filename);
				if (isDownloadItemVisible != doShowDownloadItem) {
					downloadItem.setVisible(doShowDownloadItem);
					doInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadItemVisible = cancelDownloadItem.isVisible();
				// Here Cancel requires DOWNLOADING only, whereas onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean doShowCancelDownloadItem  =  canDownload && isDownloading(filename);
				if (isCancelDownloadItemVisible != doShowCancelDownloadItem) {
					cancelDownloadItem.setVisible(doShowCancelDownloadItem);
					doInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isDeleteItemVisible = deleteItem.isVisible();
				boolean doShowDeleteItem = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());
				if (isDeleteItemVisible != doShowDeleteItem) {
					deleteItem.setVisible(doShowDeleteItem);
					doInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					doInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					doInvalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					doInvalidate = true;
				}
			}
		}
		if (doInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout onCreate uses once the base class signals a delayed
		// load.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stored under "Track", which onCreate reads back.
		bundle.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		// Stops the repeating blink task so it cannot keep running after the activity is
		// destroyed.
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Does nothing unless the playlist has an item at position. In that case it sets trackIndex
	 * and refreshes every episode view, the cache status, the progress, the menus and the playback
	 * controls.
	 */
	private void showTrack(int position) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				trackIndex = position;

				String episodeTitle = item.title;
				String description = item.description;
				String pubDate = "";

				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date episodeDate = DateParser.parse(item.pubDate);
					Date today = new Date();

					if (episodeDate != null) {
						// A parsed date is shown relative to now, for example as minutes or days
						// ago. An unparsable date is shown as the raw string.
						pubDate = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						pubDate = item.pubDate;
					}
				}

				TextView header = (TextView) findViewById(R.id.title_text);
				if (header != null) {
					header.setText(episodeTitle);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1) {
					String x_of_y = "";
					if (playlist != null) {
						// Shows a one-based position, so trackIndex 0 in a playlist of 12 formats
						// with 1 and 12.
						x_of_y = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					}
					if (trackTextView != null) {
						trackTextView.setText(x_of_y);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (pubDate == null || pubDate.length() == 0) {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (dateTextView != null) {
						dateTextView.setText(pubDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description shows the no_description text. An empty one is shown as
					// it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionTextView.setText(description);
				}

				TextView artistTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistNameTextView = (TextView) findViewById(R.id.artist_text);
				String artists = "";
				if (artists != null && artists.length() > 0) {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setText(artists);
						artistNameTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				// Hide the download progress bar unless this track is downloading.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Puts the seek bar at the position saved for this uri.
				restoreDownloadProgress(item.uri);

				// The duration is multiplied by 1000 for the seek bar maximum, so 90 gives a max
				// of 90000. A duration of zero or less leaves the total text and max unchanged.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateCacheMenu();

				// Runs last, so the controls and status reflect the service after the cache-based
				// values above.
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getNameForId(this, episodeId) + ")", "Show Track",
						episodeTitle);
			}
		}
	}

	/**
	 * Moves the seek bar and clock to the playback position saved in the cache for uri, or to 0
	 * and 0:00 when none is saved. Nothing changes without the cache service.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int cachedProgress = audioCacheService.getProgress(uri);
			if (cachedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cachedProgress);
					setCurrentTimeText(TimeFormatter.formatPosition(cachedProgress));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The seek bar is always looked up again here, even when the field is already set.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// True when this track is the one loaded in the audio service.
			boolean doNotUpdateProgress = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
			// A prepared service playing this track supplies the live duration and position.
			// Otherwise the position saved in the cache is shown.
			if (audioService.isPrepared() && doNotUpdateProgress) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int position =  audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatPosition(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				setTotalTimeText(total > 0 ? TimeFormatter.formatPosition(total) : "0:00");

				// Starts the positionUpdater chain, which then reposts itself while playback
				// continues.
				if (audioService.isPlaying()) {
					//Run runnable to update seekbar
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				// Restore the saved position for this track.
				if (audioCacheService != null &&
						currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatPosition(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					// With no saved position available, only the bar is zeroed; the clock text is
					// left as it is.
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on each call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
					// User drags seek the service only when it has this track loaded. The position
					// is always saved to the cache, and startPlayback later starts from the seek
					// bar value.
					if (fromUser) {
						if (audioService != null) {
							boolean doNotUpdateProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex);
							if (doNotUpdateProgress) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatPosition(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {

				}
			});

			// Pause is shown only while the service is playing this exact track.
			boolean showPlay = !(audioService.isPlaying() && doNotUpdateProgress);
			updateControls(!showPlay);
		}
	}
}
