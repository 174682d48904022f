/*
 * Displays one episode of a playlist and drives its playback and offline caching through two bound
 * services, an audio player service and an audio cache service. onStart resolves the playlist and
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them, so the service fields are null outside that window. Button
 * taps, the long-press context menu and the options menu all route to playTrack, pausePlayback or
 * cache actions keyed by the shown item's uri. Service broadcasts flow back into the receivers,
 * which update the seek bar, time labels, status text and menu visibility for the shown track.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Shows the details of a single podcast episode and controls its playback.
 */
public class Podcast_1626919738_0a3845912a_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it to check this activity
	 * against the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resolved once in onCreate while still -1, then used to build the page name in showTrack's
	 * analytics event.
	 */
	int analyticsId = -1;

	/**
	 * Playlist whose item at trackIndex is shown. onServiceConnected may swap it for the service's
	 * own playlist when isSame matches, so later identity checks compare against the service's
	 * copy.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item, -1 until showTrack accepts an index. That item's uri is the key for
	 * every cache call, through getCurrentFileKey.
	 */
	private int trackIndex = -1;
	/**
	 * Static, so it is shared across instances. When false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and the context menu leaves out download and download-and-play.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareEnabled = true;

	/**
	 * Holds this default until onStart reads the preference. playTrack streams an uncached remote
	 * item only when this is STREAM; otherwise it downloads the item.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the buttons and labels. applyThemeColor keeps this value when no theme text color
	 * can be resolved.
	 */
	private int themeColor = -536870913;
	/**
	 * Last toolbar swatch color, applied to the controls and header backgrounds.
	 */
	private int toolbarColor;

	/**
	 * View fields are looked up lazily by the setters below. onStop clears statusView and seekBar
	 * so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * Options-menu items captured in onCreateOptionsMenu. They are null until the menu is
	 * inflated, so every use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;


	/**
	 * Plays with the preference-derived playerType and logs a Play event. Serves both the play
	 * button and, while not playing, the buttons container.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919738_0a3845912a");
		}
	}

	/**
	 * Pauses only if the service is on this track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/* AUDIO PLAYBACK */

	private AudioService audioService;
	/**
	 * audioBinding marks a bind in flight, so onStart does not bind twice before
	 * onServiceConnected sets audioBound.
	 */
	private boolean audioBound, audioBinding;

	/**
	 * On connect, reconciles this activity's playlist with the service's. An empty service
	 * playlist is replaced by ours. A matching one replaces ours, so later identity checks agree.
	 * A different one is replaced only when it is not preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds a reference to the service. If the reference is already empty,
			// nothing is marked bound or refreshed.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			audioBound = true;

			// update UI
			refreshPlaybackView();

			if (playlist != null) {
				// show the current playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSame(currentPlaylist)) {
					// it's set to the same playlist
					playlist = currentPlaylist;
				} else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						   currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
						   currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					// it's set to another playlist and it's stopped, so update
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Menu items depend on whether the playlist is the service's, so the options menu
				// is rebuilt.
				supportInvalidateOptionsMenu();

				// if we are paused on the current track, blink the time
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					// Resumes the paused blink only when the service is paused on exactly the
					// shown item, checked both by index and by item identity.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// no playlist was passed in, see if the player is playing a playlist of our type
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of our own, the service's playlist is adopted only if it is
				// non-empty, player type 2 is active, and its class name equals this class or is
				// contained in it. The service's current track is then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					// the player is playing a playlist, see if it's ours
					String className = getClass().getName();
					if (className.equals(currentPlaylist.className) ||
						className.contains(currentPlaylist.classNameHint)) {

						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};


	/**
	 * Lazily finds the seek bar and returns null when the layout has none. Callers then use the
	 * seekBar field directly, knowing it is set.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound, cacheBinding;

	/**
	 * On connect, selects the shared cache file and merges this podcast's cache file into it, then
	 * shows the cache status of the shown item. Stored progress is restored only when the service
	 * is not on this track, because refreshPlaybackView already shows the live position in that
	 * case.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
											 final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919738_0a3845912a_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						boolean isCurrent = false;
						if (audioService != null &&
								playlist.isSame(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) {
							isCurrent = true;
						}

						if (!isCurrent) {
							updateProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * A positive stored progress is applied; 0 resets the seek bar to the start.
	 */
	private void updateProgress(final String fileName) {
		if (audioCacheService != null) {
			// Position stored for the uri. For example, 65000 sets the bar to 65000 and the label
			// to formatTime(65000); a negative stored value is shown as 0:00, like 0.
			int progress = audioCacheService.getProgress(fileName);
			if (getSeekBar() != null) {
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTimeText(progress > 0 ? TimeFormatter.formatTime(progress) : "0:00");
			}
		}
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities come from a string-array resource.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}


	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919738_0a3845912a_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	/**
	 * Self-rescheduling ticker. Each run copies the service position to the seek bar when the
	 * service is on the shown track, then posts itself again 1000 ms later only while playing, so
	 * pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar == null) {
				return;
			}
			if (audioService == null) {
				return;
			}

			// Neither playing nor paused: there is no position worth showing and no reschedule.
			if (!(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}

			boolean isCurrent = playlist != null && playlist.isSame(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
			if (isCurrent) {
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Handles the long-press menu built in onCreateContextMenu. Ids 11 to 19 match the entries
	 * added there, for example 11 download and play, 14 stream and 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			default:
				return super.onContextItemSelected(item);

			// Plays with the preferred player type, unlike 14, which forces streaming.
			case 15:
				playTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919738_0a3845912a");
				return true;

			case 14:
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919738_0a3845912a");
				return true;

			// Download and play: queues a download and hands over a PendingIntent that plays this
			// track. Without a bound cache service, the same request goes out as a DOWNLOAD intent
			// with AUTOPLAY set, and that intent also starts the service.
			case 11: {
				if (playlist == null) {
					return true;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}

				// A fresh id per request, passed with the title to build the play PendingIntent.
				final int id = IdGenerator.nextId();
				final String title = audioItem.title;
				PendingIntent playIntent = Podcast_1626919738_0a3845912a.createPlayPendingIntent(this, playlist, trackIndex, title, id);

				if (audioCacheService != null) {
					audioCacheService.downloadWithOptions(getCurrentFileKey(), false, true, playIntent);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919738_0a3845912a");
				return true;
			}

			// Pauses only when the service is on this track.
			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			// Stop is sent to the service as an intent, and only when the service holds this
			// playlist.
			case 17: {
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item. It resets the bar only if the shown track is the service's track.
			case 18: {
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileKey());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
					startService(deleteIntent);
				}
				return true;
			}

			// Plain download with no autoplay.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileKey(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			// Cancel needs the bound service; without it nothing is sent.
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileKey());
				}
				return true;
			}
		}
	}

	/**
	 * Builds the long-press menu. Remote items with no cached copy get download, cancel, stream,
	 * pause and stop entries, depending on cache and playback state; other items get play, pause
	 * and stop. Rewind and delete can follow in either case. Until the cache service is bound and
	 * a playlist is held, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
									final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileKey())) {
			// we can only download or stream streamable items that are not already cached

			// there are 5 possible combinations we test for:
			// 1. Can download and play
			if (downloadEnabled && canDownload(getCurrentFileKey())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

				// 2. Can download
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			// 3. Can cancel download
			if (isQueuedOrDownloading(getCurrentFileKey())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String fileName = getCurrentFileKey();

			// canStream holds only when the cache status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED, so for example NONE or QUEUED allow streaming.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
			boolean canStream = (audioCacheService != null &&
								 state != CacheItem.CacheState.STREAMING &&
								 state != CacheItem.CacheState.DOWNLOADING &&
								 state != CacheItem.CacheState.DOWNLOADED &&
								 state != CacheItem.CacheState.PLAYING &&
								 state != CacheItem.CacheState.PAUSED);
			if (canStream) {
				// 4. Can stream
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isCurrentTrackPlaying only says the service is on this track; isPlaying adds that it
			// is actually playing.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				// 5. Can pause or stop
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

		} else {
			// items that cannot be downloaded

			if (audioService == null) {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only when the bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.hasCachedFile(getCurrentFileKey())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}


	/**
	 * Inflates the menu and keeps the items that onPrepareOptionsMenu and updateDownloadMenuItems
	 * toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Options-menu handlers. Stop, rewind, download, cancel and delete act the same as
	 * context-menu ids 17, 18, 12, 13 and 19.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			// Builds text of the form "title (artist, album, date) uri", leaving out empty parts.
			// For example, title T with only a date D gives "T (D) uri", and artist A with no date
			// gives "T (A) uri". A date DateParser cannot parse is dropped. Without a playlist,
			// the activity title is used instead.
			case R.id.share: {
				String text = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						text = title + currentItem.uri;
					}
					subject = text;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The built text is passed as the argument of the listening_to string.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(sendIntent);
				return true;
			}

			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Jumps the view to the playlist's current index, or shows a toast saying why it
			// cannot.
			case R.id.goto_current_track:
				if (playlist != null) {
					final int current = playlist.getCurrentIndex();
					if (current != -1) {
						showTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.stop:
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.rewind: {
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileKey(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileKey());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileKey());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
					startService(deleteIntent);
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Recomputes item visibility each time the menu is shown. Go to current track appears only if
	 * the service holds this playlist, its current index is set, and that index differs from the
	 * shown one, for example current 4 while showing 2.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		if (goToCurrentTrackItem != null) {

			if (playlist != null && audioService != null) {
				boolean isPlaylistCurrent = playlist.isSame(audioService.getPlaylist());
				final int current = playlist.getCurrentIndex();

				goToCurrentTrackItem.setVisible(isPlaylistCurrent && current != -1 && current != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// configure download menu items
		if (downloadEnabled && audioCacheService != null && playlist != null) {

			String fileName = getCurrentFileKey();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel need a remote item with no cached copy; delete only needs a
			// cached copy.
			boolean visible = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentFileKey()));
			}
		} else {
			// can't download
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
	 * Each of these status helpers returns false when no cache service is bound.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) return false;

		return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Downloadable unless the item is already queued, downloading, downloaded or playing; NONE,
	 * STOPPED, ERROR and CANCELLED all pass.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState s = audioCacheService.getStatus(fileName);
		return s != CacheItem.CacheState.QUEUED &&
			   s != CacheItem.CacheState.DOWNLOADING &&
			   s != CacheItem.CacheState.DOWNLOADED &&
			   s != CacheItem.CacheState.PLAYING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState s = audioCacheService.getStatus(fileName);
		return s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING;
	}


	/**
	 * Loads the banner into the content ad layout after the base class handles the delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the new intent so onStart later reads its TRACK_INDEX. Refreshes the playlist from
	 * the manager when the manager has one, and shows any given index at once.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist pl = Podcast_1626919738_0a3845912a_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}

			// look for this activity's data
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * Returns the bar position that playTrack uses as the start offset, or 0 when there is no seek
	 * bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Each tick flips the current-time label between visible and invisible, giving the blink used
	 * while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible;

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer and forces the label visible, so stopping mid-blink does not leave it
	 * hidden. Does nothing until the label has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds this playlist, compared with isSame, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the playlist's own current index with the shown index, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		boolean b;
		if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one; paused
	 * or stopped still count.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean b;
		if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex) {
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	/**
	 * False for a null or empty name, so an empty key never matches.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey()));
	}

	/**
	 * The shown item's uri, or the empty string when there is no playlist or item. Used as the
	 * cache key and to filter broadcasts.
	 */
	private String getCurrentFileKey() {
		String s = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				s = item.uri;
			}
		}
		return s;
	}

	/**
	 * Syncs the seek bar with the service. When the service is prepared on the shown track, the
	 * bar range is the service duration, the labels show the live position and duration, and the
	 * ticker starts if playing. Otherwise the stored cache progress is shown. Also installs the
	 * drag listener and sets the play or pause button.
	 */
	private void refreshPlaybackView() {
		int progress = 0;

		// Always looks the bar up again, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		final boolean isPlaylistPlaying = (playlist != null && playlist.isSame(audioService.getPlaylist()));
		final boolean playingMe = isPlaylistPlaying && audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && playingMe) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			progress = audioService.getPosition();
			String pos = "0:00";
			if (progress > 0) {
				seekBar.setProgress(progress);
				pos = TimeFormatter.formatTime(progress);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(pos);
			duration = audioService.getDuration();
			String dur = "0:00";
			if (duration > 0) {
				dur = TimeFormatter.formatTime(duration);
			}
			setTotalTimeText(dur);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// clear the progress bar for stream or unselected items

			// we need to get the item for the track number
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			// Not the live track: falls back to the position stored for the item's uri, or to 0
			// when the cache is unbound.
			if (audioCacheService != null && item != null) {
				progress = audioCacheService.getProgress(item.uri);
				String pos = "0:00";
				if (progress > 0) {
					seekBar.setProgress(progress);
					pos = TimeFormatter.formatTime(progress);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(pos);
			} else {
				seekBar.setProgress(0);
			}
		}

		// A user drag seeks the service only when it is on this track. The new position is saved
		// to the cache either way, so the next play starts there through getSeekProgress.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// update progress bar
				if (fromUser && audioService != null) {
					// update the audio player position if this is the current item
					if (playlist != null && playlist.isSame(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileKey(), progress);
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Pause shows only if the service is playing the shown track.
		setPlayPauseVisibility(audioService.isPlaying() && playingMe);
	}

	/**
	 * Clears the position to 0:00; used when playback stops or another item takes over.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Play flow. Local files, assets and live streams play directly. Remote items play from the
	 * cache if a copy exists. Otherwise they stream when the player type is STREAM, or else are
	 * downloaded with autoplay.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist == null) {
			return;
		}
		// Nothing happens for an index outside the playlist.
		final boolean isValid = playlist.isValidIndex(trackIndex);

		if (isValid) {
			// The service gets this playlist with player type 2 and is made active before any play
			// intent, so the TRACK_INDEX extra refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				Intent playIntent;
				// Local files, assets and cache-only items go to the direct-play branch below; any
				// other item is handled only when it is remote.
				if (!item.isLocalFile() && !item.isAsset() && !item.isCacheOnly()) {
					if (!item.isCacheOnly() && item.isRemote()) {
						// Without a bound cache service, a remote item cannot be checked, so only
						// a toast is shown.
						boolean cacheReady = audioCacheService != null;

						// if it's in the cache, play it. Otherwise,
						// stream it or download it
						if (!cacheReady) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						} else if (audioCacheService.hasCachedFile(item.uri)) {
							// it's in the cache, play it from there
							playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
							// Playback starts at the seek bar position, which is also stored as
							// the item's progress.
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);

							// The status shows STREAMING if the service is already streaming this
							// same file, otherwise PLAYING.
							boolean currentAndPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
							showCacheState(currentAndPlaying ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

							startAudioService(playIntent);
						} else {
							// not in the cache. Stream it or download it

							if (playerType == PlayerType.STREAM) {
								// stream only
								playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								// Mirror of the cached case: PLAYING if the service is already
								// playing this file from the cache, otherwise STREAMING.
								boolean currentAndStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();
								showCacheState(currentAndStreaming ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

								startAudioService(playIntent);
							} else {
								// Download mode: when the status allows it and a network is
								// available, the seek position is saved first, then download is
								// called with true, where the plain download actions pass false.
								if (canDownload(item.uri)) {
									// it's downloadable, so download it if we can
									String urlToDownload = item.uri;
									if (urlToDownload != null && urlToDownload.length() > 0) {
										if (NetworkState.isAvailable()) {
											audioCacheService.setProgress(item.uri, getSeekProgress());
											boolean ok = audioCacheService.download(urlToDownload, true);
											if (!ok) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
				} else {
					// local item or live stream, play it directly
					playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}

					// Local and asset items show PLAYING at once.
					showCacheState(CacheItem.CacheState.PLAYING);

					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * Shows the item at the given index and makes it the shown track. An index with no item leaves
	 * everything unchanged, including trackIndex. After filling the texts, it refreshes cache
	 * status, stored progress, duration, menus and play state, then logs a Show Track event.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		this.trackIndex = trackIndex;
		final String title = audioItem.title;
		String desc = audioItem.description;
		String subhead = "";
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			Date d = DateParser.parse(audioItem.pubDate);
			Date now = new Date();
			if (d != null) {
				// Relative time from now at minute resolution. An unparseable date is shown as the
				// raw pubDate text.
				subhead = DateUtils.getRelativeTimeSpanString(
						d.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				subhead = audioItem.pubDate;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Shown 1-based: index 2 in a 10-item playlist gives the arguments 3 and 10.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (subhead != null && subhead.length() > 0) {
			if (textView != null) {
				textView.setText(subhead);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description shows the no_description string.
			textView.setText((desc == null) ? getString(R.string.no_description) : desc);
		}

		String artist = "";
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		boolean hasArtist = artist.length() > 0;
		if (!hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}


		refreshCacheStatus(audioItem.uri);

		// The download progress bar stays visible only while the item is downloading.
		CacheItem.CacheState cs = getCacheState(audioItem.uri);
		if (cs != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		updateProgress(audioItem.uri);

		// set the duration if known
		if (audioItem.duration > 0) {
			// The range is the duration times 1000, so 90 gives a max of 90000.
			// refreshPlaybackView replaces it with the service duration while the track is live.
			setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		updateGoToCurrentTrackItem();
		updateDownloadMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getPageName(this, analyticsId) + ")",
				"Show Track", title);
	}

	/**
	 * Handles playback broadcasts from the audio service. State changes update the controls only
	 * for the shown track and reset them otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

				boolean currentIsMine = false;
				// The state belongs to this screen only for player type 2, when the playlist's
				// current index is the shown one and the broadcast item is that same item.
				if (playerType == 2) {
					if (playlist != null && item != null) {
						if (playlist.getCurrentIndex() == trackIndex &&
							item.isSameAs(playlist.getCurrentItem())) {
							currentIsMine = true;
						}
					}
				}
				if (currentIsMine) {
					// The STATE extra must be an exact PlaybackState name, because valueOf throws
					// otherwise.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheState cacheState;
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlaybackView();
						stopBlink();
						// A real cache status replaces PLAYING; see resolveState.
						cacheState = resolveState(getCurrentFileKey(), CacheItem.CacheState.PLAYING);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						cacheState = resolveState(getCurrentFileKey(), CacheItem.CacheState.STOPPED);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();

						// if we are preparing on an uncached remote file, we are buffering
						if (playlist != null) {
							item = playlist.getItem(trackIndex);

							if (item != null) {
								boolean remote = item.isRemote();

								if (remote) {
									boolean inCache = audioCacheService != null && audioCacheService.hasCachedFile(item.uri);
									if (!inCache) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}

						// Returns early so showCacheState does not overwrite the buffering text.
						return;
					} else {
						return;
					}

					showCacheState(cacheState);

					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					if (ps == AudioService.PlaybackState.Playing) {
						updateGoToCurrentTrackItem();
					}
				} else {
					// Another item is active, so this screen shows a reset, not-playing control.
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				// a file's position has changed. Find out if it's this file and if
				// so, update our progress
				final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Position updates are taken only for the shown uri, and are also stored as its
				// progress.
				if (isCurrentFile(filename)) {
					final int progress = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, progress);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// show the new track if it isn't already shown
				final int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// Follows the service to its new track unless that track is already shown.
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// indicate the error
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private BroadcastReceiver audioServiceReceiver;

	/**
	 * Handles download progress from the file downloader, filtered to the shown uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileKey())) {
					long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads as x of y and the bar shows until scaled
					// progress reaches the scaled total, then hides. With a total of 0, only the
					// byte count is shown.
					if (total > 0) {
						setStatusText(
								TimeFormatter.formatProgress(context, progress, total,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both longs go through scaleForProgress before reaching the ProgressBar,
						// which takes ints.
						int scaledProgress = TimeFormatter.scaleForProgress(progress);
						int scaledTotal = TimeFormatter.scaleForProgress(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileKey())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileKey())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					// A non-empty message is shown inside the error_message string; otherwise the
					// generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();

					// if this is the current item, enable download
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts, filtered to the shown uri, except LOADED, which is
	 * filtered by cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Reacts only to loads of the two cache files selected in onStart.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast_1626919738_0a3845912a_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					// change Cancel Download menu to visible
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				// When the download completes or the file is already cached, the status becomes
				// DOWNLOADED. If the service is on this track, its live position is saved with the
				// status; otherwise only the status is saved.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					// if the item is the currently selected one, update
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);

					// remember the position and state of the file
					if (fileName != null) {
						if (audioCacheService != null) {
							if (playlist != null) {
								int cachePosition = -1;
								if (isCurrentTrackPlaying()) {
									cachePosition = audioService.getPosition();
								}
								if (cachePosition != -1) {
									audioCacheService.setProgressAndStatus(fileName, cachePosition, CacheItem.CacheState.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					// change Download menu to visible
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						// The deleted message stays for 4500 ms. The status is then restored:
						// PLAYING or PAUSED from the service, otherwise the cache status for the
						// uri.
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// if we are still playing and/or paused, set those states
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheState(audioCacheService.getStatus(getCurrentFileKey()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheState(audioCacheService.getStatus(getCurrentFileKey()));
									}
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast_1626919738_0a3845912a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					showCacheState(CacheItem.CacheState.CANCELLED);

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileKey())) {
					// if this is the item affected, update the status
					String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
					if (status != null) {
						// STATUS must be an exact CacheState name, because valueOf throws
						// otherwise.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showCacheState(state);

						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns NONE when no cache service is bound.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		}
		return CacheItem.CacheState.NONE;
	}

	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null) {
			showCacheState(audioCacheService.getStatus(fileName));
		}
	}

	/**
	 * Lazily finds the status view. STOPPED and READY clear the text; every other state shows its
	 * label.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons container's click handler is switched
	 * to match, so tapping it while playing pauses.
	 */
	private void setPlayPauseVisibility(final boolean playing) {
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
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows go-to-current only when the service holds this playlist and the playlist's current
	 * index differs from the shown one. The menu is invalidated only on an actual change.
	 */
	private void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean wasVisible = goToCurrentTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (wasVisible != visible) {
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Follows the same rules as onPrepareOptionsMenu, but changes an item only when its visibility
	 * differs, then invalidates the menu once at the end.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileKey();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(fileName);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = downloadable && canDownload(fileName);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable && isDownloading(fileName);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = audioCacheService.hasCachedFile(getCurrentFileKey());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Applies the service's state to the controls when it is on the shown track. Otherwise it only
	 * resets the play button and stops blinking. Uses the same mapping as the STATE_CHANGED
	 * receiver, with resolveState letting a cache status win over PLAYING or STOPPED.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			boolean sameTrack = isCurrentTrackPlaying();
			setPlayPauseVisibility(audioService.isPlaying() && sameTrack);
			if (!sameTrack) {
				stopBlink();
				return;
			}
			AudioService.PlaybackState playbackState = audioService.getState();

			CacheItem.CacheState cacheState;
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshPlaybackView();
				stopBlink();
				cacheState = resolveState(getCurrentFileKey(), CacheItem.CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				cacheState = resolveState(getCurrentFileKey(), CacheItem.CacheState.STOPPED);
			} else {
				if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlink();

					// if we are preparing on an uncached remote file, we are buffering
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() &&
								(audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
				// Preparing and any other state leave the status text as set above.
				return;
			}

			showCacheState(cacheState);
		}
	}

	/**
	 * Receivers live from onStart to onStop; the null checks prevent registering twice.
	 */
	private BroadcastReceiver fileDownloaderReceiver;
	private BroadcastReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Takes the playlist from the manager when none is held, and shows the remembered or
	 * intent-given track. Then reads the player type preference, binds both services and registers
	 * the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (this.playlist == null) {
			// we don't have a playlist so try to get the current one from the global
			Playlist pl = Podcast_1626919738_0a3845912a_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
		}

		if (playlist != null) {
			int track = -1;
			if (trackIndex != -1) {
				track = trackIndex;
				showTrack(track);
			} else {
				// check intent
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrack != -1) {
						track = intentTrack;
						showTrack(track);
					}
				}
			}
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the audio service if needed; the START intent carries player
		// type 2.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent libraryIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			libraryIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(libraryIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(serviceIntent);

			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound: selects and merges the cache files again, as onServiceConnected does
			// on a first connect.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919738_0a3845912a_cache.dat");
		}

		// set up broadcast receiver
		if (audioServiceReceiver == null) {
			// Only these actions reach AudioServiceReceiver through the local broadcast manager.
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Syncs the seek bar once more. If the services have not connected yet, it returns early
		// and onServiceConnected repeats the refresh.
		refreshPlaybackView();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the shown track so onCreate can show it again.
	 */
	@Override
	public void onSaveInstanceState(final Bundle saveBundle) {
		super.onSaveInstanceState(saveBundle);

		saveBundle.putInt("Track", trackIndex);
	}


	/**
	 * Inflates the controls stub, wires play and pause taps and long-press menus, restores the
	 * saved track, loads the banner and applies the theme color.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919738_0a3845912a_activity_title);

		// inflate the correct stub for this view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);

			// With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden.
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}

		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-press on play, pause or the container opens the menu built in
			// onCreateContextMenu.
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

		if (analyticsId == -1) {
			analyticsId = AppUtils.resolveId(this, "com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a");
		}

		// Restores the index saved under "Track"; it is shown only if a playlist is already held.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				// show the selected track
				showTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, reloads the playlist from the manager and shows the
		// intent's TRACK_INDEX. showTrack does nothing if the manager has no playlist or the index
		// has no item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919738_0a3845912a_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyThemeColor read the text color from the toolbar theme.
		applyThemeColor(-1);
	}


	@Override
	public void onStop() {
		super.onStop();

		// Saved before unbinding, while the service reference still exists.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioBound) {
			unbindService(audioConnection);

			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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

		// Dropped so the lazy lookups find the views again after a restart.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the blink so no tick runs after the activity is destroyed.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the backgrounds unchanged; the text color is applied either way.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
			view = (LinearLayout) findViewById(R.id.episode_header);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * With -1, the color comes from the toolbar theme attribute; if that attribute resolves to 0,
	 * the previous themeColor stays. Tints both buttons with SRC_IN and colors the time, status,
	 * track and date labels.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, themeAttr));
				themeColor = textColor;
			}
		} else {
			themeColor = textColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}


	/**
	 * Starts the service with the play intent. If not bound, it binds as well and
	 * onServiceConnected refreshes the view; otherwise the view is refreshed directly.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!audioBound) {
			audioBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackView();
		}
	}

	/**
	 * Skips ids already present, so each entry appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	/**
	 * Prefers the cache status over the given state unless that status is NONE. For example,
	 * PLAYING with a cache status of DOWNLOADED gives DOWNLOADED; with no cache service, the given
	 * state is returned.
	 */
	private CacheItem.CacheState resolveState(String filename, CacheItem.CacheState state) {
		CacheItem.CacheState finalState = state;

		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(filename);
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			finalState = cacheState;
		}

		return finalState;
	}

	/**
	 * Only when the service is on this playlist and track: marks the file PAUSED in the cache,
	 * then sends PAUSE to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSame(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileKey(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity, then runs the default back handling.
		finish();
		super.onBackPressed();
	}
}
