/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads files and keeps a status and a seek position per file. onStart binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so every service call checks for a null reference first. The shown
 * episode is held as trackIndex into playlist, and showTrack fills the views from that item. The
 * menus, seek bar, status line and play/pause buttons are recomputed whenever a service connects
 * or a broadcast names the shown file. User actions call a bound service directly, or send it an
 * intent through startService when it is not bound.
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

public class Podcast_1626919760_41ed7b2bd8_Episode extends MivorioActivity {
	/**
	 * audioBindPending stops onStart from binding a second time while a bind is in flight.
	 * audioConnected turns true only once onServiceConnected gets the service, and onStop clears
	 * both.
	 */
	private boolean audioBindPending, audioConnected;
	/**
	 * Null until the audio connection delivers it, and null again after onStop or a disconnect, so
	 * every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Works like the audio pair: cacheBound is set when the connection arrives, cacheBindPending
	 * from onStart until onStop clears it.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * Index of this podcast among the app's activities. It is looked up once in onCreate and used
	 * only for the analytics label in showTrack.
	 */
	int podcastId = -1;

	/**
	 * Static switch shared by all instances. When false, download, cancel and delete are hidden
	 * and the download context items are not offered.
	 */
	private static boolean downloadEnabled = true;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private ProgressBar downloadProgress;

	/**
	 * Flipped by each blink tick, so the elapsed-time text alternates between shown and hidden
	 * while paused.
	 */
	private boolean blinkVisible;

	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	/**
	 * Position in playlist of the episode on screen, or -1 while none is shown. It is saved across
	 * recreation under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShare = true;

	/**
	 * Replaced with the stored preference on every onStart. Play clicks pass it to startPlayback,
	 * while the stream context item always forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Main-thread handler used to restore the status line a few seconds after a deletion notice.
	 */
	private final Handler handler = new Handler();

