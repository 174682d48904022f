/*
 * Shows one podcast episode from a shared playlist and lets the listener play, pause, stream,
 * download, cancel, delete, rewind and share it. onStart binds to the audio player service and the
 * cache service and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so the service fields are usually null while the activity is stopped. Commands
 * go out mostly as intents to the services, and state comes back through the receivers, which
 * update the buttons, status label, seek bar and menu items. trackIndex is the episode on screen,
 * which can differ from the service's current track, so most player updates first check both the
 * playlist and the track index.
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

public class Podcast_1626919778_eb81cc8ec7_Episode extends MivorioActivity {
	/**
	 * -1 means the module has not been looked up yet; onCreate resolves it once, and showTrack
	 * uses it to build the analytics category.
	 */
	int moduleId = -1;
	/**
	 * Playlist index of the episode on screen, -1 until showTrack accepts an index that has an
	 * item. It is saved under "Track" and compared with the service's currentTrackIndex to decide
	 * whether player state belongs to this screen.
	 */
	private int trackIndex = -1;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item. Nothing in this class changes it.
	 */
	private boolean showShareItem = true;

	/**
	 * Mode used by the play button and the context menu's play entry; onStart replaces it with the
	 * stored preference. In startPlayback, STREAM plays an uncached item from the network, and any
	 * other mode goes on to the download branch.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the activity, on its thread; used to delay restoring the status label after a
	 * deleted broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for context menu entries, added through addMenuItemIfMissing and dispatched in
	 * onContextItemSelected; the options menu uses resource ids instead.
	 */
	private static final int MENU_DOWNLOAD_PLAY = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY_CURRENT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * Static switch for the download entries in both menus; nothing in this class sets it, so it
	 * stays true here.
	 */
	private static boolean downloadsEnabled = true;

	// Player type used by the audio service for playlists.
	private static final int PLAYER_TYPE_PLAYLIST = 2;

	/**
	 * Tint for the play/pause icons and the time, status, track and date labels; applyThemeColor
	 * replaces this starting value when a toolbar theme color or a swatch text color is available.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Last background color reported by onToolbarSwatchReady, applied to the controls and header
	 * layouts.
	 */
	private int toolbarColor;
	//-------------------------------------------------------------------------
	// Base methods
	//-------------------------------------------------------------------------
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The mode comes from preferences, so a tap can stream, play from cache or queue a
			// download depending on the item and its cache status; see startPlayback.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode", "Play", "Podcast_1626919778_eb81cc8ec7");
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback acts only when the service is on this episode, so tapping pause while
			// another track plays does nothing.
			pausePlayback();
		}
	}

	/**
	 * One instance of each listener is kept so updatePlayPauseButtons can swap the click handler
	 * on buttonsView between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919778_eb81cc8ec7_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//-------------------------------------------------------------------------
	// Parent Activities
	//-------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Shared by all instances of this activity because the field is static.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes array resource, so changing the
		// parent chain means editing that resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	//-------------------------------------------------------------------------
	// Player and Cache services
	//-------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs when a bind from onStart or startAudioService completes.
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder binder) {
			// The binder is cast to ServiceBinder and its reference read; if that reference yields
			// null, the method returns before marking the service bound.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if (audioService == null) return;
			audioServiceBound = true;
			// Runs before any playlist sync so the seek bar reflects the service's current
			// position and duration as soon as the service is reachable.
			updateSeekBar();
			// With a local playlist, decide whether to push it to the service. An empty or missing
			// service playlist is replaced; one that isSamePlaylist matches is adopted so the
			// local copy shares its state; a different one is replaced only when it is not
			// preparing, playing or paused, so playback under way keeps its playlist.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sync = false;
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					sync = true;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;  // to sync "state"
					} else {
						sync = (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
								servicePlaylist.state != AudioService.PlaybackState.Playing &&
								servicePlaylist.state != AudioService.PlaybackState.Paused);
					}
				}
				if (sync) {
					audioService.setPlaylist(playlist);
					// Marks the service as a playlist player so its STATE_CHANGED broadcasts pass
					// the PLAYER_TYPE_PLAYLIST check in AudioServiceReceiver.
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
				}
				// The goto_current_track item depends on audioService, so the menu is rebuilt now
				// that the service is known.
				supportInvalidateOptionsMenu();
				// Blink the time label when the service is paused on the episode shown. Example:
				// viewing track 3 while the same playlist is paused on track 3 starts blinking;
				// paused on track 2 does not.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				//----------------------------------------------------------------
				// Adopt the service's playlist if it was started by this
				// activity, or by a variant whose class name contains the
				// stored class name suffix.
				//----------------------------------------------------------------
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service playlist is adopted only when it is non-empty, the service is a
				// playlist player, and the class name test below matches.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == PLAYER_TYPE_PLAYLIST) {
					String className = getClass().getName();
					if (className.equals(servicePlaylist.className)||
						className.contains(servicePlaylist.classNameSuffix)) {
						playlist = servicePlaylist;
						// Jumps the screen to the track the service is on.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared here so later calls see no service; menu and status code test audioService
			// for null before using it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The cache service reference comes through the same ServiceBinder pattern as the
			// audio service.
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// The shared cache file is loaded first, then this podcast's own file; the LOADED
				// branch of AudioCacheServiceReceiver matches these two names.
				cacheService.loadSharedCache("audio_cache.dat");
				cacheService.loadCache("Podcast_1626919778_eb81cc8ec7_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						// When the service is on this exact track, updateSeekBar already shows the
						// live position, so the saved progress is restored only for a track that
						// is not playing.
						boolean playing = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (!playing) restoreProgress(item.uri);
					}
					// Menu items depend on the cache, so their visibility is recomputed once the
					// cache files are loaded.
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	//-------------------------------------------------------------------------
	// Called when the activity is first created.
	//-------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before onStart, which needs it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1626919778_eb81cc8ec7_activity_title);

		// The player controls sit in a ViewStub that is swapped for the episode_controls layout
		// here.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id from its own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		// Views are looked up only when the field is still null; several methods share this lazy
		// lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the button opens the menu built in onCreateContextMenu.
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
		if (moduleId == -1) {
			moduleId = AppUtils.getModuleId(this, "com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7");
		}
		// The restored index carries over to onStart, which loads the playlist and shows
		// trackIndex when it is not -1; the showTrack call here runs only if a playlist is already
		// set.
		if (savedInstanceState != null) {
			//------------------------------------------------------------------
			// Restore UI from persistent state.
			//------------------------------------------------------------------
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}
		// Without a saved index, the TRACK_INDEX extra picks the episode; -1 in that extra leaves
		// the screen empty until another index arrives.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919778_eb81cc8ec7_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyThemeColor to resolve the color from the toolbar_theme attribute.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are placed again once the base class reports its delayed ad load.
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Menu items are kept in fields so updateDownloadItems and updateGotoCurrentItem can
		// change their visibility later without a menu reference.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track shows when the service holds this playlist, the playlist has a
		// current index, and that index is not the one on screen. Example: current 4, viewing 2
		// shows it; viewing 4 hides it.
		if (gotoCurrentItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playing && currentIndex != -1 &&
							currentIndex != trackIndex);
			}
		}

		// Download shows for a downloadable, uncached item whose status is not queued,
		// downloading, downloaded or playing; cancel shows for a downloadable, uncached item that
		// is queued or downloading; delete shows whenever a cached file exists.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable =
				item != null &&
				item.isDownloadable() &&
				!cacheService.hasCachedFile(currentFileName);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(currentFileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && cacheService.hasCachedFile(getCurrentFileName()));
			}
		} else {
			// Without the cache service or a playlist nothing about the file is known, so all
			// three items are hidden.
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message = "";
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.download:
			// With the service bound the download is requested directly; otherwise a DOWNLOAD
			// intent with AUTOPLAY false starts AudioCacheService, so the request is not lost
			// while the bind is pending.
			if (cacheService != null) {
				cacheService.download(getCurrentFileName(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
												AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			handled = true;
			break;
		case R.id.cancel_download:
			// Cancelling needs a bound cache service; without one the tap does nothing.
			if (cacheService != null) cacheService.cancelDownload(getCurrentFileName());
			handled = true;
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileName());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
													null, getApplicationContext(),
													AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				startService(deleteIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, which is reported with a toast
				// instead of moving.
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					message = getString(R.string.no_current_track);
				}
			} else {
				message = getString(R.string.error_no_playlist);
			}
			if (message.length() > 0) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.rewind:
			// The seek goes to the service whenever it holds this playlist, and the saved progress
			// cleared is that of the playlist's current item, which may differ from the episode on
			// screen; the seek bar resets only if the service is on this episode.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				SeekBar s = getSeekBar();
				if (s != null && isCurrentTrackActive()) {
					s.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			handled = true;
			break;
		case R.id.stop:
			// Stopping goes through a STOP intent to the service rather than a direct call.
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
													 getApplicationContext(),
												AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// Builds "title (artist, album, date) uri" from the parts present. Example: title "Ep
			// 5", artist "Host", no album and a parseable date give "Ep 5 (Host, <short date>)
			// <uri>"; with none of the three it is "Ep 5 <uri>". Without a playlist the activity
			// title is used.
			String episodeInfo = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String track = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;

					boolean haveArtist = artist != null && artist.length() > 0;
					boolean haveAlbum = album != null && album.length() > 0;
					boolean haveDate = date != null && date.length() > 0;

					StringBuilder infoBuilder = new StringBuilder();

					if (haveArtist || haveAlbum || haveDate) {
						infoBuilder.append(track).append(" (");
						if (haveArtist) {
							infoBuilder.append(artist);
							if (haveAlbum) infoBuilder.append(", ").append(album);
							if (haveDate) {
								// An unparseable date is left out, along with its separator.
								Date dte = DateParser.parse(date);
								if (dte != null) infoBuilder.append(", ").append(DateUtils.formatDateTime(this, dte.getTime(),
														   DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

							}
						} else if (haveAlbum) {
							infoBuilder.append(album);
							if (haveDate) {
								Date dte = DateParser.parse(date);
								if (dte != null) infoBuilder.append(", ").append(DateUtils.formatDateTime(this, dte.getTime(),
														   DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						} else if (haveDate) {
							Date dte = DateParser.parse(date);
							if (dte != null) infoBuilder.append(DateUtils.formatDateTime(this, dte.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
						infoBuilder.append(")");
					} else {
						infoBuilder.append(track);
					}
					StringBuilder info = new StringBuilder();
					info.append(infoBuilder.toString());
					info.append(" ").append(currentItem.uri);
					episodeInfo = info.toString();
				}
			} else {
				episodeInfo = title;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The episode text is wrapped in the listening_to string resource before it is handed
			// to the send intent.
			String listeningTo = getString(R.string.listening_to, episodeInfo);
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			handled = true;

			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		// Unhandled ids fall through to the base class.
		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//------------------------------------------------------------------
		// Save UI state
		//------------------------------------------------------------------
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// The base class may already add entries; addMenuItemIfMissing keeps ids from appearing
		// twice.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are built only when the cache service and a playlist exist, since each choice
		// depends on the file's cache status.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable =
				item != null &&
				item.isDownloadable() &&
				!cacheService.hasCachedFile(getCurrentFileName());
			// Not downloadable here means the item cannot be downloaded or is already cached. Play
			// is offered unless this episode is active and playing; pause when it is active and
			// playing; stop when it is active and playing or paused.
			if (!downloadable) {
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY_CURRENT, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY_CURRENT, R.string.audio_context_menu_play);
					}
				}
			} else {
				// For an uncached downloadable item, the two download entries appear when the
				// status permits a new download, and cancel when it is queued or downloading.
				if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String currentFileName = getCurrentFileName();
				CacheItem.CacheState status;
				// status is assigned inside the first comparison; && evaluates left to right, so
				// the later comparisons read that value. Stream is offered unless the file is
				// streaming, downloading, downloaded, playing or paused.
				boolean showStream =
						cacheService != null &&
						((status = cacheService.getStatus(currentFileName)) != CacheItem.CacheState.STREAMING) &&
						(status != CacheItem.CacheState.DOWNLOADING) &&
						(status != CacheItem.CacheState.DOWNLOADED) &&
						(status != CacheItem.CacheState.PLAYING) &&
						(status != CacheItem.CacheState.PAUSED);
				if (showStream) {
					addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any cached file, whichever branch above ran.
			if (cacheService.hasCachedFile(getCurrentFileName())) {
				addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item in group 0 with order 0 only when no item with that id exists, so repeated
	 * calls leave one entry per id.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu,
											 int id,
											 int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PLAY_CURRENT:
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode",
											   "Play",
												"Podcast_1626919778_eb81cc8ec7");
			return true;
		case MENU_STREAM:
			// Forces streaming, regardless of the preference stored in playMode.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode",
											   "Play",
											   "Podcast_1626919778_eb81cc8ec7");
			return true;
		case MENU_PAUSE:
			// Pauses only when the service is on the episode shown.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case MENU_STOP:
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
													 getApplicationContext(),
												AudioService.class);
				startService(stopIntent);
			}
			return true;
		case MENU_REWIND:
			// Same steps as the rewind option in onOptionsItemSelected.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				SeekBar s = getSeekBar();
				if (s != null && isCurrentTrackActive()) {
					s.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case MENU_DOWNLOAD_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh id from IdGenerator is passed with the playlist, index and title to
					// build the pending intent that goes with the download request.
					int transferId = IdGenerator.nextId();
					PendingIntent pendingIntent = Podcast_1626919778_eb81cc8ec7.buildPendingPlayIntent(
																						this,
																						playlist,
																						trackIndex,
																						audioItem.title,
																						transferId);
					if (cacheService != null) {
						// The pending intent goes either straight to downloadWithOptions or in the
						// AUTOPLAY_INTENT extra, with AUTOPLAY true, when the cache service is not
						// bound.
						cacheService.downloadWithOptions(getCurrentFileName(), false, true, pendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
															null, getApplicationContext(),
														AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.track("Podcast Episode",
													   "Play",
													   "Podcast_1626919778_eb81cc8ec7");
				}
			}
			return true;
		case MENU_DOWNLOAD_ONLY:
			if (cacheService != null) {
				cacheService.download(getCurrentFileName(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
												AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileName());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
													null, getApplicationContext(),
													AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	//------------------------------------------------------------------
	// Binds to the player and cache services and registers the
	// broadcast receivers.
	//------------------------------------------------------------------
	@Override
	public void onStart() {
		super.onStart();
		// The playlist is taken from the playlist manager when none is held; onCreate usually
		// leaves it null, so this is where the screen first gets its data.
		if (playlist == null) {
			playlist = Podcast_1626919778_eb81cc8ec7_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored or earlier index wins over the intent extra.
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) showTrack(index);
				}
			}
		}
		// Read on every start so a change made in PodcastPreferences applies when the user comes
		// back.
		playMode = PodcastPreferences.getPlayerType(this);
		// audioBindRequested stops a second bind while the first is pending; onStop resets it
		// together with audioServiceBound.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
											getApplicationContext(),
										AudioService.class);
			// The START intent carries the playlist player type along with the bind request.
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
													getApplicationContext(),
												AudioCacheService.class);
			// The cache service is started as well as bound, so under Android's rules it keeps
			// running after onStop unbinds it; BIND_IMPORTANT asks for the bound service to get
			// foreground priority.
			startService (cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.loadSharedCache("audio_cache.dat");
			cacheService.loadCache("Podcast_1626919778_eb81cc8ec7_cache.dat");
		}
		// Receivers are registered once per start; onStop nulls the fields, so each onStart
		// registers new ones.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			// An intent matches only if all its categories are in the filter, so adding DEFAULT
			// lets broadcasts carrying that category through.
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
			}
		}
		// Refreshes the seek bar now; if the bind is still pending, onServiceConnected refreshes
		// it again.
		updateSeekBar();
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
		AudioCacheService.saveCache(this, cacheService);
		// Each flag pair is reset so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Nulled so the next use looks the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stopped before the activity is torn down so the blink runnable stops touching the label.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls return the new extras.
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1626919778_eb81cc8ec7_PlaylistManager.getCurrentPlaylist();
			// A newer playlist from the manager replaces the local one so its state is current.
			if (currentPlaylist != null) playlist = currentPlaylist;  // to sync "state"
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) showTrack(index);
		}
	}

	private boolean isDownloading(String url) {
		// Without a cache service the status is unknown, and this and the next two checks return
		// false.
		if (cacheService == null) return false;
		return cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(url);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloadable(String url) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(url);
		// Any other status counts as downloadable, including NONE, CANCELLED and ERROR.
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentFile(String url) {
		// Null or empty urls never match.
		return url != null && url.length() > 0 &&
		   url.equals(getCurrentFileName());
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive() {
		// Also requires the service's current track to be the one on screen.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	private CacheItem.CacheState getCacheStatus(String url) {
		if (cacheService != null) {
			return cacheService.getStatus(url);
		}
		// NONE stands in when the cache service is not bound.
		return CacheItem.CacheState.NONE;
	}

	// Returns the cached status of the file, or the fallback if it has none.
	private CacheItem.CacheState getStatusOrDefault(String url, CacheItem.CacheState fallback) {
		CacheItem.CacheState state;
		if (cacheService != null) {
			state = cacheService.getStatus(url);
		} else {
			state = CacheItem.CacheState.NONE;
		}
		// Example: DOWNLOADED with fallback PLAYING gives DOWNLOADED; NONE gives PLAYING.
		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		return fallback;
	}

	private void showCacheStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the label; every other state shows its own label text.
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void refreshCacheStatus(String url) {
		// Does nothing while the cache service is unbound.
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(url));
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void showTrack(int index) {
		// An index with no item changes nothing, not even trackIndex.
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			trackIndex = index;
			String title = item.title;
			String description = item.description;
			//-----------------------------------------------------------------
			// Use relative time stamps if applicable
			//-----------------------------------------------------------------
			String date = "";
			// A parseable date shows as relative time at minute resolution with abbreviated units;
			// an unparseable one is shown as it is.
			if (item.date != null && item.date.length() > 0) {
				Date cd = DateParser.parse(item.date);
				Date now = new Date();
				if (cd != null) {
					date = DateUtils.getRelativeTimeSpanString(cd.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date = item.date;
				}
			}
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) titleText.setText(title);
			TextView trackText = (TextView) findViewById(R.id.track_text);
			String s = null;
			if (trackIndex != -1 && playlist != null) {
				// Shown as 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to x_of_y.
				s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			}
			if (s != null && trackText != null) {
				trackText.setText(s);
				trackText.setVisibility(View.VISIBLE);
			} else if (s == null && trackText != null) {
				trackText.setVisibility(View.GONE);
			}
			TextView dateText = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (dateText != null) {
					dateText.setText(date);
					dateText.setVisibility(View.VISIBLE);
				}
			} else if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null) {
				descriptionText.setText(description != null ? description :
										getString(R.string.no_description));
			}
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			String artist = "";
			if (artist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			refreshCacheStatus(item.uri);
			// The progress bar stays visible only while this file is downloading, so a bar left by
			// another episode is hidden.
			if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}
			restoreProgress(item.uri);

			int duration = item.duration;
			// duration is multiplied by 1000 for the seek bar's maximum, e.g. 1800 gives
			// 1,800,000; zero or less leaves the old total and maximum.
			if (duration > 0) {
				setTotalTime(FormatUtils.formatDuration(duration));
				SeekBar s2 = getSeekBar();
				if (s2 != null) s2.setMax(duration * 1000);
			}
			// Menu, download items and play state are refreshed last, after trackIndex and the
			// file status are in place.
			updateGotoCurrentItem();

			updateDownloadItems();
			syncPlaybackState();
			getActivityTitleForAnalytics();
			Analytics.track("Podcast (" + AppUtils.getModuleName(this, moduleId) + ")",
											   "Show Track",
											   title);
		}
	}

	/**
	 * play true means audio is playing: the pause button shows and a tap on buttonsView pauses;
	 * false shows play and a tap starts playback.
	 */
	private void updatePlayPauseButtons(boolean play) {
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
			buttonsView.setOnClickListener(
					play ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingThisTrack =
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (playingThisTrack) {
				if (cacheService != null) {
					// The cache status is set to PAUSED before the PAUSE intent goes out.
					cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
														getApplicationContext(),
														AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Starting the service and binding it; when a bind is needed, the seek bar refresh waits for
	 * onServiceConnected.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Order of choices: local or bundled files and live streams play at once; other
	 * non-downloadable items do nothing; a cached file plays from the cache; stream mode plays
	 * from the network; otherwise the file is downloaded. The track is selected in the playlist
	 * first, and an index the playlist rejects stops everything.
	 */
	private void startPlayback(PlayerType mode) {
		// selectTrack makes the shown episode the playlist's current one; if it refuses the index,
		// nothing is started.
		if (playlist == null || !playlist.selectTrack(trackIndex)) return;
		// A bound service gets this playlist and is marked active before any play intent is sent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		if (item.isLocalFile() || item.isBundled() || item.isLiveStream()) {
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			// Playback starts from the seek bar position, which is also stored as the file's saved
			// progress.
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, position);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAudioService(playIntent);
			return;
		}
		if (item.isLiveStream() || !item.isDownloadable()) return;
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (cacheService.hasCachedFile(item.uri)) {
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// The label shows STREAMING if the service's current item is this file and it is
			// streaming, otherwise PLAYING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(playIntent);
			return;
		}
		if (mode == PlayerType.STREAM) {
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// The label shows PLAYING if the service already plays this file from local storage,
			// otherwise STREAMING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(playIntent);
			return;
		}
		// The download path needs a non-empty url and external storage; each failure is reported
		// with a toast.
		if (isDownloadable(item.uri)) {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The seek position is stored with the file before the download starts; true
					// is the flag that the download-only paths pass as false.
					cacheService.setProgress(item.uri, getSeekPosition());
					if (!cacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private int getSeekPosition() {
		SeekBar s = getSeekBar();
		// 0 when the seek bar cannot be found.
		return (s != null) ? s.getProgress() : 0;
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int text) {
		// -1 for bg means no background color, so only the text color is applied.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(text);
	}

	private void applyThemeColor(int text) {
		// -1 means resolve from the theme; if toolbar_theme resolves to 0, themeColor keeps its
		// previous value.
		if (text == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				text = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
				themeColor = text;
			}
		} else {
			themeColor = text;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		//-------------------------------------------------------------------------
		// Tint the time, status, track and date labels.
		//-------------------------------------------------------------------------
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(themeColor);
		TextView statusLabel = (TextView) findViewById(R.id.status_text);
		if (statusLabel != null) statusLabel.setTextColor(themeColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(themeColor);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(themeColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(themeColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class's no-argument setContentView hook.
		setContentView(R.layout.audio_episode_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

				// State is applied only for playlist-player broadcasts whose item matches the
				// playlist's current item, and only when that current index is the one on screen;
				// any other broadcast resets the seek bar, shows play and stops blinking.
				if (playerType == PLAYER_TYPE_PLAYLIST &&
						playlist != null && item != null && playlist.getCurrentIndex() == trackIndex &&
						item.isSameItem(playlist.getCurrentItem())) {
					// stateCode must be the exact name of a PlaybackState constant, because
					// valueOf accepts nothing else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// When playing, the cache status is shown if it has one, PLAYING
						// otherwise.
						showCacheStatus(getStatusOrDefault(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheStatus(getStatusOrDefault(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem current = playlist.getItem(trackIndex);
							// Buffering is shown only for a downloadable item without a cached
							// file.
							if (current != null &&
									current.isDownloadable() &&
									(cacheService == null ||
									!cacheService.hasCachedFile(current.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					state = AudioService.PlaybackState.valueOf(stateCode);
					// Once playing, the goto item is rechecked.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Position updates for other files are ignored; a match moves the seek bar,
				// updates the time and stores the position as saved progress.
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					SeekBar s = getSeekBar();
					if (s != null) {
						s.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					if (cacheService != null) cacheService.setProgress(url, position);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track unless it already shows that
				// index.
				if (index != trackIndex) showTrack(index);
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
					showCacheStatus(cacheState);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)){
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
					// With a known total, the label reads bytes of total and the bar uses
					// toProgressUnits for both values; the bar hides once p reaches t. Without a
					// total only the byte count is shown.
					if (total > 0) {
						String label = FormatUtils.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(label);
						int p = FormatUtils.toProgressUnits(progress);
						int t = FormatUtils.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(t);
							downloadProgress.setProgress(p);
							// Example: p 50 of t 100 keeps the bar visible; 100 of 100 hides it.
							downloadProgress.setVisibility((p < t) ? View.VISIBLE : View.GONE);
						}
					} else {
						String label = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(label);
					}
					// Download progress can change which menu items apply, so they are rechecked
					// on each update.
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
					showCacheStatus(cacheState);
					hideDownloadProgress();
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					// A message from the broadcast is shown inside error_message; without one the
					// generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Reacts only to the two cache files this screen loads.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals("Podcast_1626919778_eb81cc8ec7_cache.dat"))) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					// Download finished or already present: hide the bar, refresh items and show
					// DOWNLOADED.
					hideDownloadProgress();
					updateDownloadItems();
					CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
					showCacheStatus(cacheState);
					if (cacheService != null && playlist != null) {
						// When the service reports a position, it is saved together with the
						// DOWNLOADED status so the listener resumes where they were. -1 stands for
						// "no service on this track".
						int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
						if (position != -1) {
							cacheService.setProgressAndStatus(fromURI, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					// The deleted text shows for 4.5 seconds, then the label is rebuilt from the
					// player (playing or paused) or the cache status. If both services are unbound
					// by then, only updateDownloadItems runs.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheItem.CacheState cacheState;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										cacheState = CacheItem.CacheState.PLAYING;
										showCacheStatus(cacheState);
									} else if (audioService.isPaused()) {
										cacheState = CacheItem.CacheState.PAUSED;
										showCacheStatus(cacheState);
									} else if (cacheService != null) {
										cacheState = cacheService.getStatus(getCurrentFileName());
										showCacheStatus(cacheState);
									}
								} else if (cacheService != null) {
									cacheState = cacheService.getStatus(getCurrentFileName());
									showCacheStatus(cacheState);
								}
								updateDownloadItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1626919778_eb81cc8ec7_Episode.this,
										context.getString(R.string.downloaded_file_deleted),
													   Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
					showCacheStatus(cacheState);
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {
					String stateCode = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
					if (stateCode != null) {
						// Like PlaybackState above, the status string must exactly match a
						// CacheState constant name.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateCode);
						showCacheStatus(state);
						updateDownloadItems();
					}
				}
			}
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

	private void restoreProgress(String url) {
		if (cacheService != null) {
			int position = cacheService.getProgress(url);
			// Zero or missing progress resets the seek bar to the start.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			// Shown when the service holds this playlist but the playlist's current track is not
			// the one on screen.
			boolean show = audioService != null && trackIndex != -1 &&
					isPlaylistPlaying() && !isCurrentTrack();
			// The menu is invalidated only when visibility actually changes.
			if (visible != show) {
				gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadItems() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() &&
					!cacheService.hasCachedFile(currentFileName);
			if (downloadItem != null) {
				boolean show = downloadable && isDownloadable(currentFileName);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here cancel follows isDownloading, and each item is set only when its visibility
				// changes; changed collects these so the menu is invalidated once.
				boolean show = downloadable && isDownloading(currentFileName);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean show = item != null && cacheService.hasCachedFile(getCurrentFileName());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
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

	private void setCurrentTime(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}

	/**
	 * Mirrors the state handling in AudioServiceReceiver but reads the state from the bound
	 * service; showTrack calls it after switching episodes.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;
		boolean sameTrack = isCurrentTrackActive();
		updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		// If another track is active, only the buttons and blinking are reset.
		if (!sameTrack) {
			stopBlinking();
			return;
		}
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			showCacheStatus(getStatusOrDefault(getCurrentFileName(), CacheItem.CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			showCacheStatus(getStatusOrDefault(getCurrentFileName(), CacheItem.CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					// A cached file needs no buffering, so the label is left unchanged.
					if (cacheService != null && cacheService.hasCachedFile(item.uri)) return;
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		// Empty when no playlist or item is present; callers use it as the key for cache lookups.
		return "";
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looks the view up again each call, unlike getSeekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playing = this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			// With this episode loaded in the service, the seek bar uses the service's duration
			// and position, and progressUpdater is scheduled every 1000 ms while it plays;
			// otherwise the saved progress from the cache is shown.
			if (audioService.hasTrackLoaded() && playing) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String time = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					time = FormatUtils.formatTime(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (this.playlist != null) item = this.playlist.getItem(trackIndex);
				if (cacheService != null && item != null) {
					String time = "0:00";
					int position = cacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						time = FormatUtils.formatTime(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call. Dragging seeks the service only when it is on
			// this episode, but the time label and saved progress update either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (playing) audioService.seekTo(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar bar) {}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			// Buttons show pause only when the service is playing this episode.
			updatePlayPauseButtons(audioService.isPlaying() && playing);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Needs the time label to have been looked up; if so, it ends visible.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the playlist manager, or adopted from the service when it holds a matching
	 * playlist.
	 */
	private Playlist playlist;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	// Toggles the current time label on each tick to make it blink.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the label and the next shows it.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops when the view or service is gone or the service is neither playing nor paused.
			if (seekBar == null || audioService == null ||
				!(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}
			boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			// The position is shown only when the service is on this episode; other tracks do not
			// move this seek bar.
			if (playing) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// Reschedules only while playing; a paused service gets one last update and the loop
			// ends until updateSeekBar posts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private boolean blinkVisible;
}
