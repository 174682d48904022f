/*
 * Shows one episode of a podcast playlist and controls its playback, download and cache state
 * through two bound services, an audio player and an audio cache. onStart picks up the playlist,
 * shows the track at trackIndex, binds both services and registers three local broadcast
 * receivers. onStop undoes all of this, so audioService, audioCacheService and the receivers are
 * null outside the started period, and nearly every method checks them before use. Play and pause
 * clicks, the context menu and the options menu lead into startPlayback, pausePlayback or cache
 * requests. Broadcasts from the services then update the seek bar, buttons, status text, download
 * bar and menu items, but only for the episode this screen shows.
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

public class Podcast_1626919749_f204ae507b_Episode extends MivorioActivity {

	//region Fields
	int sourceId = -1;
	/**
	 * Index into playlist of the shown episode, -1 until one is shown. Only showTrack assigns it
	 * from a live lookup, and only when the item exists. The value is saved under "Track" across
	 * recreation and compared with the service's currentTrackIndex to decide whether this screen's
	 * episode is the one the service plays.
	 */
	private int trackIndex = -1;
	private boolean shareActionVisible = true;
	/**
	 * Mode a play click passes to startPlayback, reread from PodcastPreferences in every onStart.
	 * STREAM lets an uncached remote episode stream; with any other mode such an episode is
	 * downloaded instead of played.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so it is shared by every instance of this screen; it gates the download entries in
	 * the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadMenuEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created with the activity on the main thread, so the delayed runnable posted after a cache
	 * delete runs on the UI thread and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Views are looked up lazily on first use. seekBar and statusTextView are cleared in onStop,
	 * so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	private TextView statusTextView;

	/**
	 * Either the list from the playlist manager or, when the service holds an equal list, the
	 * service's own object, so index changes the service makes show up here.
	 */
	private Playlist playlist;
	/**
	 * True only between onServiceConnected and either a disconnect or onStop.
	 */
	private boolean audioBound;
	/**
	 * Set before bindService so onStart and startAudioService do not bind a second time while a
	 * bind is still pending; onStop clears it.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Background color from the toolbar swatch, applied to the controls and header layouts.
	 */
	private int toolbarColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The four options menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so the update methods skip them before then.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Same pending and bound pair as for the audio service, for the cache service binding.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Flipped on each blink tick; the visibility applied on a tick uses the value before the flip,
	 * so the time label alternates hidden and shown.
	 */
	private boolean titleBlinkOn;
	//endregion

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. When that reference is already empty,
			// the method returns before audioBound is set, so the screen behaves as unbound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			audioBound = true;
			updateSeekBar();
			// With a list of its own, this screen settles which list the service keeps. An empty
			// service list takes ours; an equal list replaces ours so both share one object; a
			// list that is preparing, playing or paused is left in place; any other list is
			// replaced.
			if (playlist != null) {
				Playlist staticList = audioService.getPlaylist();
				if (staticList == null || staticList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(staticList)) {
					playlist = staticList;
				}
				else if (staticList.state == AudioService.PlaybackState.Preparing
						|| staticList.state == AudioService.PlaybackState.Playing
						|| staticList.state == AudioService.PlaybackState.Paused) {
					// Do not replace a list that is still in use.
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt so the goto-current-track item reflects the new
				// binding.
				supportInvalidateOptionsMenu();
				// When the shown track is the list's current item and the service is paused on it,
				// the time label starts blinking, the same cue onPlaybackStateChanged gives for
				// Paused.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
			else {
				// Without a list of its own, this screen adopts the service's list only if it is
				// non-empty, of player type 2 and owned by this class, by exact class name or by a
				// name containing the owner key. It then shows the service's current track.
				Playlist staticList = audioService.getPlaylist();
				if (staticList != null && staticList.size() > 0 && audioService.getPlayerType() == 2) {
					String name = getClass().getName();
					if (name.equals(staticList.ownerClassName) || name.contains(staticList.ownerKey)) {
						playlist = staticList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference is empty; the rest of the setup then runs
			// only for a live service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Both the shared cache file and this podcast's collection file are loaded on
				// every connect; onStart loads them again when the service is already bound.
				audioCacheService.loadCacheFile("audio_cache.dat");
				audioCacheService.loadCollectionFile("Podcast_1626919749_f204ae507b_cache.dat");
				// The status text shows the cache state of the shown episode. Its saved position
				// goes onto the seek bar only when the service is not playing this track, because
				// then the live position comes from updateSeekBar and progressUpdater instead.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						refreshCacheState(currentItem.url);
						boolean isAudioPlayer = audioService != null
								&& playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (!isAudioPlayer) {
							restoreCacheProgress(currentItem.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick toggles the current-time label. Paused states start the timer; stopBlinking stops
	 * it and forces the label visible so it cannot stay hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service's position to the seek bar once a second. The bar changes only while the
	 * service plays the shown track, and the runnable reposts itself only while the service is
	 * playing, so a pause or stop ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isAudioPlayer = playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (isAudioPlayer) {
					int position = audioService.getCurrentPosition();
					// A position of 0 or less is shown as "0:00" with the bar at the start.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Looks the bar up only when the field is empty, for example after onStop cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE. With no cache service, NONE is assumed
	 * and the fallback is returned. Example: cache says DOWNLOADED and the fallback is PLAYING, so
	 * DOWNLOADED is shown; cache says NONE, so PLAYING is shown.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(url);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return fallback;
	}

	/**
	 * A color of -1 means derive it: the contrast color of the toolbar theme's color becomes
	 * iconColor. If the theme attribute resolves to 0, iconColor keeps its previous value. The
	 * result tints the play and pause icons and the five text labels.
	 */
	private void applyControlColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(iconColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}
	}

	/**
	 * The service is started before binding so it keeps running after this screen unbinds. When
	 * already bound, the seek bar is refreshed now; otherwise onServiceConnected refreshes it once
	 * the bind completes.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Entries whose id is already in the menu are skipped, so an id is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
				statusTextView.setText(cacheState.getLabel(this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	/**
	 * The bar hides once progress reaches max: 50 of 100 stays visible, 100 of 100 is hidden.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a service state to buttons, blinking and status text. Playing refreshes the bar, stops
	 * blinking and shows the cache status or PLAYING; Paused blinks and shows PAUSED; Stopped
	 * resets the bar and shows the cache status or STOPPED. Preparing shows "buffering" only for a
	 * remote, uncached episode, and it and any other state return without a cache status.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
		updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
		CacheItem.CacheState cacheState;
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
		} else {
			if (playbackState != AudioService.PlaybackState.Stopped) {
				if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote()
								&& (audioCacheService == null || !audioCacheService.isCached(item.url))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			resetSeekBar();
			stopBlinking();
			cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
		}
		showCacheState(cacheState);
	}

	/**
	 * A live position is saved only while the service is on this track. Otherwise, or when the
	 * position is -1, only the status is stored.
	 */
	private void saveCacheState(String url, CacheItem.CacheState cacheState) {
		// Nothing is stored when the url, the cache service or the playlist is missing.
		if (url != null && audioCacheService != null && playlist != null) {
			int position;
			if (isActiveTrack()) {
				position = audioService.getCurrentPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setPositionAndStatus(url, position, cacheState);
				return;
			}
			audioCacheService.setStatus(url, cacheState);
		}
	}

	/**
	 * The playlist is handed to the service first, so the TRACK_INDEX sent with PLAY refers to the
	 * same list. Local files, assets and live streams play directly. A remote item
	 * plays from the cache when cached, and streams when the mode is STREAM. Otherwise a download
	 * is started instead of playback.
	 */
	private void startPlayback(PlayerType mode) {
		// With no playlist or an invalid trackIndex, nothing happens at all.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files, assets and live streams go to the last branch; only other items
				// reach the remote and cache checks.
				if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// The start position is read from the seek bar and saved to the cache
							// before the intent goes out, so a user drag made while not playing
							// becomes the resume point. The status shown here is a first guess;
							// later state broadcasts correct it.
							if (audioCacheService.isCached(item.url)) {
								Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
								audioCacheService.savePosition(item.url, position);
								showCacheState(audioService != null && isCurrentUrl(audioService.getCurrentItem().url)
										&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							// Same intent as the cached case; the guess here is PLAYING only when
							// the service already plays this URL from cache, otherwise STREAMING.
							if (mode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
								audioCacheService.savePosition(item.url, position);
								showCacheState(audioService != null && isCurrentUrl(audioService.getCurrentItem().url)
										&& audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							// A download starts only when the status is not queued, downloading,
							// downloaded or playing. When canDownload is false, the method ends
							// with no message.
							if (canDownload(item.url)) {
								String url = item.url;
								// An empty or null url ends the call silently. Missing external
								// storage and a refused download each show a toast, and no
								// playback is started.
								if (url != null && url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.savePosition(item.url, getSeekPosition());
										if (!audioCacheService.startDownload(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Reached only for a remote, uncached item when the cache service is
							// not bound.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local, asset and live items play right away. The position is saved to the
					// cache only when that service is bound.
					Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.savePosition(item.url, position);
					}
					showCacheState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * One button is visible at a time, and the surrounding buttons area gets the click listener
	 * for the opposite action: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns false with no cache service, so download entries and actions are off until it binds.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
		return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Does nothing when the list has no item at newPosition, which leaves trackIndex unchanged.
	 * Otherwise it fills title, track label, date, description and artist lines, then refreshes
	 * cache status, progress, duration, menus and buttons for the new track.
	 */
	private void showTrack(int newPosition) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(newPosition);
			if (track != null) {
				trackIndex = newPosition;
				String title = track.title;
				String description = track.description;
				String dateText = "";
				// A parsed date becomes relative text against now with a minimum resolution of one
				// minute (60000 ms). A date that does not parse is shown as the raw string, and an
				// empty one hides the date line.
				if (track.pubDate != null && track.pubDate.length() > 0) {
					Date date = DateParser.parse(track.pubDate);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680)
								.toString();
					} else {
						dateText = track.pubDate;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				// The label is one-based: index 2 in a list of 10 reads as "3 of 10".
				if (trackIndex != -1 && playlist != null) {
					String trackLabel = getString(R.string.x_of_y,
							Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if (trackView != null) {
						trackView.setText(trackLabel);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description == null ? getString(R.string.no_description) : description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// The download bar stays only while this URL is downloading; the saved cache
				// position is then put on the seek bar.
				refreshCacheState(track.url);
				if (getCacheState(track.url) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCacheProgress(track.url);
				// The item's duration is in seconds while the bar works in milliseconds: 185
				// seconds gives a max of 185000. A duration of 0 or less leaves the total time and
				// max unchanged.
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}
				// Refreshes the menus and play buttons for the newly shown index.
				updateGotoItemMenu();
				updateMenuItems();
				updatePlaybackState();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + ActivityRegistry.getName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds the same list, whatever track it is on.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the list's own current index, not the service's, with the shown track.
	 */
	private boolean isPlaylistCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Queued counts as well as downloading; cancel entries use this, while isDownloading checks
	 * only the downloading state.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The test used across the class for whether the service is on the shown episode: same list
	 * and the service's track index equals trackIndex.
	 */
	private boolean isActiveTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty never matches, so broadcasts that carry no URL are ignored.
	 */
	private boolean isCurrentUrl(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	private CacheItem.CacheState getCacheState(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Only pauses when the service is on the shown track. The cache status is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class));
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * Returns "" rather than null when there is no list or no item at trackIndex; callers compare
	 * against it with equals.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private void refreshCacheState(String url) {
		if (audioCacheService != null) {
			showCacheState(audioCacheService.getStatus(url));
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
	 * Positive positions are applied. A 0 resets the bar to the start.
	 */
	private void restoreCacheProgress(String url) {
		// Without a cache service the bar is left as it is.
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(url);
			if (getSeekBar() != null) {
				seekBar.setProgress(position > 0 ? position : 0);
				setCurrentTime(position > 0 ? TimeFormatter.formatMillis(position) : "0:00");
			}
		}
	}

	/**
	 * The goto item is visible when the service holds the same list, a track is shown and the
	 * list's current index is a different track. The menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoItemMenu() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 && isCurrentPlaylist() && !isPlaylistCurrentTrack();
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets download, cancel and delete visibility for the shown episode and invalidates the menu
	 * only when at least one item changed. With no cache service or no playlist, all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to a remote item not yet cached; delete applies only
			// to a remote item that is cached.
			boolean isAvailable = item != null && item.isRemote() && !audioCacheService.isCached(url);
			if (downloadItem != null) {
				boolean visible = isAvailable && canDownload(url);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = isAvailable && isDownloading(url);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same state mapping as onPlaybackStateChanged, but the state is read from the service. When
	 * the service is on another track, the screen shows play and stops blinking, and the status
	 * text is left as it was.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			boolean sameTrack = isActiveTrack();
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
			if (!sameTrack) {
				stopBlinking();
				return;
			}
			AudioService.PlaybackState playbackState = audioService.getState();
			CacheItem.CacheState cacheState;
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheItem.CacheState.PAUSED;
			} else {
				if (playbackState != AudioService.PlaybackState.Stopped) {
					if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null || !audioCacheService.isCached(item.url))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					return;
				}
				resetSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			}
			showCacheState(cacheState);
		}
	}

	/**
	 * Resets both the bar and the time label; the total time is left unchanged.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The bar is always looked up again here. When the service is prepared and on this track, max,
	 * position and total come from the service, and the per-second updater is posted if it plays.
	 * Otherwise the saved cache position is shown.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isAudioPlayer = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isAudioPlayer) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getPosition(item.url);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only when it is on this track. The new position is
			// always saved to the cache, so a later startPlayback, which reads the bar, starts
			// from it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isActive = playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (isActive) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.savePosition(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			// The play button shows whenever the service is playing a different track or nothing
			// at all.
			updatePlayPauseButtons(audioService.isPlaying() && isAudioPlayer);
		}
	}

	/**
	 * Starting when already running is left to BlinkTimer.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Runs only once currentTimeView has been looked up. The label is forced visible because the
	 * timer may stop while it is hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919749_f204ae507b_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent checker is static and shared by every instance of this screen.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish is called before the superclass handles back.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Ids 11, 14 and 15 reach
	 * the "Play" analytics log at the end; every other case returns directly. Id 11 reaches it
	 * only when an item is shown.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlayerType mode;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A new request code for each download-and-play, so each pending play
						// intent stays distinct. The intent goes to the cache service directly
						// when bound, or else inside a DOWNLOAD intent with AUTOPLAY set.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1626919749_f204ae507b.createPlayPendingIntent(this, playlist,
								trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
							break;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
						break;
					}
				}
				return true;
			// Download without autoplay, sent directly when bound or as a DOWNLOAD intent
			// otherwise.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
					return true;
				}
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case 14:
				// Forces streaming, whatever the preferred mode.
				mode = PlayerType.STREAM;
				startPlayback(mode);
				break;
			case 15:
				// Uses the preferred mode from PodcastPreferences.
				mode = playerType;
				startPlayback(mode);
				break;
			case 16:
				if (isActiveTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isCurrentPlaylist()) {
					intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			// Rewind seeks the service to 0 when it holds the same list. Position 0 is saved for
			// the list's current item, which may differ from the shown one; the bar resets only
			// when the shown track is the active one.
			case 18:
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.savePosition(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isActiveTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						return true;
					}
				}
				return true;
			// Deletes the cached file directly when bound, or through a DELETE intent otherwise.
			case 19:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUrl());
					return true;
				}
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
				startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919749_f204ae507b");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1626919749_f204ae507b_activity_title);
		// The controls layout is inflated into a stub. NO_ID lets the inflated view keep its own
		// id, and if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Long pressing the play, pause or buttons area opens the audio context menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		if (sourceId == -1) {
			sourceId = ActivityRegistry.getId(this, "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b");
		}
		// On a fresh instance playlist is still null at this point, so the restored trackIndex is
		// shown later by onStart.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919749_f204ae507b_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyControlColor derive the icon color from the toolbar theme.
		applyControlColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is filled only when the cache service and a playlist are present; otherwise it
		// gets just the header title.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// First branch: a remote episode not yet cached gets download, cancel and stream
			// entries, plus pause and stop when it is the active track.
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
				if (downloadMenuEnabled && canDownload(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache status is none of streaming,
				// downloading, downloaded, playing or paused.
				String url = getCurrentUrl();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
					canStream = cacheState != CacheItem.CacheState.STREAMING
							&& cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED
							&& cacheState != CacheItem.CacheState.PLAYING
							&& cacheState != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isActiveTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isActiveTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isActiveTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isActiveTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered once the bar has moved past 0, and delete whenever the episode is
			// cached.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four items are kept in fields so updateMenuItems and updateGotoItemMenu can change
		// them later. The share item is forced into the action bar, or removed when
		// shareActionVisible is false.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareActionVisible) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The timer is stopped so it does not keep ticking against the views after destroy.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The manager's list replaces ours only when it has one. A missing TRACK_INDEX leaves
			// the shown track as it was.
			Playlist newPlaylist = Podcast_1626919749_f204ae507b_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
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
		// Preferences and share break out to startActivity at the end; every other case returns by
		// itself.
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			// Jumps to the list's current track, or shows a toast when the list has no current
			// index or there is no list.
			case R.id.goto_current_track: {
				int messageRes;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					messageRes = R.string.no_current_track;
				} else {
					messageRes = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				// Same rewind steps as context menu id 18.
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.savePosition(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isActiveTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share: {
				// The shared text is "title (artist, album, date) url", with missing parts left
				// out. Example: only an album gives "T (B) url"; only a date that fails to parse
				// gives "T () url". With no item at trackIndex the text is empty, and with no
				// playlist the window title is used.
				String shareText = "";
				String sharedTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							String text = title + " (";
							if (hasArtist) {
								text = text + artist;
								if (hasAlbum) {
									text = text + ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
									}
								}
							} else if (hasAlbum) {
								text = text + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									text = text + DateUtils.formatDateTime(this, date.getTime(), 524304);
								}
							}
							title = text + ")";
						}
						shareText = title + " " + currentItem.url;
					}
					sharedTitle = shareText;
				}
				// The text goes to the system share chooser through the listening_to string.
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, sharedTitle));
				break;
			}
			case R.id.stop:
				if (isCurrentPlaylist()) {
					startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed each time the menu is prepared. The goto item shows when the
		// service holds the same list and its current index is set and differs from the shown
		// track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The same rules as updateMenuItems, except that cancel also shows while queued. All three
		// items stay hidden when downloads are disabled or either the cache service or the
		// playlist is missing.
		if (downloadMenuEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isAvailable = item != null && item.isRemote() && !audioCacheService.isCached(url);
			if (downloadItem != null) {
				downloadItem.setVisible(isAvailable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isAvailable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl()));
			}
		} else {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate and then shown by onStart.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The order matters: the list and track are settled first, then the services are bound and
		// the receivers registered, and updateSeekBar runs last to paint whatever is already
		// known.
		if (playlist == null) {
			playlist = Podcast_1626919749_f204ae507b_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is only bound here, not started; startAudioService starts it at the
		// first play. The cache service is both started and bound. When the cache service is
		// already bound, its files are reloaded instead.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.loadCacheFile("audio_cache.dat");
			audioCacheService.loadCollectionFile("Podcast_1626919749_f204ae507b_cache.dat");
		}
		// Each receiver is created only when its field is null, so it is registered once per start
		// and stop cycle; onStop nulls the fields again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Runs before the binds complete, so it usually shows only the seek bar's state until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both services are released and unbound, the receivers unregistered and cached views
		// dropped; onStart restores all of them.
		AudioCacheService.release(this, audioCacheService);
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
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
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the current backgrounds, but the text color is still applied, and
		// -1 there means derive it from the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Receives audio service broadcasts. A state change applies only when it is player type 2, the
	 * list's current index is the shown track and the broadcast item matches it; otherwise the
	 * screen resets to an idle bar with the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
				if (type == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
					// Playing also refreshes the goto item, which depends on which track is
					// current.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItemMenu();
						return;
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
				return;
			}
			// A position update for the shown URL moves the bar and is saved to the cache as the
			// resume point.
			if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (isCurrentUrl(file)) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.savePosition(file, position);
					}
				}
				return;
			}
			if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Shows the service's new track unless it is already shown; showTrack does nothing
				// when the list has no item at that index.
				if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
					int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
					if (index != trackIndex) {
						showTrack(index);
					}
					return;
				}
				// An error is shown only while the audio service is bound.
				if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Pauses only if the service is on the shown track.
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Uses the preferred player mode and logs a "Play" event even when startPlayback ends
			// without playing.
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919749_f204ae507b");
		}
	}

	/**
	 * Receives cache service broadcasts. Each branch acts only when the URL or file name matches
	 * the shown episode or one of the two loaded cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1626919749_f204ae507b_cache.dat"))) {
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					updateMenuItems();
				}
				return;
			}
			if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
					String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
					if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
						setStatusText(context.getString(R.string.status_deleted));
						// The "deleted" text stays for 4.5 seconds (4500 ms). It is then replaced
						// by PLAYING, PAUSED or the cache status, whichever applies, and the menu
						// is refreshed.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheState(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showCacheState(audioCacheService.getStatus(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getStatus(getCurrentUrl()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast_1626919749_f204ae507b_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
					String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
					if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
						showCacheState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
					return;
				}
				if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
					String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
					if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
					return;
				}
				if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
					if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
						String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
						if (status != null) {
							// The status string must name a CacheItem.CacheState constant, since
							// valueOf converts it.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							showCacheState(cacheState);
							updateMenuItems();
						}
					}
				}
				return;
			}
			// DOWNLOADED and ALREADY_IN_CACHE both end here: the bar is hidden, the menus
			// refreshed and DOWNLOADED shown and stored, with the live position when the service
			// is on this track.
			String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
				hideDownloadProgress();
				updateMenuItems();
				showCacheState(CacheItem.CacheState.DOWNLOADED);
				saveCacheState(url, CacheItem.CacheState.DOWNLOADED);
			}
		}
	}

	/**
	 * Receives download broadcasts for the shown URL: progress text and bar, or cancel and error
	 * states.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts go into the status text and the bar.
					// With a total of 0, only the received bytes are shown and the bar is left as
					// it was.
					if (totalBytes > 0L) {
						setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusText(TimeFormatter.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					// An error hides the bar and shows either the broadcast message or the generic
					// ERROR label.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