	/**
	 * These menu references are filled in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every update helper checks them.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Tint for the controls and time texts until applyTintColor sets the theme or swatch colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Last toolbar swatch background. It is also painted behind the music controls and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * One listener per action, so updatePlayPauseButtons can point the shared buttons area at
	 * either one.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static and shared by every instance; isParentReachable delegates to it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Starts the shown track in the current playMode and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent(
				"Podcast Episode",
				"Play",
				"Podcast_1626919760_41ed7b2bd8");
		}
	}

	/**
	 * pausePlayback itself checks that the service is on the shown track, so a tap on any other
	 * track does nothing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflates the controls stub and wires play, pause and the buttons area as click targets and
	 * context-menu anchors. It then resolves podcastId and restores the saved track index.
	 * Playlist loading and service binding happen later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919760_41ed7b2bd8_activity_title);

		ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
		if (mcStub != null) {
			// With setInflatedId(NO_ID) the inflated view keeps the id given in its own layout,
			// instead of taking one from the stub.
			mcStub.setLayoutResource(R.layout.episode_controls);
			mcStub.setInflatedId(View.NO_ID);
			View mcView = mcStub.inflate();
			if (mcView == null) {
				mcStub.setVisibility(View.GONE);
			}
		}

		// The views may already be cached, so each lookup runs only while its field is still null.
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

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8");
		}

		// The saved index is restored here, so onStart shows that episode instead of the intent's
		// TRACK_INDEX.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIdx);
			}
		}

		AdManager.loadAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor for the toolbar theme's text colour; the toolbar swatch may
		// replace it later.
		applyTintColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, read the new extras. The
	 * playlist is replaced only when the manager has one. An intent without TRACK_INDEX leaves the
	 * shown track as it is.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIdx != -1) {
				showTrack(trackIdx);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// onCreate reads this back; -1 is saved when no track was shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Keeps the goto, download, cancel and delete items for later visibility updates. The share
	 * item is pinned to the toolbar when showShare is set and removed otherwise.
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
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Goto-current-track is shown only when the service holds this same playlist, that playlist
	 * has a current index, and the index differs from the shown one. For example, the service on
	 * track 4 while track 2 is shown makes it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSame(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// An item counts as cachable when it is remote and not yet cached. Download also needs
		// canDownload, cancel needs a queued or running download, and delete needs only a cached
		// file. Without the cache service or a playlist, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cachable = item != null && item.isRemote() && ! audioCacheService.hasCachedFile(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(cachable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cachable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentUri()));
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
	 * Handles toolbar actions. Each handled id returns true, so the base class only sees ids this
	 * switch does not know.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.download: {
				// When the cache service is bound the call is direct. Otherwise a DOWNLOAD intent
				// starts the service with the same URI and AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				// Cancel needs the bound service; without it the tap is used up and nothing
				// happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			// Rewind applies only when the service holds this playlist. The service seeks to 0 and
			// the saved progress of its current item is reset. The seek bar and time text reset
			// only when that item is the shown track.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress2(current.url, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			// Builds "name (artist, album, date) url" and drops missing parts. With no artist,
			// album or date it becomes "name url". Example: artist "A", no album and a parsable
			// date give "Ep (A, formatted date) url". A date that fails to parse is left out, so a
			// date-only item can yield "Ep () url".
			case R.id.share: {
				String text = "";
				String shareText;

				final String title = getTitle().toString();

				// Without a playlist the activity title is shared. With a playlist but no item at
				// trackIndex, the text stays empty.
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);

					if (current != null) {
						String name = current.title;
						String artist = current.artist;
						String album = current.album;
						String date = current.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							text = name + " (";

							if (hasArtist) {
								text += artist;

								if (hasAlbum) {
									text += ", " + album;
								}

								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										text += ", " + formattedDate;
									}
								}
							} else if (hasAlbum) {
								text += album;

								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										text += ", " + formattedDate;
									}
								}
							} else if (hasDate) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									text += formattedDate;
								}
							}

							text += ")";
						} else {
							text = name;
						}
						text += " ";
						text += current.url;
					}

					shareText = text;
				} else {
					shareText = title;
				}

				// The composed text is placed into the listening_to string and sent as plain text
				// to whichever app handles ACTION_SEND.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				return true;
			}
			// Shows the track the playlist marks as current, or a toast explaining why it cannot.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Stop is sent to the service as an intent even when it is bound, and only when the
			// service holds this playlist.
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Delete works like download: a direct call when bound, otherwise a DELETE intent
			// carrying the URI.
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an item only when its id is absent, so one menu never gets the same id twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Items use the fixed ids 11
	 * to 19 that onContextItemSelected switches on. Nothing beyond the header is added unless both
	 * the cache service and a playlist are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Choose context menu for the selected view
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers tracks that can play at once: no item, a non-remote item, or one
			// already cached. Play appears unless the service is playing this track, pause only
			// while it is, and stop while it is playing or paused.
			if (item == null || ! item.isRemote() || audioCacheService.hasCachedFile(getCurrentUri())) {
				if (audioService == null || ! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Remote tracks not yet cached offer download-and-play and download when a
				// download can start, and cancel while one is queued or running.
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String resourceUri = getCurrentUri();

				CacheItem.CacheState state;
				// The assignment inside the condition reads the status once. Stream is offered
				// only when the status is none of STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and
				// PAUSED, for example NONE.
				boolean enableStreaming =
					(audioCacheService != null &&
						(state = audioCacheService.getStatus(resourceUri)) != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING
						&& state != CacheItem.CacheState.PAUSED
					);
				if (enableStreaming) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears whenever the seek bar is past 0, whichever track the service is on.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears for any cached file, in either branch.
			if (audioCacheService.hasCachedFile(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Runs the long-press choices. Cases that return true log nothing. Cases that break
	 * (download-and-play with a resolved item, stream, play) fall through to the play event logged
	 * after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem resource = playlist.getItem(trackIndex);
					if (resource != null) {
						// A fresh request code gives this PendingIntent its own identity, so it
						// does not match an earlier one built for the same target.
						int requestCode = IdGenerator.nextId();

						// onFinished goes to the cache service, either as a direct argument or as
						// the AUTOPLAY_INTENT extra, and targets this playlist and index.
						final PendingIntent onFinished = Podcast_1626919760_41ed7b2bd8.createPlayPendingIntent(
							this,
							playlist, trackIndex,
							resource.title,
							requestCode);

						String uri = getCurrentUri();
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(uri, false, true, onFinished);
						} else { // cache service not running
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", onFinished);
							startService(intent);
						}
						// break instead of return, so the analytics after the switch counts this
						// as a play. When no item resolves, the case returns true without logging.
						break;
					}
				}
				return true;
			}
			case 12: { // Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Ignores the player preference and forces STREAM for this one playback.
			case 14: { // Stream instead
				startPlayback(PlayerType.STREAM);
				break;
			}
			case 15: { // Play
				startPlayback(playMode);
				break;
			}
			case 16: { // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // Stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Same steps as the toolbar rewind.
			case 18: { // Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress2(current.url, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent(
			"Podcast Episode",
			"Play",
			"Podcast_1626919760_41ed7b2bd8");

		return true;
	}

	/**
	 * Reloads the playlist and shows the track, then refreshes playMode from preferences. It binds
	 * both services unless they are already bound or pending, registers the three receivers once,
	 * and sets up the seek bar with any service already connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or previously shown index wins over the intent's TRACK_INDEX. With
			// neither, nothing is shown until the audio connection adopts the service's playlist.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIdx != -1) {
						showTrack(trackIdx);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// The pending flag blocks a second bind until onStop resets it; BIND_AUTO_CREATE creates
		// the service when needed.
		if (!audioConnected && ! audioBindPending) {
			audioBindPending = true;

			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && ! cacheBindPending) {
			cacheBindPending = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919760_41ed7b2bd8_cache.dat");
		}

		// Receivers are created only while null. onStop nulls them, so each start registers
		// exactly one of each.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		setupSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache before the service reference is dropped, then unbinds both services and
	 * clears their flags and references. It unregisters the receivers and drops the cached
	 * statusText and seekBar, so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, audioCacheService);

		if (audioConnected) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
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

		// With seekBar null, progressUpdater does nothing on its next run and stops posting
		// itself.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The background colour goes to the music controls and episode header only when it is not
	 * 0xffffffff. The text colour is always applied as the tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;

			LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mcLayout != null) {
				mcLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(textColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Makes index the shown track and refreshes every track view. An index with no item in the
	 * playlist, including -1, changes nothing, trackIndex included.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item == null) {
			return;
		}

		trackIndex = index;

		String name = item.title;
		String subtitle = item.description;
		String date = item.date;
		String artist = "";

		// A parsable date becomes a relative span measured against now with minute resolution. An
		// unparsable date is shown as stored, and a missing one hides the date row.
		if (date != null && date.length() > 0) {
			Date dt = DateParser.parse(date);
			Date today = new Date();
			if (dt != null) {
				date = DateUtils.getRelativeTimeSpanString(dt.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
		} else {
			date = "";
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(name);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// x_of_y takes a 1-based position: index 0 in a 12-item playlist passes 1 and 12.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description falls back to no_description; an empty one is shown as it is.
			textView.setText((subtitle == null) ? getString(R.string.no_description) : subtitle);
		}

		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_heading);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Status comes from the cache service. The download bar stays only while this file is
		// downloading; getCacheState reports NONE when the service is not bound, so the bar is
		// hidden then.
		refreshCacheStatus(item.url);

		if (getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreSeekProgress(item.url);

		// Duration is in seconds while the seek bar works in milliseconds, so 90 gives a maximum
		// of 90000. A duration of 0 leaves the previous maximum and total text in place.
		if (item.duration > 0) {
			String totalTime = TimeFormatter.formatSeconds(item.duration);
			setTotalTimeText(totalTime);

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Menu visibility and the play controls are refreshed last, once trackIndex points at the
		// new item.
		updateGotoTrackItem();

		updateMenuItems();

		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.logEvent(
			"Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
			"Show Track",
			name);
	}

	/**
	 * A null or empty URI never matches. getCurrentUri returns "" when no track is shown, so
	 * nothing matches then.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Returns "" rather than null when there is no shown item; cache calls then receive the empty
	 * string.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	/**
	 * Compares with the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the service holds the same playlist and its current index is the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
			playlist.isSame(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Download is allowed unless the file is queued, downloading, downloaded or playing. Any other
	 * status, for example NONE or CANCELLED, allows it.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(uri);

		return state != CacheItem.CacheState.QUEUED
			&& state != CacheItem.CacheState.DOWNLOADING
			&& state != CacheItem.CacheState.DOWNLOADED
			&& state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(uri);

		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Reports NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		return audioCacheService != null ?
			audioCacheService.getStatus(uri) :
			CacheItem.CacheState.NONE;
	}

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
	 * Finds the seek bar again on every call and does nothing more without the audio service. When
	 * the service has a position for the shown track, maximum, position and total come from the
	 * service in milliseconds. Otherwise the cache service's saved progress is shown.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null) {
			boolean isActive = playlist != null && playlist.isSame(audioService.getPlaylist());
			boolean isCurrent = isActive && audioService.currentIndex == trackIndex;

			if (audioService.isPositionAvailable() && isCurrent)              // is play back position available?
			{
				seekBar.setMax(audioService.getDuration());

				int curPos = audioService.getCurrentPosition();
				if (curPos > 0) {
					seekBar.setProgress(curPos);
					setCurrentTimeText(
						TimeFormatter.formatMillis(curPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				setTotalTimeText(total > 0
					? TimeFormatter.formatMillis(total)
					: "0:00");

				// The once-a-second updater is started only while playing; a paused track keeps a
				// fixed position.
				if (audioService.isPlaying()) { // if paused, no need to duplicate this process
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int curPos = audioCacheService.getProgress(item.url);
					if (curPos > 0) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(
							TimeFormatter.formatMillis(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener reacts only to user drags while the audio service is bound. It seeks
			// the service when the shown track is the one loaded, and always updates the time text
			// and the saved progress for the shown file.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isActive = playlist != null && playlist.isSame(audioService.getPlaylist());
							boolean isCurrent = isActive && audioService.currentIndex == trackIndex;

							if (isCurrent) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(
								TimeFormatter.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Leaves the time text visible, since a blink can stop on its hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stopBlink();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.startBlink();
		}
	}

	/**
	 * Invalidates the menu only when the visibility actually changes, so repeated calls do not
	 * rebuild it.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean gotoItemVisible = gotoTrackItem.isVisible();
			boolean displayGotoItem =
				audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();

			if (gotoItemVisible != displayGotoItem) {
				gotoTrackItem.setVisible(displayGotoItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the buttons, blinking and status line in line with the service. When the service is
	 * on another track, the buttons show play and blinking stops. Otherwise each playback state
	 * maps the same way as in setPlaybackState.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean sameTrack = isPlayingCurrentTrack();
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
			if (!sameTrack) {
				stopBlinking();
				return;
			}

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || ! audioCacheService.hasCachedFile(item.url)) {
							// Buffering is shown only for remote tracks without a cached copy;
							// local and cached playback skip the message.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The cache status wins unless it is NONE. A DOWNLOADED file that starts playing shows
	 * DOWNLOADED; an uncached one shows defaultState.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = audioCacheService != null
			? audioCacheService.getStatus(fileName)
			: CacheItem.CacheState.NONE;
		return (cacheState != CacheItem.CacheState.NONE)
			? cacheState
			: defaultState;
	}

	/**
	 * Refreshes the position once a second while the shown track plays. Each run posts itself
	 * again only while playing, so pausing ends the chain. It does nothing without a seek bar or a
	 * service.
	 */
	final private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isActive = playlist != null && playlist.isSame(audioService.getPlaylist());
					boolean isCurrent = isActive && audioService.currentIndex == trackIndex;

