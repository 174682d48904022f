/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and menus for downloading, deleting and sharing. In onStart it binds to AudioService for
 * playback and to AudioCacheService for downloaded files and saved positions, and it registers
 * three local broadcast receivers; onStop undoes all of this. The shared state is playlist plus
 * trackIndex: getCurrentFile derives the shown file's uri from them. Receivers act only on
 * broadcasts naming that file, and most checks compare this pair with the service's playlist and
 * track index to tell whether the service is on this very episode. Play requests go to
 * AudioService as intents through startAndBind. Download, cancel and delete go to the cache
 * service directly when it is bound, or as intents when it is not.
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

import com.mivorio.dev805483.app912635.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1626919821_1772cc1c4e_Episode extends MivorioActivity {
	/**
	 * Player type written into the service and into every play intent; STATE_CHANGED broadcasts
	 * drive the controls only when they carry this value.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 2;

	/**
	 * Looked up once in onCreate while still -1; names the source in the Show Track analytics
	 * event.
	 */
	int sourceId = -1;
	/**
	 * Set once a bind to the audio service has been asked for, so onStart does not bind twice
	 * before onServiceConnected runs; onStop clears it after unbinding.
	 */
	private boolean bindingRequested;
	private boolean audioBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private Playlist playlist;
	/**
	 * Zero-based index of the shown episode in playlist, or -1 when none is shown; saved under
	 * "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Decides how a downloadable, uncached episode plays from the play button; reread from
	 * PodcastPreferences in each onStart. STREAM plays over the network, any other value starts a
	 * download instead.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so every instance shares it; it gates the download entries in both the options menu
	 * and the context menu.
	 */
	private static boolean canDownload = true;
	/**
	 * Runs the delayed status restore queued after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped by blinker on each run; its value decides whether the next run shows or hides the
	 * current time.
	 */
	private boolean blinkVisible;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private FileDownloaderReceiver downloadReceiver;
	private ProgressBar downloadProgress;
	private AudioCacheServiceReceiver cacheReceiver;
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts;
	 * applyToolbarColor replaces the starting literal with a theme or swatch colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * cacheStartRequested plays the same role for the cache service that bindingRequested plays
	 * for the audio service.
	 */
	private boolean cacheBound; private boolean cacheStartRequested;
	private AudioCacheService cacheService;
	/**
	 * Static checker shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	/**
	 * Handles player broadcasts. STATE_CHANGED drives controls and status only when the service
	 * plays a playlist whose current item is the shown episode, and otherwise resets the view to
	 * idle. POSITION_CHANGED moves the seek bar and saves the position for the shown file.
	 * TRACK_CHANGED switches the shown episode, and ERROR shows the error status while bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem activeItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

				// Stays false for any other player type, a missing item, a playlist whose current
				// index is another episode, or an item that differs despite the same index; the
				// else branch below then resets the controls.
				boolean showCurrentState = false;
				if (playerType == PLAYER_TYPE_PLAYLIST) {
					// Don't show if playlist changed
					if (playlist != null && activeItem != null && playlist.getCurrentIndex() == trackIndex) {
						// The index match alone is not enough, because the service may hold a
						// different playlist with the same current index; isSameItem confirms the
						// item itself.
						if (activeItem.isSameItem(playlist.getCurrentItem())) {
							showCurrentState = true;
						}
					}
				}

				if (showCurrentState) {
					// Enum.valueOf throws when the STATE extra is missing or names no
					// PlaybackState constant, so senders must put an exact constant name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

					setPlayControls(state == AudioService.PlaybackState.Playing);
					CacheState status;
					// For Playing, a cache status other than NONE wins over PLAYING; for example a
					// file the cache marks DOWNLOADED shows the DOWNLOADED label while it plays.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						status = CacheState.PAUSED;
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();

						if (playlist != null) {
							AudioItem ai = playlist.getItem(trackIndex);
							if (ai != null && ai.isDownloadable()) {
								if (cacheService == null || !cacheService.hasCachedFile(ai.uri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
						return;
					} else {
						return;
					}

					showStatus(status);

					// Only a transition to Playing refreshes the goto-track menu item.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					setPlayControls(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				final String fromFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Positions for other files are dropped; a null or empty FILE extra never matches.
				if (isCurrentFile(fromFile)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					// getSeekBar fills the seekBar field on first use, which is why the field is
					// used directly inside the block.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (cacheService != null) {
						// Stores the position so that reopening the episode later resumes there
						// through restoreSeekProgress.
						cacheService.setProgress2(fromFile, seekPosition);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// Re-rendering only on a real change avoids rebinding the views and logging
				// another Show Track event for the same episode.
				if (newTrack != trackIndex) {
					showTrack(newTrack);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts. LOADED refreshes the menu when either cache file this
	 * screen opens has loaded. Every other action acts only when its FROM_URI (FILE for
	 * STATUS_CHANGE) equals the shown file, updating the progress bar, status text and download
	 * menu entries.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// These are the two names passed to selectFile and loadAndMerge in cacheConnection
				// and onStart.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1626919821_1772cc1c4e_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Update the menu if needed
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				// A null or empty name never matches; getCurrentFile returns an empty string when
				// no episode is shown, so it cannot match either.
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						// Download done or already present: the progress bar goes, the menu swaps
						// Download for Delete, and the status reads DOWNLOADED.
						hideDownloadProgress();

						updateMenuItems();
						showStatus(CacheState.DOWNLOADED);

						// progress stays -1 when the audio service is not on this track. In that
						// case the status is stored without touching the saved position.
						if (cacheService != null && playlist != null) {
							int progress = -1;
							// isPlayingCurrentTrack being true guarantees audioService is
							// non-null, so getPosition is safe here.
							if (isPlayingCurrentTrack()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								cacheService.setProgressAndStatus(fileName, progress, CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fileName, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						// The deleted text stays for 4500 ms; then the Runnable below replaces it.
						showStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													// A live playing or paused state wins over the cache
													// status; the cache status is used only when the
													// service is idle or unbound. getCurrentFile is read
													// when the Runnable runs, so if the user switched
													// episodes meanwhile it shows the new episode's
													// status. With both services unbound by then, only
													// updateMenuItems runs, which hides the download
													// entries.
													if (audioService != null) {
														if (audioService.isPlaying()) {
															showStatus(CacheState.PLAYING);
														} else if (audioService.isPaused()) {
															showStatus(CacheState.PAUSED);
														} else if (cacheService != null) {
															showStatus(cacheService.getStatus(getCurrentFile()));
														}
													} else if (cacheService != null) {
														showStatus(cacheService.getStatus(getCurrentFile()));
													}

													updateMenuItems();
												}
											}, 4500);
						}
						// The Toast uses the activity rather than the receiver's context.
						Toast.makeText(Podcast_1626919821_1772cc1c4e_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						CacheState status = CacheState.CANCELLED;
						showStatus(status);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						final String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is shown through the error_message format;
						// otherwise the generic ERROR label appears.
						if (error != null && error.length() > 0) {
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Cache status changed: if it is for the current track, update the UI
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
						if (status != null) {
							// valueOf throws for a name that is not a CacheState constant; a
							// missing STATUS extra is skipped by the null check above.
							CacheState state = CacheState.valueOf(status);
							showStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Tap handler for the play button, and for the buttons container while nothing is playing, as
	 * setPlayControls arranges.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrackWith(playMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919821_1772cc1c4e");
		}
	}

	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * Tap handler for the pause button, and for the buttons container while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Reconciles playlists on binding. A service with no playlist adopts this screen's. A service
	 * holding the same playlist lends its instance, so getCurrentIndex here follows the service. A
	 * different playlist is replaced only while the service is not preparing, playing or paused.
	 * With no local playlist, the screen adopts the service's when that playlist was built for
	 * this activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			// The binder's reference may already be cleared; audioBound then stays false and
			// nothing else is touched.
			if (audioService == null) {
				return;
			}

			audioBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist ps = audioService.getPlaylist();
				if (ps == null || ps.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
				} else {
					// Taking the service's instance means later reads of the current index and
					// state see the episode the service moves to.
					if (playlist.isSamePlaylist(ps)) {
						playlist = ps;
					} else if (ps.state != AudioService.PlaybackState.Preparing &&
							ps.state != AudioService.PlaybackState.Playing &&
							ps.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}

				// Rebuilding the menu lets onPrepareOptionsMenu recompute goto-track visibility
				// with the bound service.
				supportInvalidateOptionsMenu();

				// Blink the time if the service is paused on this track
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.isSameItem(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}

			} else {
				Playlist ps = audioService.getPlaylist();
				if (ps != null && ps.getSize() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PLAYLIST) {
					String className1 = Podcast_1626919821_1772cc1c4e_Episode.this.getClass().getName();
					// The service's playlist counts as this screen's when its className equals
					// this class name or this class name contains its suffix.
					if (className1.equals(ps.className) || className1.contains(ps.classNameSuffix)) {
						playlist = ps;
						// showTrack also sets trackIndex, so the screen now shows whatever the
						// service is on.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Only the audio fields are cleared here; onStop handles unbinding and
			// bindingRequested.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Returns the cache's status unless the cache is unbound or reports NONE, in which case
	 * defaultStatus comes back. For example, DOWNLOADED with default PLAYING yields DOWNLOADED; an
	 * unbound cache with default STOPPED yields STOPPED.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState defaultStatus) {
		final CacheState cacheStatus = cacheService != null ? cacheService.getStatus(fileName) : CacheState.NONE;
		if (cacheStatus != CacheState.NONE) {
			return cacheStatus;
		}
		return defaultStatus;
	}


	/**
	 * -1 means "use the theme": the toolbar_theme attribute is resolved and its colour becomes the
	 * tint, and if the attribute resolves to 0 tintColor keeps its previous value. Any other value
	 * becomes the tint directly. The tint is then applied to the two icons and five text views
	 * that exist in the layout.
	 */
	private void applyToolbarColor(int mainColor) {

		final boolean useDefault = mainColor == -1;
		if (useDefault) {
			int themeResource = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				mainColor = ThemeUtils.extractColor(ThemeUtils.resolveThemeAttr(this, themeResource));
				tintColor = mainColor;
			}
		} else {
			tintColor = mainColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape (its alpha) and paints it entirely in tintColor.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * On binding, opens the shared cache file, merges this podcast's file into it, and shows the
	 * shown episode's cache status. The saved position is restored only when the audio service is
	 * not on this episode; in that case the live position comes from updateSeekBar instead. The
	 * download menu entries are refreshed last. cacheBound is set even if the binder's reference
	 * was cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The file is selected before the merge; the LOADED broadcast for either name
				// refreshes the menu.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1626919821_1772cc1c4e_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateStatus(currentItem.uri);

						boolean isCurrentTrack = false;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) {
							isCurrentTrack = true;
						}
						if (!isCurrentTrack) {
							restoreSeekProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * startService always delivers the intent, so the PLAY action reaches the service whether or
	 * not it is bound; binding is requested only when not bound. When already bound,
	 * onServiceConnected will not run again, so the seek bar is refreshed here.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			bindingRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry with group 0 and order 0 only if its id is not present yet, so repeated calls
	 * for one menu never duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int textResourceIndex) {
		final MenuItem findItem = menu.findItem(menuItemId);
		if (findItem == null) {
			menu.add(0, menuItemId, 0, textResourceIndex);
		}
	}

	/**
	 * Yields an empty string when there is no playlist or trackIndex has no item (such as -1), and
	 * receivers never treat an empty name as a match.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) {
				return ai.uri;
			}
		}
		return "";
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
	 * The time text is reset to 0:00 even when the seek bar cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	private void updateStatus(final String uri) {
		if (cacheService != null) {
			final CacheState status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Positions are in milliseconds, matching the seek bar range set in showTrack. A saved 90000
	 * puts the bar at 90000 and shows formatMillis(90000); 0 or less resets to the start. Nothing
	 * changes while the cache is unbound.
	 */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int seekProgress = cacheService.getProgress(uri);
			if (seekProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekProgress);
				showCurrentTime(TimeFormatter.formatMillis(seekProgress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				showCurrentTime("0:00");
			}
		}
	}

	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private CacheState queryCacheStatus(String file) {
		return cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * False while the cache is unbound, which hides the cancel entries.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		final CacheState status = cacheService.getStatus(fileName);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		final CacheState status = cacheService.getStatus(fileName);
		return status == CacheState.DOWNLOADING;
	}



	/**
	 * Playing shows pause, hides play and routes a tap on the buttons container to pause; not
	 * playing does the reverse. The three views are looked up lazily and skipped if absent.
	 */
	private void setPlayControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

	}
	
	/**
	 * Acts only when the service holds this playlist on this episode. The cache is marked PAUSED
	 * before the PAUSE intent goes out, so the stored status is already paused before the service
	 * broadcasts its new state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				isCurrentTrack = true;
			}
			if (isCurrentTrack) {
				final String current = getCurrentFile();
				if (cacheService != null) {
					cacheService.setStatus(current, CacheState.PAUSED);
				}

				final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Play request for the shown episode; it does nothing when the index is not in the playlist.
	 * Local and remote items always play. Downloadable items that are not stream-only play from
	 * the cache when cached, stream when playType is STREAM, and otherwise start a download. Each
	 * play path saves the seek bar position to the cache, shows a status at once and sends PLAY
	 * with the track index, player type and SEEK_TO.
	 */
	private void playTrackWith(PlayerType playType) {
		if (playlist != null && playlist.hasIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist goes to the service before the intent so that TRACK_INDEX is
				// resolved against this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setPlaybackAllowed(true);
			}
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null) {
				if (current.isLocalFile()) {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);

					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

					// Playback resumes where the bar points; a bar at 125000 sends SEEK_TO 125000
					// and stores 125000 for the file.
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);

					if (cacheService != null) {
						cacheService.setProgress2(current.uri, seekPosition);
					}

					showStatus(CacheState.PLAYING);

					startAndBind(intent);
					return;
				} else if (current.isRemote()) {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);

					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);

					if (cacheService != null) {
						cacheService.setProgress2(current.uri, seekPosition);
					}

					showStatus(CacheState.PLAYING);

					startAndBind(intent);
					return;
				} else if (!current.isStreamOnly() && current.isDownloadable()) {
					// For podcasts, determine if this file must be downloaded or can be streamed
					if (cacheService != null) {
						if (cacheService.hasCachedFile(current.uri)) {
							final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);

							intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);

							cacheService.setProgress2(current.uri, seekPosition);

							// A cached file shows PLAYING unless the service is already on this
							// file and reports a streaming source.
							CacheState state = CacheState.PLAYING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isStreamingSource()) {
									state = CacheState.STREAMING;
								}
							}
							showStatus(state);

							startAndBind(intent);
							return;
						}
						if (playType == PlayerType.STREAM) {

							final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);

							intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);

							cacheService.setProgress2(current.uri, seekPosition);

							// A streamed file shows STREAMING unless the service is already on
							// this file and reports a cached source.
							CacheState state = CacheState.STREAMING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService != null && audioService.isCachedSource()) {
									state = CacheState.PLAYING;
								}
							}
							showStatus(state);

							startAndBind(intent);
							return;

						}
						// isDownloadable is false for a file already queued, downloading,
						// downloaded or playing; the return below then leaves everything as it is.
						if (isDownloadable(current.uri)) {
							String uriToDownload = current.uri;
							if (uriToDownload != null && uriToDownload.length() > 0) {
								// Start downloading the file so it can be played from the cache
								if (StorageUtils.isExternalStorageAvailable()) {
									final int seekPosition = getSeekPosition();
									cacheService.setProgress2(current.uri, seekPosition);

									// The menu's Download entry passes false here; this path
									// passes true.
									boolean added = cacheService.download(uriToDownload, true);
									if (!added) {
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
						// Downloadable items cannot play at all while the cache service is
						// unbound, because every branch above needs it.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Compares the playlist's current index, not the service's track index, with the shown
	 * episode.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				showStatusText("");
			} else {
				showStatusText(status.getLabel(this));
			}
		}
	}

	private void showStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its state or track.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Same playlist and same track index; says nothing about whether the service is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * False while the cache is unbound. Otherwise any status but QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a download, so NONE, CANCELLED, ERROR, PAUSED and STREAMING all do.
	 */
	private boolean isDownloadable(String uri) {
		CacheState status;
		if (cacheService == null) {
			return false;
		}
		status = cacheService.getStatus(uri);
		return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}

	/**
	 * Each run flips the current time's visibility, so two runs make one off-and-on cycle;
	 * blinkTimer drives the runs. It does nothing until timeCurrentText has been looked up.
	 */
	private Runnable blinker = new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Handles downloader broadcasts for the shown file: progress text and bar, cancellation and
	 * errors. Each change also refreshes the download menu entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update the menu if needed
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {

						long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
						// Without a known total (0 or less), only the bytes so far are shown and
						// the progress bar is left as it is.
						if (totalBytes > 0) {
							showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// ProgressBar takes int values, so both long byte counts pass through
							// toProgressUnits before setMax and setProgress.
							final int progress = TimeFormatter.toProgressUnits(progressBytes);
							final int total = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar stays visible while progress is below total; a report
								// with equal counts hides it.
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusText(TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						CacheState status = CacheState.CANCELLED;
						showStatus(status);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					final String current = getCurrentFile();
					if (fileName.equals(current)) {
						final String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}


	/**
	 * Does nothing when the index has no item. Otherwise it sets trackIndex first, since
	 * getCurrentFile and the later steps depend on it. It then fills the title, track number, date
	 * and description, refreshes the status, progress bar, saved position, duration, menus and
	 * play controls, and logs a Show Track event.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem ai = playlist.getItem(index);
			if (ai != null) {
				trackIndex = index;

				String title = ai.title;
				String summary = ai.description;

				String dateText = "";
				if (ai.pubDate != null && ai.pubDate.length() > 0) {
					// A parsed date is shown relative to now at minute resolution with
					// abbreviations; an unparseable string is shown as stored.
					Date date = DateParser.parse(ai.pubDate);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = ai.pubDate;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				String trackNumber = "";
				if (trackIndex != -1 && playlist != null) {
					// trackIndex is zero-based and shown one-based: index 2 in a playlist of 10
					// passes 3 and 10 to x_of_y.
					trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.getSize());
					if (textView != null) {
						textView.setText(trackNumber);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);

				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (summary == null) {
						summary = getString(R.string.no_description);
					}
					textView.setText(summary);
				}

				String artist = "";

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View headingLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				updateStatus(ai.uri);
				// The progress bar stays only while this file is actively downloading.
				if (queryCacheStatus(ai.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// This shows the saved position; syncWithService below replaces it with the live
				// position when the service is playing this episode.
				restoreSeekProgress(ai.uri);
				// Set Total Seek time
				if (ai.durationSeconds > 0) {
					showTotalTime(TimeFormatter.formatSeconds(ai.durationSeconds));
					// Set Seek bar range
					if (getSeekBar() != null) {
						seekBar.setMax(ai.durationSeconds * 1000);
					}
				}

				updateGotoItem();
				updateMenuItems();
				syncWithService();

				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Mirrors the service for the shown episode, using the same state mapping as the STATE_CHANGED
	 * branch but read from the service directly. The pause button shows only when the service is
	 * playing this episode. For another episode only the blinking stops. Nothing happens while
	 * unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean sameTrack = isPlayingCurrentTrack();
			setPlayControls(audioService.isPlaying() && sameTrack);
			if (!sameTrack) {
				stopBlink();
				return;
			}

			AudioService.PlaybackState playerState = audioService.getState();
			if (playerState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
			} else if (playerState == AudioService.PlaybackState.Paused) {
				startBlink();
				showStatus(CacheState.PAUSED);
			} else if (playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
			} else if (playerState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isDownloadable()) {
						if (cacheService == null || !cacheService.hasCachedFile(ai.uri)) {
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}


	/**
	 * The goto item shows when the service holds this playlist, an episode is shown and the
	 * playlist's current index is another one. The menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean enabled = gotoTrackItem.isVisible();
			boolean makeVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			if (enabled != makeVisible) {
				gotoTrackItem.setVisible(makeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three download entries and invalidates the menu only if one of them changed.
	 * With the cache unbound or no playlist, all three are hidden. Here cancel depends on
	 * isDownloading alone.
	 */
	private void updateMenuItems() {
		boolean needUpdateMenu = false;
		if (cacheService != null && playlist != null) {
			final String current = getCurrentFile();

			AudioItem ai = playlist.getItem(trackIndex);
			// A cache track is a downloadable episode whose file is not cached yet; Download and
			// Cancel require it, while Delete requires the opposite.
			boolean isCacheTrack = ai != null && ai.isDownloadable() && !cacheService.hasCachedFile(current);

			if (downloadItem != null) {
				boolean currentVis = downloadItem.isVisible();
				boolean newVis = isCacheTrack && isDownloadable(current);
				if (currentVis != newVis) {
					downloadItem.setVisible(newVis);
					needUpdateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVis = cancelDownloadItem.isVisible();
				boolean newVis = isCacheTrack && isDownloading(current);
				if (currentVis != newVis) {
					cancelDownloadItem.setVisible(newVis);
					needUpdateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVis = deleteItem.isVisible();
				boolean newVis = ai != null && ai.isDownloadable() && cacheService.hasCachedFile(getCurrentFile());
				if (currentVis != newVis) {
					deleteItem.setVisible(newVis);
					needUpdateMenu = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needUpdateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needUpdateMenu = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needUpdateMenu = true;
				}
			}
		}
		if (needUpdateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Polls the service each 1000 ms through seekBar.postDelayed while it is playing. It stops
	 * rescheduling once playback pauses or stops, or when onStop has cleared seekBar. The bar
	 * moves only while the service is on this episode.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				// Manage seekBar
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						int currentPos = audioService.getPosition();
						if (currentPos > 0) {
							seekBar.setProgress(currentPos);
							showCurrentTime(TimeFormatter.formatMillis(currentPos));
						} else {
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again, because onStop clears the field, and does nothing until
	 * the audio service is bound. When the service has media for this episode, the range, position
	 * and total time come from the service and polling starts. Otherwise the cache's saved
	 * position is shown. The change listener and the play controls are set afterwards in both
	 * cases.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentServiceTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				isCurrentServiceTrack = true;
			}
			if (audioService.hasMedia() && isCurrentServiceTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					showCurrentTime(TimeFormatter.formatMillis(currentPos));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				int totalDur = audioService.getDuration();
				showTotalTime(totalDur > 0 ? TimeFormatter.formatMillis(totalDur) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentTrack != null) {
					int seekProgress = cacheService.getProgress(currentTrack.uri);
					if (seekProgress > 0) {
						seekBar.setProgress(seekProgress);
						showCurrentTime(TimeFormatter.formatMillis(seekProgress));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				} else {
					// Without the cache or an episode, the bar resets but the time text is left as
					// it was.
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onStartTrackingTouch(SeekBar seekBar) { }

				/**
				 * Seeks the service only when it is playing this track; the position is always saved.
				 */
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// setProgress calls from code report fromUser false, so the poller and
					// receivers never trigger seeks or saves.
					if (fromUser) {
						// While the audio service is unbound a drag changes neither the time text
						// nor the saved position.
						if (audioService != null) {
							boolean isCurrentTrack = false;

							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
								isCurrentTrack = true;
							}
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							showCurrentTime(TimeFormatter.formatMillis(progress));

							if (cacheService != null) {
								cacheService.setProgress2(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			// Set control state
			setPlayControls(audioService.isPlaying() && isCurrentServiceTrack);
		}
	}

	/**
	 * The blink timer is started only for a paused episode, so the time flashes.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Forcing the time visible means a blink stopped midway never leaves the text hidden.
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void showCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void showTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	/**
	 * Field initializers run in the order written, so blinker, declared above, is already set when
	 * the timer is built.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinker);

	/**
	 * Inflates the controls layout into the music_controls stub, wires play and pause with their
	 * listeners and context menus, resolves sourceId and restores trackIndex; onStart then shows
	 * the episode. The content view is set up by the base class through setContentView().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919821_1772cc1c4e_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (sourceId == -1) {
			sourceId = AppUtils.getSourceId(this, "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e");
		}

		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, -1 included, so the default 0 of getInt
			// is not reached for bundles it saved.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1626919821_1772cc1c4e_PlaylistManager.getLoadedPlaylist();
				showTrack(selectedTrack);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int indicatorColor, int mainColor) {
		// An indicator colour of -1 leaves the control and header backgrounds unchanged; a
		// mainColor of -1 falls back to the theme inside applyToolbarColor.
		if (indicatorColor != -1) {
			toolbarColor = indicatorColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
			controlLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(mainColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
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
	public void onPause() {
		super.onPause();
	}

	/**
	 * Download and delete work even with the cache unbound, by sending the action to
	 * AudioCacheService as an intent. Rewind and stop act only when the service holds this
	 * playlist. Share builds its text from the shown episode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			case R.id.rewind: {
				// Rewind seeks the service even when it is on another episode of this playlist. It
				// clears the saved position of the playlist's current item and resets the bar only
				// when the shown episode is the one playing.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					// Clear saved seek progress
					if (cacheService != null && playlist != null) {
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null) {
							cacheService.setProgress2(ai.uri, 0);
						}
					}

					// Reset the seek bar if it shows the playing track
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {

				if (isServicePlayingPlaylist()) {
					final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);

					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				int result;
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					}
					result = R.string.no_current_track;
				} else {
					result = R.string.error_no_playlist;
				}
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.share: {
				String title = "";
				String shareTitle = getTitle().toString();

				// With a playlist, the share text becomes the title, the parenthesised details, a
				// space and the uri; for example title "X", author "A", artist "B" and no date
				// give "X (A, B) " plus the uri. With no playlist the activity title is shared;
				// with a playlist but no item the text is empty.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						String songId = ai.title;

						final String author = ai.author;
						final String songTitle = ai.artist;
						final String showDate = ai.pubDate;

						final boolean hasSong = author != null && author.length() > 0;
						final boolean hasTitle = songTitle != null && songTitle.length() > 0;
						final boolean hasShowDate = showDate != null && showDate.length() > 0;

						if (hasSong || hasTitle || hasShowDate) {
							songId += " (";
							if (hasSong) {
								songId += author;
								if (hasTitle) {
									songId += ", " + songTitle;
								}
								if (hasShowDate) {
									Date date = DateParser.parse(showDate);
									if (date != null) {
										songId += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasTitle) {
								songId += songTitle;
								if (hasShowDate) {
									Date date = DateParser.parse(showDate);
									if (date != null) {
										songId += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							if (hasShowDate) {
								Date date = DateParser.parse(showDate);
								if (date != null) {
									songId += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							songId += ")";
						}
						title = songId + " ";
						title += ai.uri;
					}
					shareTitle = title;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareTitle));
				startActivity(shareIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keeps references to four items so that updateGotoItem and updateMenuItems can toggle them
	 * without rebuilding the menu. Share is either pinned to the bar with its icon or removed when
	 * showShare is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on every invalidation and sets visibility from scratch. Goto needs this playlist in the
	 * service with a set current index that is not the shown one. Download entries also need
	 * canDownload, and cancel shows for queued as well as downloading files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (canDownload && cacheService != null && playlist != null) {
			final String current = getCurrentFile();

			AudioItem ai = playlist.getItem(trackIndex);
			boolean isCacheTrack = ai != null && ai.isDownloadable() && !cacheService.hasCachedFile(current);

			if (downloadItem != null) {
				downloadItem.setVisible(isCacheTrack && isDownloadable(current));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheTrack && isQueuedOrDownloading(current));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(ai != null && ai.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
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

	/**
	 * Builds entries with ids 11 to 19, which onContextItemSelected handles. Nothing is added
	 * without the cache binding and a playlist. A cached or non-downloadable episode gets play,
	 * pause and stop according to the service. Any other episode gets the download, cancel,
	 * stream, pause and stop entries its cache status allows. Rewind and delete follow for either.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null) {
			if (playlist != null) {
				AudioItem ai = playlist.getItem(trackIndex);
				boolean allowDownload = ai != null && ai.isDownloadable();
				// See if file is in cache: if so just play it
				if (!allowDownload || cacheService.hasCachedFile(getCurrentFile())) {
					if (audioService == null) {
						// With the service unbound, isPlayingCurrentTrack is false, so the first
						// operand is true and isPlaying is never called; play is always added.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play); }
					} else {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				} else {
					if (canDownload) {
						if (isDownloadable(getCurrentFile())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					CacheState status = queryCacheStatus(getCurrentFile());
					// Streaming is offered only while the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
							status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

				// Rewind when the seek bar is past the start
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete when the file is in the cache
				if (cacheService.hasCachedFile(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu; handled ids return true even when a guard
	 * skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// A PendingIntent for this playlist and episode travels with the download,
						// so the cache can start playback when the file arrives.
						final int downloadId = IdGenerator.nextId();
						PendingIntent playAfterDownloadIntent =
								Podcast_1626919821_1772cc1c4e.createPlayPendingIntent(this, playlist, trackIndex, ai.title, downloadId);

						if (cacheService != null) {
							cacheService.downloadWithOptions(getCurrentFile(), false, true, playAfterDownloadIntent);
						} else {
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919821_1772cc1c4e");
					}
				}
				break;
			} case 12: {
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			} case 13: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			} case 14: {
				// Stream plays with STREAM whatever the preference, while Play at 15 uses
				// playMode.
				playTrackWith(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919821_1772cc1c4e");
				break;
			} case 15: {
				playTrackWith(playMode);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919821_1772cc1c4e");
				break;
			} case 16: {
				if (!isPlayingCurrentTrack()) {
					break;
				}
				pausePlayback();
				break;
			} case 17: {
				if (!isServicePlayingPlaylist()) {
					break;
				}
				intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
				break;
			}
			case 18: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					// Clear saved seek progress
					if (cacheService != null && playlist != null) {
						AudioItem ai = playlist.getCurrentItem();
						if (ai != null) {
							cacheService.setProgress2(ai.uri, 0);
						}
					}

					// if we are the current track, then reset it to zero
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				break;
			} case 19: {
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			} default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * The order matters: load the playlist, show the saved or requested episode, read the play
	 * mode, then bind both services and register the receivers. The receivers are created only
	 * when null and cleared in onStop, so each start and stop pair registers and unregisters them
	 * once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1626919821_1772cc1c4e_PlaylistManager.getLoadedPlaylist();
		}

		// Show the saved track or the one passed in the intent
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrack != -1) {
						showTrack(selectedTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// Hook up to audio service
		if (!audioBound && !bindingRequested) {
			bindingRequested = true;
			final Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			// The audio service is bound without being started; startAndBind starts it when play
			// is pressed.
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			final Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
						getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it.
			startService(cacheIntent);

			int options = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheConnection, options);
		} else {
			// Already bound or requested: when the binding is live the cache files are reloaded; a
			// pending bind reloads them in onServiceConnected.
			if (cacheBound && cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1626919821_1772cc1c4e_cache.dat");
			}
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// On a fresh start the audio service is not bound yet, so this does nothing until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A relaunch with a new TRACK_INDEX switches episodes in place; the current playlist is
		// kept when the manager has none loaded.
		if (intent != null) {
			setIntent(intent);

			Playlist ps = Podcast_1626919821_1772cc1c4e_PlaylistManager.getLoadedPlaylist();
			if (ps != null) {
				playlist = ps;
			}

			int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrack != -1) {
				showTrack(selectedTrack);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding clears cacheService.
		AudioCacheService.saveCache(this, cacheService);

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			// Resetting the request flags lets the next onStart bind again.
			bindingRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these view references makes getSeekBar, showStatus and updateSeekBar look them
		// up again, and stops the progress poller from rescheduling.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped so blinker no longer runs after the activity is gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919821_1772cc1c4e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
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
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" key through the shared static checker.
		return navigationChecker.isReachable(this, "material");
	}
}
