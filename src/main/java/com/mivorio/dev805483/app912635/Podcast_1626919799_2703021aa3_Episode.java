/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * download, delete or share it. It drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds the services and unregisters the
 * receivers. Broadcasts and service callbacks update the status text, seek bar, play/pause buttons
 * and menu visibility, but only for the track at trackIndex, which they match by media URL or
 * playlist index. Playback commands go to AudioService as intents through startService.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Screen hooks such as toolbar colouring, ad loading, parent lookup and the options-menu helper
 * come from MivorioActivity; the overrides near the end of the class fill them in for this screen.
 */
public class Podcast_1626919799_2703021aa3_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Each id must be unique within the context menu, because onContextItemSelected dispatches on
	 * these values alone.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Gates the two download entries in the context menu and all three cache items in
	 * onPrepareOptionsMenu. It is static, so every instance of this activity shares one value.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it to check this activity against the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Obtained once in onCreate; all three receivers below register and unregister through this
	 * same manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The receivers are non-null only between onStart and onStop. The null checks in onStart stop
	 * a second registration, and onStop sets them back to null after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts as the manager's current playlist. When the audio service already holds the same
	 * playlist, onServiceConnected swaps in the service's instance, so current-index reads see the
	 * service's changes.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, or -1 before any is shown. showTrack sets it only when the
	 * playlist has an item at that index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private boolean showShareOption = true;

	/**
	 * Read again from PodcastPreferences on every onStart. The play button and MENU_PLAY pass it
	 * to playCurrentTrack, while MENU_STREAM always passes STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Both service references are null until their ServiceConnection fires and again after
	 * disconnect or onStop, so every caller checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/** Flag indicating whether we have called bind on the service. */
	private boolean serviceBindRequested;
	/**
	 * Set only once onServiceConnected has a live service. onStart binds only when this flag and
	 * serviceBindRequested are both false, which stops a second bind while the first one is
	 * pending.
	 */
	private boolean serviceConnected;
	/**
	 * Same pair of flags as for the audio service: one marks a bind in flight, the other a
	 * completed connection. onStop clears both only if the connection completed.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;

	/**
	 * Created on the thread that builds the activity. The DELETED broadcast uses it to restore the
	 * status text after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept so the control bar and header can be painted the same colour once the toolbar swatch
	 * arrives.
	 */
	private int toolbarColor;
	private int tintColor = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View buttonsView;

	private SeekBar seekBar;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ProgressBar downloadProgress;

	/**
	 * Flipped by each timeBlinker tick to show or hide the current time while playback is paused.
	 */
	private boolean blinkOn;

	/**
	 * These four menu references stay null until onCreateOptionsMenu runs, so updateGotoItem,
	 * updateDownloadMenu and onPrepareOptionsMenu all check them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looks the view up lazily and caches it in the field. Callers test getSeekBar() != null and
	 * then use the field seekBar directly, which works only because of this assignment. onStop
	 * clears the field, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * -1 means not yet resolved; onCreate fills it in. It feeds the theme name in the showTrack
	 * analytics label.
	 */
	int themeId = -1;

	/**
	 * The cache status wins unless it is NONE. For example, if a file is DOWNLOADED while the
	 * player reports Playing, DOWNLOADED is shown instead of the PLAYING default. With the cache
	 * unbound the result is always defaultState.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(uri);
		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		return defaultState;
	}

	/**
	 * White means "no usable swatch colour", so the colour comes from the theme's toolbar_theme
	 * attribute instead. If that attribute is 0, the previous tintColor is kept. The result tints
	 * the play and pause icons with SRC_IN and colours the time, status, track and date texts.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == Color.WHITE) {
			int attr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.tintColor = ThemeUtils.getColor(ThemeUtils.resolveThemeRes(this, attr));
			}
		} else {
			this.tintColor = tintColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * The service is always started, so it keeps running after this screen unbinds. A bind is
	 * issued only when not yet connected. An existing connection won't call onServiceConnected
	 * again, so in that case the seek bar is refreshed here.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Several branches of onCreateContextMenu can ask for the same entry, such as MENU_PLAY or
	 * MENU_PAUSE, and this check keeps each id in the menu at most once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the text, and every other state shows its label. The view is looked
	 * up lazily, because onStop clears statusText.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless the playlist has an item at trackIndex. The playlist is handed to the
	 * service before any intent, so the PLAY intent's TRACK_INDEX refers to this playlist. Each
	 * PLAY intent carries player type 2 and a SEEK_TO taken from the seek bar.
	 */
	private void playCurrentTrack(final PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Order of checks: an item that is cached or local, or a live stream, plays at
				// once. Otherwise, a downloadable item plays from the cache file if present,
				// streams in STREAM mode, and in other modes is queued for download. A
				// non-downloadable item that is not cached does nothing here.
				if (item.isCached() || item.isLocalFile() || item.isStreamOnly()) {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					// The seek bar works in milliseconds, so a bar at 30000 asks the service to
					// start 30 seconds in. The same value is stored in the cache so it survives
					// leaving the screen.
					final int progress = getSeekProgress();
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
							progress);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(item.mediaUrl, progress);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				} else if (!item.isStreamOnly() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasCachedFile(item.mediaUrl)) {
							final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
							final int progress = getSeekProgress();
							intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
									progress);
							audioCacheService.setProgress2(item.mediaUrl, progress);
							// The file is cached, so the label is PLAYING, unless the service is
							// already streaming this same URL. getCurrentItem() is dereferenced
							// here whenever audioService is non-null.
							showCacheStatus(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().mediaUrl)
									&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
							startAndBindService(intent);
						} else {
							// Uses the playerType argument, not the playMode field, so MENU_STREAM
							// streams even when the saved preference would download.
							if (playerType == PlayerType.STREAM) {
								final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
								final int progress = getSeekProgress();
								intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
										progress);
								audioCacheService.setProgress2(item.mediaUrl, progress);
								showCacheStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().mediaUrl)
										&& audioService.isCachedPlayback() ? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING);
								startAndBindService(intent);
							} else {
								// Returns without any message when the file is already queued,
								// downloading, downloaded or playing, because canStartDownload is
								// false in those states.
								if (canStartDownload(item.mediaUrl)) {
									String mediaUrl = item.mediaUrl;
									if (mediaUrl != null && mediaUrl.length() > 0) {
										// Storage is checked before anything is recorded. When it
										// is missing, only the toast appears and the stored
										// progress is left alone.
										if (!NetworkState.isStorageAvailable()) {
											Toast.makeText(this, R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										} else {
											audioCacheService.setProgress2(item.mediaUrl, getSeekProgress());
											// The seek position is saved before the download
											// starts, so playback from the finished file can
											// resume at the bar's position. A false return from
											// download only raises a toast.
											if (!audioCacheService.download(mediaUrl, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
					} else {
						// Downloadable items need the cache service to decide between cached
						// playback, streaming and downloading, so with it unbound the user only
						// sees a toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible at a time. The container's click
	 * listener is swapped to match, so tapping anywhere on the controls toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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

	/**
	 * Returns false whenever the cache service is unbound. Other states such as NONE, STOPPED,
	 * CANCELLED or ERROR allow a new download.
	 */
	private boolean canStartDownload(String fileUri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
					&& status != CacheItem.CacheState.DOWNLOADED
					&& status != CacheItem.CacheState.PLAYING;
		}
		return false;
	}

	/**
	 * Returns without changing anything, trackIndex included, when there is no playlist or no item
	 * at index. Otherwise it fills the views, restores the cached position, sets the duration,
	 * refreshes both menus and syncs the play controls with the service, in that order.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				final String title = item.title;
				final String description = item.description;
				final String artist = "";
				final String trackDisplay;
				final String dateDisplay;
				String dateStr = item.dateString;
				if (dateStr != null && dateStr.length() > 0) {
					// A parsed date becomes relative text, rounded to minutes and abbreviated. A
					// string DateParser cannot read is shown unchanged, and an empty one hides the
					// date view.
					Date date = DateParser.parse(dateStr);
					Date now = new Date();
					if (date != null) {
						dateDisplay = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateDisplay = item.dateString;
					}
				} else {
					dateDisplay = "";
				}
				final TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The display is 1-based: index 0 in a playlist of 12 reads as item 1 of 12 in
					// the x_of_y string.
					trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackDisplay);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateDisplay != null && dateDisplay.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateDisplay);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				final TextView descView = (TextView) findViewById(R.id.description_text);
				if (descView != null) {
					descView.setText(description == null ? getString(R.string.no_description) : description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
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
				refreshStatus(item.mediaUrl);
				// Any download bar left from a previous track is hidden unless this file is
				// downloading. A running download shows its bar again on the next PROGRESS
				// broadcast.
				if (getCacheStatus(item.mediaUrl) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCachedProgress(item.mediaUrl);
				final int totalSeconds = item.durationSeconds;
				if (totalSeconds > 0) {
					// The seek bar's max is set in milliseconds to match service positions. A
					// 1800-second episode gives a max of 1800000. A duration of 0 or less leaves
					// the previous max and total text unchanged.
					setTotalTime(TimeFormatter.formatDuration(totalSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(totalSeconds * 1000);
					}
				}
				updateGotoItem();
				updateDownloadMenu();
				// This runs after restoreCachedProgress so that, when the service is on this
				// track, its live position and state replace the cached values.
				syncWithService();
				getActivityTitleForAnalytics();
				// The event label joins "Podcast (" with the theme name that themeId resolves to,
				// and the episode title is the event value.
				Analytics.track("Podcast (" + AppUtils.getThemeName(this, themeId) + ")",
						"Show Track", title);
			}
		}
	}

	/**
	 * True when the bound service holds this same playlist, whatever track it is on or whether it
	 * is playing.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Compares the playlist's own current index with the shown track. It does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Checks only that the service holds this playlist and sits on the shown track. It is true
	 * while paused or stopped as well, so callers test isPlaying or isPaused separately.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null and empty URIs never match. getCurrentUri returns an empty string when there is no
	 * item, so it can never count as a match.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
	}

	private CacheItem.CacheState getCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Acts only when the service is on this playlist and this track. PAUSED is written to the
	 * cache before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when the seek bar is absent. Otherwise it returns the position in milliseconds,
	 * the same unit used for SEEK_TO and the stored progress.
	 */
	private int getSeekProgress() {
		return getSeekBar() == null ? 0 : seekBar.getProgress();
	}

	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Every URI
	 * comparison and cache call in this class goes through this method.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.mediaUrl;
			}
		}
		return "";
	}

	/**
	 * Does nothing while the cache service is unbound. onServiceConnected for the cache calls it
	 * again once the binding completes.
	 */
	private void refreshStatus(String fileUri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(fileUri));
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
	 * A stored progress above 0 restores the bar and time text. Zero or less resets them to 0 and
	 * "0:00". With the cache unbound, nothing changes.
	 */
	private void restoreCachedProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * The "go to current track" item is shown when the service is bound, a track is shown, the
	 * service holds this playlist and the playlist's current index differs from the shown one. The
	 * menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			final boolean itemVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != itemVisible) {
				gotoCurrentTrackItem.setVisible(itemVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Visibility comes from two facts: whether the item can be downloaded but has no cached file
	 * yet, and the cache state. invalidateOptionsMenu gathers all changes so the menu is rebuilt
	 * at most once. That rebuild runs onPrepareOptionsMenu, which sets these items again with its
	 * own rules.
	 */
	private void updateDownloadMenu() {
		boolean invalidateOptionsMenu = false;
		if (audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentUri();
			boolean enabled = false;
			AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				// enabled is true only for a downloadable item whose file is not cached. For
				// example, a cached file hides both download and cancel, and shows delete if the
				// item is downloadable.
				if (!audioCacheService.hasCachedFile(fileUri)) {
					enabled = true;
				}
			}
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean itemVisible = enabled && canStartDownload(fileUri);
				if (visible != itemVisible) {
					downloadItem.setVisible(itemVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean itemVisible = enabled && isDownloading(fileUri);
				if (visible != itemVisible) {
					cancelDownloadItem.setVisible(itemVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean itemVisible = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentUri());
				if (visible != itemVisible) {
					deleteItem.setVisible(itemVisible);
					invalidateOptionsMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeDisplay) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeDisplay);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the
	 * bound service directly. When the service is on another track, only the play button and the
	 * stopped blink are applied, and the status text is left alone.
	 */
	private void syncWithService() {
		if (audioService != null) {
			final boolean sameTrack = isPlayingCurrentTrack();
			final boolean isPlaying = audioService.isPlaying() && sameTrack;
			updatePlayPauseButtons(isPlaying);
			if (!sameTrack) {
				stopBlink();
				return;
			}
			final AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();

				final String uri = getCurrentUri();
				final CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
				final CacheItem.CacheState cacheStatus = resolveCacheState(uri, defaultState);
				showCacheStatus(cacheStatus);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();

				final String uri = getCurrentUri();
				final CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
				final CacheItem.CacheState cacheStatus = resolveCacheState(uri, defaultState);
				showCacheStatus(cacheStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (audioCacheService == null || !audioCacheService.hasCachedFile(item.mediaUrl)) {
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Decides which playlist wins when the service connects. An empty service adopts ours, the
	 * same playlist makes us share the service's instance, and a different one is replaced only
	 * when nothing there is preparing, playing or paused.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			// The binder holds the service through a reference whose get() can return null. In
			// that case the method returns before serviceConnected is set, so the connection is
			// not treated as live.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Adopting the service's instance means later reads of getCurrentIndex here
					// see the service's track changes.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						// Another playlist that is preparing, playing or paused keeps running, so
						// opening this screen does not interrupt it.
						if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& currentPlaylist.playbackState != AudioService.PlaybackState.Playing
								&& currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// If the service sits paused on our track when we connect, the blink starts at
				// once so the paused state is visible without waiting for a broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem tempCurrentItem = playlist.getCurrentItem();
					if (tempCurrentItem != null && tempCurrentItem.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// Without a playlist of our own, the service's playlist is adopted only when its
				// player type is 2 and its activityClassName equals this class's name, or this
				// class's name contains its activityClassHint. The service's current track is then
				// shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassName = Podcast_1626919799_2703021aa3_Episode.this.getClass().getName();
					if (activityClassName.equals(currentPlaylist.activityClassName) ||
							activityClassName.contains(currentPlaylist.activityClassHint)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the connection state is cleared; serviceBindRequested stays true.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache files are loaded, then the status, stored progress and download menu
	 * are refreshed for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// These are the same two calls that onStart makes when the cache is already bound,
				// so both paths load the same pair of files.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919799_2703021aa3_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.mediaUrl);
						// The stored progress is restored only when the service is not on this
						// track. Otherwise the service's live position, applied by updateSeekBar,
						// takes precedence.
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
								audioService.currentTrackIndex != trackIndex) {
							restoreCachedProgress(item.mediaUrl);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// The bind-requested flag is left set, so onStart will not bind again until onStop
			// clears it.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Clears the bar and time text after playback stops. The stored cache progress is left
	 * untouched.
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

	/**
	 * Always looks the seek bar up again rather than using the cached field. When the service is
	 * prepared on this track, the bar takes the service's duration and position. Otherwise it
	 * shows the stored progress, or 0 when the cache is unbound. A new change listener is
	 * installed on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isMyTrackCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isMyTrackCurrent) {
				final int seekTotalTime = audioService.getDuration();
				seekBar.setMax(seekTotalTime);

				final int currentTime = audioService.getPosition();
				if (currentTime > 0) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.formatTime(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				// Starts the once-a-second progress loop only while playing. progressUpdater keeps
				// posting itself for as long as playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.mediaUrl);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
					// Only user drags are acted on, because the programmatic setProgress calls
					// elsewhere also fire this listener. A drag seeks the service only when it is
					// on this track, but it always stores the position, so the next play sends it
					// as SEEK_TO.
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							final String fileUri = getCurrentUri();
							audioCacheService.setProgress2(fileUri, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Corrects the buttons after every seek-bar refresh, so a track playing elsewhere in
			// the playlist never shows the pause button here.
			updatePlayPauseButtons(audioService.isPlaying() && isMyTrackCurrent);
		}
	}

	/**
	 * The blink toggles the time text's visibility through timeBlinker's runnable, and stopBlink
	 * ends it.
	 */
	private void startBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Forces the text visible after stopping, because the last tick may have left it INVISIBLE. If
	 * currentTimeText was never looked up, the timer is not stopped here.
	 */
	private void stopBlink() {
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays using the saved preference in playMode, then records the same "Play" analytics event
	 * as MENU_PLAY.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			playCurrentTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode",
					"Play", "Podcast_1626919799_2703021aa3");
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each run posts itself again 1000 ms later only while the service is playing, so after a
	 * pause the loop ends after one final update. The position is applied only when the service is
	 * on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isMyTrackCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (isMyTrackCurrent) {
					final int currentTime = audioService.getPosition();
					if (currentTime > 0) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatTime(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * Toggles the visibility of the current time text on each tick.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// blinkOn flips only while the text view exists, so the on/off rhythm starts
					// again once the view is found.
					if (currentTimeText != null) {
						currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			}
	);

	/**
	 * Every branch but LOADED acts only when the broadcast's URI equals the shown track's URI.
	 * LOADED is matched by cache filename instead, against the same two names selected in the
	 * cache connection.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null &&
							(filename.equals("audio_cache.dat") ||
									filename.equals("Podcast_1626919799_2703021aa3_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					// The order is: hide the download bar, refresh the menus, then show DOWNLOADED
					// before the cache record is updated below.
					updateDownloadMenu();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if (fileUri != null && audioCacheService != null && playlist != null) {

						// -1 marks "no audio service on this track". With the service on it, the
						// current position is stored together with the DOWNLOADED status so
						// playback can resume there.
						int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (position != -1) {
							audioCacheService.setProgressAndStatus(fileUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// "Deleted" stays on screen for 4500 ms, then the real status is worked
						// out again. The service's playing or paused state comes first, then the
						// cache state, and the menu is refreshed after that.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1626919799_2703021aa3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						showStatusText(context.getString(R.string.error_message, error));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be a CacheState constant name. valueOf throws
						// IllegalArgumentException for any other string.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
						showCacheStatus(cacheState);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * STATE_CHANGED applies only when player type is 2, the playlist's current index is the shown
	 * track and the broadcast item is the same as the playlist's current item. Any other
	 * STATE_CHANGED resets the bar, shows the play button and stops the blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra is parsed with valueOf, which throws
					// IllegalArgumentException for a name that is not a PlaybackState constant.
					AudioService.PlaybackState nowState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(nowState == AudioService.PlaybackState.Playing);
					if (nowState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						final String uri = getCurrentUri();
						final CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
						final CacheItem.CacheState cacheStatus = resolveCacheState(uri, defaultState);
						showCacheStatus(cacheStatus);
					} else if (nowState == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (nowState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();

						final String uri = getCurrentUri();
						final CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
						final CacheItem.CacheState cacheStatus = resolveCacheState(uri, defaultState);
						showCacheStatus(cacheStatus);
					} else if (nowState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.hasCachedFile(item.mediaUrl)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto item is refreshed only on Playing; other states leave it as it was.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Each position update for the shown file moves the bar and is also stored in the
				// cache, so the stored progress follows playback.
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. showTrack changes nothing when the playlist has no
				// item at the given index.
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Player errors are shown only while the service is bound, and no URI check is
				// made.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts, each filtered by the shown
	 * track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					final long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows both sizes and the bar tracks progress.
					// The bar hides itself once the scaled progress reaches the scaled total.
					if (total > 0) {
						showStatusText(TimeFormatter.formatDownloadProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both byte counts go through the same
						// TimeFormatter.scaleBytes call before setMax and setProgress.
						final int intProgress = TimeFormatter.scaleBytes(progress);
						final int intTotal = TimeFormatter.scaleBytes(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						// A total of 0 means the size is unknown, so only the bytes received are
						// shown and the progress bar is left as it is.
						showStatusText(TimeFormatter.formatDownloadProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						showStatusText(context.getString(R.string.error_message, error));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The string array lists the class names that count as a parent of this screen.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919799_2703021aa3_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.check(this, "material");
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * MENU_PLAY follows the saved playMode, while MENU_STREAM always streams. Each handled id
	 * returns true, and any other id falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PLAY:
				playCurrentTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.track("Podcast Episode",
						"Play", "Podcast_1626919799_2703021aa3");
				return true;
			case MENU_STREAM:
				playCurrentTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.track("Podcast Episode",
						"Play", "Podcast_1626919799_2703021aa3");
				return true;
			case MENU_PAUSE:
				// Pause is sent only when the service is on this playlist and this track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				if (isPlaylistActive()) {
					// Rewinds the service, then clears the stored progress of the playlist's
					// current item, which may differ from the shown track. The bar is zeroed only
					// when the service is on the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.mediaUrl, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case MENU_DOWNLOAD: {
				// With the cache bound, the download is a direct call. Otherwise an intent starts
				// the cache service with the URI and AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code for each PendingIntent keeps it from matching an
						// earlier one. The PendingIntent goes to the cache service along with the
						// download request.
						final int requestCode = IdGenerator.generate();
						final PendingIntent intent = Podcast_1626919799_2703021aa3.createPlayPendingIntent(Podcast_1626919799_2703021aa3_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(getCurrentUri(), false, true, intent);
						} else {
							final Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
							cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intent);
							startService(cacheIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.track("Podcast Episode",
								"Play", "Podcast_1626919799_2703021aa3");
					}
				}
				return true;
			}
			case MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls layout into the stub. It then registers the play button, pause button
	 * and button container for the context menu and resolves themeId. Volume keys are tied to the
	 * music stream, and the initial tint comes from the theme.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(Podcast_1626919799_2703021aa3_Episode.this);
		setToolbarTitle(R.string.Podcast_1626919799_2703021aa3_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id rather than giving it the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(Podcast_1626919799_2703021aa3_Episode.this, "com.mivorio.dev805483.app912635.Podcast_1626919799_2703021aa3");
		}
		if (savedInstanceState != null) {
			// The saved track index is restored here; onStart shows it once the playlist is
			// loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919799_2703021aa3_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}
		AdManager.loadAd(Podcast_1626919799_2703021aa3_Episode.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTintColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu shows only its header unless the cache service is bound and a playlist
		// is loaded.
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// For a downloadable item that is not yet cached, download entries appear only when a
			// download can start, and cancel appears while the file is queued or downloading.
			if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentUri())) {
				if (downloadsEnabled) {
					if (canStartDownload(getCurrentUri())) {
						addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState state = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					state = audioCacheService.getStatus(getCurrentUri());
				}
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean enabled = state != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
				if (enabled) {
					addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Play appears unless this track is playing now. Pause appears while it plays, and
				// Stop while it plays or is paused.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only once the bar has moved past 0. Delete is offered for any
			// cached file, whichever branch above ran.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCachedFile(getCurrentUri())) {
				addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the four items that other methods show and hide later. The share item is
	 * pinned to the toolbar with its icon when showShareOption is true, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// The ad is loaded into the same content layout that onCreate uses.
		super.onDelayedAdLoad();
		AdManager.loadAd(Podcast_1626919799_2703021aa3_Episode.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The blinker is stopped before the activity is torn down, so its runnable does not keep
		// changing the time text.
		timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Runs when the activity is reused. The manager's playlist replaces ours only if it is
	 * non-null, and a missing TRACK_INDEX (-1) keeps the track that is shown now.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1626919799_2703021aa3_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(Podcast_1626919799_2703021aa3_Episode.this, PodcastPreferences.class));
				return true;
			}
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.mediaUrl, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					final Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			}
			// Jumps to the playlist's current index. If that index is -1, or there is no playlist,
			// a toast explains why.
			case R.id.goto_current_track: {
				String errorMessage = "";
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					}
					errorMessage = getString(R.string.no_current_track);
				} else {
					errorMessage = getString(R.string.error_no_playlist);
				}
				Toast.makeText(Podcast_1626919799_2703021aa3_Episode.this,
						errorMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.share: {
				// The share text is built as "title (artist, album, date) url", leaving out
				// missing parts. For example, title "Ep 5" with artist "Host" and no album or date
				// gives "Ep 5 (Host) " followed by the URL. Without a playlist, the window title
				// is shared instead.
				String trackTitle = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.dateString;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += artist;
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								if (hasDate) {
									// A date that DateParser cannot read is left out, but the
									// separating comma is added only when a date is actually
									// appended.
									Date date = DateParser.parse(dateString);
									if (date != null) {
										trackTitle += ", " +
												DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										trackTitle += ", " +
												DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += audioItem.mediaUrl;
					}
					// When a playlist exists but has no item at trackIndex, trackTitle is still
					// empty here, so an empty title is shared.
					activityTitle = trackTitle;
				}
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to,
						activityTitle));
				startActivity(shareIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the menu is shown or invalidated. The goto item compares the playlist's
	 * current index with the shown track. Cancel stays visible while the file is queued or
	 * downloading, and all three cache items are hidden when downloadsEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentUri();
			boolean enabled = false;
			AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				if (!audioCacheService.hasCachedFile(fileUri)) {
					enabled = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(enabled && canStartDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentUri()));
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" and read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Steps in order: load the playlist and show the track, read the player preference and bind
	 * the audio service without starting it. Then start and bind the cache service, or reload its
	 * files if it is still bound, register the three receivers and refresh the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1626919799_2703021aa3_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track restored from saved state wins over the launch intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			// Only bound here, not started; startAndBindService starts it when playback begins.
			final Intent startCacheIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			startCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(startCacheIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent startCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheIntent);
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// while this screen is bound to it.
			bindService(startCacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919799_2703021aa3_cache.dat");
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			// Local broadcasts must match both an action and this category to reach the receiver.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The cache is saved first, while audioCacheService is still set. Both connections are then
	 * unbound and their flags cleared so the next onStart binds again. Broadcasts sent while the
	 * screen is stopped are missed; onStart catches up through showTrack and updateSeekBar.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clears the cached views so the next lookups go through findViewById again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int colorBg, int colorText) {
		// White means no usable swatch, so the backgrounds keep their defaults. The text colour
		// always goes to applyTintColor, which turns white into the theme colour.
		if (colorBg != Color.WHITE) {
			this.toolbarColor = colorBg;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTintColor(colorText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Loads the layout holding the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
}