					if (isCurrent) {
						int curPos = audioService.getCurrentPosition();
						if (curPos > 0) {
							seekBar.setProgress(curPos);
							setCurrentTimeText(
								TimeFormatter.formatMillis(curPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) { // if paused, no need to duplicate this process
						seekBar.postDelayed(Podcast_1626919760_41ed7b2bd8_Episode.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Takes the service from the binder and reconciles playlists. If the service holds the same
	 * playlist, its instance is used. A different but busy playlist is left alone, and otherwise
	 * ours is handed to the service. With no playlist of our own, the service's is adopted when it
	 * belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioServiceBinder = (ServiceBinder) binder;

			// The binder's reference can be empty; then the connection is ignored and
			// audioConnected stays false.
			audioService = (AudioService) audioServiceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			audioConnected = true;

			setupSeekBar();

			if (playlist != null)                // a playlist has been specified
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Using the service's instance means current index and state are shared with
					// the player.
					if (playlist.isSame(currentPlaylist)) { // same playlist as the service's: use the service's instance
						playlist = currentPlaylist;
					} else {
						// A different playlist that is preparing, playing or paused is kept, so
						// opening this screen does not interrupt it.
						AudioService.PlaybackState state = currentPlaylist.state;
						if (state == AudioService.PlaybackState.Preparing
							|| state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Paused) {
							// keep the playlist
						} else {
							audioService.setPlaylist(playlist);
							// Player type 2 is the value sent in every PLAY intent here and the
							// one the state broadcasts are checked against.
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// Starts blinking again when the reconnected service is paused on the shown track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.currentState == AudioService.PlaybackState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null && currentTrack.isSame(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				Playlist currentPlaylist = audioService.getPlaylist();

				// The service's playlist is taken only when it uses player type 2 and names this
				// activity class, or a source id contained in the class name. Its current track is
				// then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String classname = Podcast_1626919760_41ed7b2bd8_Episode.this.getClass().getName();
					if (classname.equals(currentPlaylist.activityClassName) || classname.contains(currentPlaylist.sourceId)) {
						playlist = currentPlaylist;
						if (playlist != null) {
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Chooses how to play the shown track. Local and asset files and live streams go straight to
	 * the service.
	 * Remote files play from cache when cached, otherwise stream or download-then-play depending
	 * on playerType. Nothing happens for a missing playlist or an index outside it.
	 */
	private void startPlayback(PlayerType playerType) {
		// An invalid index returns before the service is touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service receives this playlist before any PLAY intent, so TRACK_INDEX refers to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// Local, asset and live-stream items skip the cache. PLAY is sent with the seek bar
		// position, and that position is saved for the file.
		if (item.isLocal() || item.isAsset() || item.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(item.url, seekTo);
			}

			setStatusState(CacheItem.CacheState.PLAYING);

			startAndBind(intent);

			return;
		}

		// Unavailable items, and any item that is not remote after the cases above, do nothing.
		if (item.isUnavailable()) {
			return;
		}

		if (! item.isRemote()) {
			return;
		}

		String remoteUri = item.url;

		if (audioCacheService != null) {
			if (audioCacheService.hasCachedFile(remoteUri)) { // play from cache
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress2(remoteUri, seekTo);

				// If the service is already streaming this file, the status says STREAMING;
				// otherwise it says PLAYING for the cached copy.
				CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
					? CacheItem.CacheState.STREAMING
					: CacheItem.CacheState.PLAYING;
				setStatusState(state);

				startAndBind(intent);

				return;
			}

			if (playerType == PlayerType.STREAM) {
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress2(remoteUri, seekTo);

				// The reverse case: a service already playing this file from cache keeps PLAYING,
				// otherwise the status says STREAMING.
				CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache())
					? CacheItem.CacheState.PLAYING
					: CacheItem.CacheState.STREAMING;
				setStatusState(state);

				startAndBind(intent);

				return;
			}

			// Download-then-play is skipped while a download is queued, running, done or playing,
			// or when the URI is empty. External storage must also be available.
			if (!canDownload(remoteUri))
				return;

			String uriString = remoteUri;
			if (uriString == null || uriString.length() <= 0) {
				return;
			}

			if (!StorageUtils.isExternalStorageAvailable()) {
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				return;
			}

			// The current position is saved for the file before the download is requested.
			int seekTo = getSeekProgress();
			audioCacheService.setProgress2(remoteUri, seekTo);
			if (! audioCacheService.download(uriString, true)) {
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the service, then binds it if it is not connected yet. When already connected, the
	 * seek bar is refreshed at once, because no new connection callback will arrive.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if (! audioConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Position in milliseconds, or 0 when the seek bar is missing.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null
			? seekBar.getProgress()
			: 0;
	}

	/**
	 * Pauses only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isActive = audioService != null && playlist != null &&
			playlist.isSame(audioService.getPlaylist());
		boolean isCurrent = isActive && audioService.currentIndex == trackIndex;

		if (isCurrent) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * On connect it selects the shared cache file, merges this podcast's file into it, and
	 * refreshes status and menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919760_41ed7b2bd8_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.url);

						boolean isActive = audioService != null && playlist.isSame(audioService.getPlaylist());
						boolean isCurrentTrack = isActive && audioService.currentIndex == trackIndex;

						// Saved progress is restored only when the service is not on this track,
						// so it does not override the live position.
						if (! isCurrentTrack) {
							restoreSeekProgress(item.url);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			setStatusState(state);
		}
	}

	/**
	 * A saved position of 0 or less resets the display to the start. Without the cache service the
	 * seek bar is not touched.
	 */
	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * Each tick flips the time text: starting with blinkVisible true it sets VISIBLE, then
	 * INVISIBLE on the next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * The bar hides itself once complete: 512 of 2048 shows it, and 2048 of 2048 hides it.
	 */
	private void showDownloadProgress(int downloaded, int maxDownloaded) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(maxDownloaded);
			downloadProgress.setProgress(downloaded);
			downloadProgress.setVisibility(downloaded < maxDownloaded ? View.VISIBLE : View.GONE);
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
	 * Views are found on first use; onStop resets statusText so it is looked up again.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private TextView getStatusText() {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		return statusText;
	}

	/**
	 * STOPPED and READY clear the line; every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (getStatusText() != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (getStatusText() != null) {
			statusText.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private SeekBar seekBar;

	/**
	 * Shows exactly one of play and pause, and points the buttons area's click at the matching
	 * action. A tap there pauses while playing and plays otherwise.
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
			playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles playback broadcasts, acting only on those that concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				AudioItem currentTrack = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
				// A state change is applied only for player type 2, when the playlist's current
				// track is the one shown and matches the broadcast item. Otherwise the controls
				// are reset to idle.
				boolean visible = playerType == 2 && playlist != null && currentTrack != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentTrack.isSame(playlist.getCurrentItem());

				if (visible) {
					// valueOf needs state to name a PlaybackState constant; an unknown or null
					// name throws.
					setPlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Positions for other files are ignored. For the shown file the seek bar follows
				// the player and the position is saved.
				if (isCurrentFile(fileName)) {
					int progress = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress2(fileName, progress);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no impl.
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// A TRACK_CHANGED for the index already shown is skipped, and showTrack ignores a
				// missing index of -1.
				if (index != trackIndex) { // track details need not to be overwritten
					showTrack(index);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {

				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}

		/**
		 * Maps a playback state to the buttons, blinking and status line. Playing sets up the seek
		 * bar from the service, paused blinks, stopped rewinds the display, and preparing may show
		 * buffering.
		 */
		private void setPlaybackState(AudioService.PlaybackState state) {
			updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasCachedFile(item.url)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors, for the shown file only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
						long bytesDownloaded = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);

						// When the total size is known, the text and the bar show both values.
						// With a total of 0 only the bytes received are shown and the bar is left
						// as it was.
						if (totalBytes > 0) {
							String statusMessage = TimeFormatter.formatByteProgress(context,
								bytesDownloaded,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusMessage);

							int downloadedKb = TimeFormatter.toProgressUnits(bytesDownloaded);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);
							showDownloadProgress(downloadedKb, totalKb);
						} else {
							String statusMessage = TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusMessage);
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Cache-service broadcasts update the status line and menu items when they concern the shown
	 * file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1626919760_41ed7b2bd8_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						// The DOWNLOADED status is also written to the cache entry, with the live
						// position when the service is on this track.
						saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0) {
					if (deletedUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After 4500 ms the deletion notice is replaced by the real status:
							// playing or paused from the service, otherwise the cache status.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService == null) {
										if (audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentUri()));
										}
									} else {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusState(audioCacheService.getStatus(getCurrentUri()));
											}
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1626919760_41ed7b2bd8_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");

						if (stateString != null) {
							// valueOf needs an exact constant name; an unknown status string
							// throws.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
							setStatusState(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only when one of
	 * them changed. Here cancel appears only while downloading, whereas onPrepareOptionsMenu also
	 * shows it while queued.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cachable = item != null && item.isRemote() && ! audioCacheService.hasCachedFile(uri);

			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean currentFile = cachable && canDownload(uri);
				if (downloadVisible != currentFile) {
					downloadItem.setVisible(currentFile);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean currentfile = cachable && isDownloading(uri);
				if (cancelDownloadVisible != currentfile) {
					cancelDownloadItem.setVisible(currentfile);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean hasCachedFile = audioCacheService.hasCachedFile(getCurrentUri());
				if (deleteVisible != hasCachedFile) {
					deleteItem.setVisible(hasCachedFile);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * -1 selects the toolbar theme's text colour; when the theme attribute is absent, tintColor
	 * keeps its earlier value. The colour is applied to the play and pause icons and to the time,
	 * status, track and date texts.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int defaultColor = ThemeUtils.getTextColor(
					ThemeUtils.obtainTheme(Podcast_1626919760_41ed7b2bd8_Episode.this, toolbarTheme));
				color = defaultColor;
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView bigPlay = (ImageView) findViewById(R.id.play);
		if (bigPlay != null) {
			bigPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView bigPause = (ImageView) findViewById(R.id.pause);
		if (bigPause != null) {
			bigPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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

	private void saveCacheState(String fileName, CacheItem.CacheState state) {
		// Nothing is saved without a file name, the cache service and a playlist.
		if (fileName != null && audioCacheService != null && playlist != null) {
			// Without the audio service on this track, no position is known (-1), so only the
			// status is stored.
			int pos = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
			if (pos != -1) {
				audioCacheService.setProgressAndStatus(fileName, pos, state);
			} else {
				audioCacheService.setStatus(fileName, state);
			}
		}
	}

	/**
	 * The analytics title comes from the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919760_41ed7b2bd8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
}
