/*
 * Shows one podcast episode from the current playlist: its title, date, description, play and
 * pause controls, a seek bar, a status line, and actions to download, cancel or delete a cached
 * copy. In onStart it binds AudioService for playback and AudioCacheService for downloads and
 * saved positions, and registers three local broadcast receivers. onStop unbinds both services and
 * unregisters the receivers. The shown episode is the index currentTrack; showTrack sets it and
 * refreshes every view, and each cache call uses that item's URI as its key. Commands go straight
 * to a bound service, or as a started-service intent when the service is not connected.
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

public class Podcast_1626919710_3382cdb35b_Episode extends MivorioActivity {
	/**
	 * Static, so it holds for every instance; it gates the download entries in the context menu
	 * and in onPrepareOptionsMenu.
	 */
	private static boolean allowDownload = true;
	private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means the source is not resolved yet; onCreate looks it up once, and showTrack uses it to
     * name the source in its analytics event.
     */
    int sourceId = -1;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Index of the shown item in playlist, or -1 when no item is shown. Only showTrack sets it
	 * (and only for an index the playlist returns an item for), apart from the restore in
	 * onCreate.
	 */
	private int currentTrack = -1;
	
	/**
	 * Comes from the playlist manager or from the audio service; when the service holds the same
	 * playlist, its instance replaces this one so the current index follows the service.
	 */
	private Playlist playlist;
	
	private int toolbarColor;
	/**
	 * True pins the share action to the toolbar with an icon; false removes it from the menu.
	 */
	private boolean showShare = true;
	
	/**
	 * These views are looked up lazily and cached. onStop clears statusText and seekBar, so they
	 * are found again after a restart.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttons;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu is inflated, which is why every
	 * updater checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * serviceBound turns true only once onServiceConnected gets a non-null service.
	 * audioBindRequested stops onStart from binding again while a bind is pending. onStop resets
	 * both.
	 */
	private boolean serviceBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Same pattern as the audio fields, for the cache service.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Read from the preferences in each onStart. The play button and context item 15 use it;
	 * context item 14 always streams.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * blinker runs blinkerTask, which flips the current-time label; blinkVisible holds the
	 * visibility to apply on the next run.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible;

	/**
	 * Tint for the control icons and texts. applyColors replaces it with the given or theme color,
	 * and keeps this value when neither is available.
	 */
	private int color = -536870913;
	
	/**
	 * Plays in the preferred mode and logs a Play event. Set on the play button, and on the
	 * buttons container while nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode", "Play", "Podcast_1626919710_3382cdb35b");
		}
	}
	/**
	 * Held in fields so setControlsPlaying can swap between the same two listener instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pauses only when the service is on the shown track; pausePlayback ignores the tap otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Podcast_1626919710_3382cdb35b_activity_title );
	}
	
	@Override
	protected boolean isDetailActivity() { return true; }

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false;	}

	/**
	 * Handles the numeric ids that onCreateContextMenu adds: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other id goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 15:
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode", "Play", "Podcast_1626919710_3382cdb35b");
			return true;
		// Streams even when the preferred mode is something other than STREAM.
		case 14:
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode", "Play", "Podcast_1626919710_3382cdb35b");
			return true;
		// Download-and-play builds a PendingIntent for this track and hands it to the cache so it
		// can start playback when the file arrives. Without a track item nothing happens, but the
		// item is still consumed.
		case 11:
			if(playlist != null) {
				AudioItem episodeItem = playlist.getItem(currentTrack);
				if(episodeItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pi = Podcast_1626919710_3382cdb35b.makePlayPendingIntent(this, playlist, currentTrack, episodeItem.title, requestCode);
					// A bound service is called directly. Otherwise a DOWNLOAD intent with
					// AUTOPLAY true starts the cache service, which creates it if needed.
					if(cacheService != null)
						cacheService.downloadWithOptions(getCurrentFile(), false, true /*autoplay*/, pi);
					else {
						intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.track("Podcast Episode", "Play", "Podcast_1626919710_3382cdb35b");
				}
			}
			return true;
		// Download only; the intent fallback sends AUTOPLAY false.
		case 12:
			if(cacheService != null)
				cacheService.download(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancel has no intent fallback, so it does nothing while the cache service is not
		// connected.
		case 13:
			if(cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		// Delete falls back to a DELETE intent when the cache is unbound.
		case 19:
			if(cacheService != null)
				cacheService.deleteFile(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case 16:
			if(isPlayingCurrentTrack())
				pausePlayback();
			return true;
		// Stop is sent when the service holds this playlist, whichever track it is on.
		case 17:
			if(isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewind seeks the service to 0 and clears the stored progress of the playlist's current
		// item, which can differ from the shown track. The bar is reset only when the shown track
		// is the one in the service.
		case 18:
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				if(cacheService != null) {
					if(playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if(getSeekBar() != null) {
					if(isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The list of parent activity class names comes from a resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	/**
	 * A tintColor of -1 means the theme's toolbar_theme attribute should supply the color. If that
	 * attribute does not resolve (0), color keeps its previous value. Views missing from the
	 * layout are skipped.
	 */
	private void applyColors(int tintColor) {
		if(tintColor == -1) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	        if(attr != 0) {
	        	tintColor = ThemeUtils.toColor(ThemeUtils.getThemeValue(this, attr));
	        	color = tintColor;
	        }
		}
		else color = tintColor;

		// SRC_IN replaces each icon's colors with the tint and keeps its alpha shape.
		ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null)
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
			textView.setTextColor(color);

		textView = (TextView)findViewById(R.id.status_text);
        if(textView != null)
			textView.setTextColor(color);

		textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
			textView.setTextColor(color);

		textView = (TextView)findViewById(R.id.track_text);
        if(textView != null)
			textView.setTextColor(color);

		textView = (TextView)findViewById(R.id.date_text);
        if(textView != null)
			textView.setTextColor(color);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if(view != null)
            	view.setBackgroundColor(toolbarColor);
			view = (LinearLayout)findViewById(R.id.episode_header);
			if(view != null)
            	view.setBackgroundColor(toolbarColor);
		}
		applyColors(textColor);
	}

	@Override
	public void onBackPressed() {
		// Ends the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Adds an entry only when the id is absent, so items the superclass or an earlier pass already
	 * added are not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem item = menu.findItem(id);
		if(item == null)
			menu.add(0, id, 0, titleId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);
		if(menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrack);
			// A remote item that is not cached takes the download branch. A local or already
			// cached item takes the play, pause and stop branch.
			boolean canDownload = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentFile());
			if(canDownload) {
				// Both download entries need the global switch and a state other than QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				if(allowDownload && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState status = getCacheStatus(getCurrentFile());
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused. For example, NONE, QUEUED and ERROR all still
				// offer item 14.
				boolean canPlay =
						status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				if(canPlay) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack only checks that the service is on this track, so the
				// actual play state is tested as well.
				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else {
				// With no audio service, isPlayingCurrentTrack is false, so the condition holds on
				// its first operand and Play is added without touching audioService.
				if(audioService == null) {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if(isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar is past the start.
			if(seekBar != null) {
				if(seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete depends only on a cached copy existing, in either branch.
			if(cacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Finds the bar once and caches it. Callers that get a non-null result then use the seekBar
	 * field directly.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showStatus(CacheItem.CacheState state) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	/**
	 * The cache's status wins. The caller's default is used only when the cache is unbound or
	 * reports NONE; for example, a downloaded file that is playing shows DOWNLOADED, and an
	 * uncached one shows PLAYING.
	 */
	private CacheItem.CacheState resolveState(String file, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
		if(cacheState == CacheItem.CacheState.NONE)
			cacheState = defaultState;
		return cacheState;
	}
	
	/**
	 * playing true shows pause and hides play, and a tap on the buttons container then pauses;
	 * false does the reverse.
	 */
	private void setControlsPlaying(boolean playing) {
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttons == null)
			buttons = findViewById(R.id.buttons);
		if(buttons != null)
			buttons.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * All three cache predicates return false while the cache service is unbound, so the menus
	 * then hide the download actions.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if(cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(file);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isDownloading(String file) {
		if(cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(file);
		return state == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isDownloadable(String file) {
		if(cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(file);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * Compares only the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}
	/**
	 * True when the service holds this playlist and its track index is the shown one, whether it
	 * is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}
	
	/**
	 * The service is always started, so it outlives the binding. A new bind is made only when none
	 * exists; an existing binding gets no new onServiceConnected, so the bar is refreshed here.
	 */
	private void startAndBind(Intent startIntent) {
		startService(startIntent);
		if(!serviceBound) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
			// The cache is marked PAUSED before the PAUSE intent goes out, so its status is
			// already set for any later broadcast.
			if(cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * A positive saved position is applied, so a file with no saved progress resets the bar to the
	 * start.
	 */
	private void showCachedProgress(String file) {
		if(cacheService != null) {
			int progress = cacheService.getProgress(file);
			if(progress > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
				}
			}
			else if(getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}
	
	/**
	 * If the service is on another track, the controls show play, the time blinks and nothing else
	 * changes. Otherwise the status line and bar follow the service's playback state.
	 */
	private void updatePlaybackState() {
		if(audioService == null)
			return;
		boolean sameTrack = isPlayingCurrentTrack();
		setControlsPlaying(audioService.isPlaying() && sameTrack);
		if(!sameTrack) {
			startBlink();
			return;
		}
		if(audioService != null) {
			AudioService.PlaybackState state = audioService.getState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				CacheItem.CacheState cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				showStatus(cacheState);
			}
			else if(state == AudioService.PlaybackState.Paused) {
				// A paused track stops the blink so the frozen position stays readable.
				stopBlink();
				showStatus(CacheItem.CacheState.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				CacheItem.CacheState cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				showStatus(cacheState);
			}
			else if(state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if(playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if(item != null && item.isRemote()) {
				        if(cacheService == null || !cacheService.hasCachedFile(item.uri))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Clears the bar and time without asking either service.
	 */
	private void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks up the bar on every call. With the service ready on this track, it shows the live
	 * position and duration and starts the one-second updater. Otherwise it shows the cache's
	 * stored progress for the item. Without a bar or a bound audio service it returns at once.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null)
			return;
		boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack;
		if(audioService.isReady() && isPlaylistActive) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			// A position of 0 or less shows 0:00.
			if(position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatPosition(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
			// Starts the once-a-second loop; progressUpdater posts itself again while playback
			// continues.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else {
			AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
			if(cacheService != null && item != null) {
				int progress = cacheService.getProgress(item.uri);
				if(progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				// Without cache or item only the bar is reset; the time text is left as it was.
				seekBar.setProgress(0);
			}
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act. The updater's own setProgress calls arrive with fromUser
				// false, so they are not fed back as seeks. When the service is on another track,
				// the drag is only stored as progress, and playEpisode later sends the bar
				// position as SEEK_TO.
				if(fromUser && audioService != null) {
					boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack;
					if(audioService != null && isPlaylistActive)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
					if(cacheService != null)
						cacheService.setProgress(getCurrentFile(), progress);
				}
			}
		});

		// Button state is refreshed even when the cached-progress branch ran.
		boolean playing = audioService.isPlaying() && isPlaylistActive;
		setControlsPlaying(playing);
	}
	
	/**
	 * Runs on the seek bar's handler once a second. It posts itself again only while the service
	 * is playing, so a pause gets one last update. onStop nulls seekBar, which ends the loop on
	 * the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack;
				if(isPlaylistActive) {
					int playbackPosition = audioService.getPosition();
					if(playbackPosition > 0) {
						seekBar.setProgress(playbackPosition);
						setCurrentTime(TimeFormatter.formatPosition(playbackPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}	
		}
	};

	/**
	 * This and the next two setters look up their view once and ignore a missing one.
	 */
	private void setCurrentTime(String text) {
		if(timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setText(text);
	}
	
	private void setTotalTime(String text) {
		if(timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null)
			timeTotal.setText(text);
	}
	
	private void setStatusText(String text) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Changes only visibilities that differ, and invalidates the options menu once at the end when
	 * anything changed. Here cancel is shown while the file is DOWNLOADING, and delete while a
	 * cached copy exists.
	 */
	private void updateMenuItems() {
		boolean needUpdate = false;
		if(cacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isRemote() && !cacheService.hasCachedFile(fromUri);
			if(downloadItem != null) {
				boolean visible = canDownload && isDownloadable(fromUri);
				if(visible != downloadItem.isVisible()) {
					downloadItem.setVisible(visible);
					needUpdate = true;
				}
			}
	        if(cancelDownloadItem != null) {
	        	boolean visible = canDownload && isDownloading(fromUri);
				if(visible != cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(visible);
					needUpdate = true;
				}
	        }
	        if(deleteItem != null) {
				boolean visible = cacheService.hasCachedFile(getCurrentFile());
				if(visible != deleteItem.isVisible()) {
					deleteItem.setVisible(visible);
					needUpdate = true;
				}
	        }
		}
		else {
	        if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needUpdate = true;
	        }
	        if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	cancelDownloadItem.setVisible(false);
				needUpdate = true;
	        }
	        if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needUpdate = true;
	        }
		}
		if(needUpdate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * The "go to current track" item appears when the service holds this playlist, a track is
	 * shown, and the playlist's current index is a different track, so the user can jump to what
	 * is playing.
	 */
	private void updateGotoTrackItem() {
		if(gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean wantVisible = audioService != null && currentTrack != -1 && isPlaylistActive() && !isCurrentTrack();
			if(visible != wantVisible) {
				gotoTrackItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Stores the menu items so the updaters can toggle them later. The final call uses the
	 * superclass's three-argument variant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShare) {
            MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item = menu.findItem(R.id.share);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs after every invalidate and recomputes all visibilities from scratch. For example, with
	 * the playlist's current index 4 and track 2 shown, "go to current track" is visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoTrackItem != null) {
        	if(playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        		int trackIndex = playlist.getCurrentIndex();
    			gotoTrackItem.setVisible(trackIndex != -1 && trackIndex != currentTrack);
        	}
        	else {
        		gotoTrackItem.setVisible(false);
        	}
        }
		// Unlike updateMenuItems, this also checks allowDownload, and cancel stays visible while
		// the file is only QUEUED.
		if(allowDownload && cacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isRemote() && !cacheService.hasCachedFile(fromUri);
	        if(downloadItem != null)
	        	downloadItem.setVisible(canDownload && isDownloadable(fromUri));
	        if(cancelDownloadItem != null)
	        	cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fromUri));
	        if(deleteItem != null)
	        	deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFile()));
		}
		else {
	        if(downloadItem != null)
	        	downloadItem.setVisible(false);
	        if(cancelDownloadItem != null)
	        	cancelDownloadItem.setVisible(false);
	        if(deleteItem != null)
	        	deleteItem.setVisible(false);
		}
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Jumps to the playlist's current index. A toast explains when there is no playlist or the
		// index is -1.
		case R.id.goto_current_track:
			int msgId;
			if(playlist != null) {  
				int trackIndex = playlist.getCurrentIndex();
				if(trackIndex != -1) {
					showTrack(trackIndex);
					return true;
				}
				else
					msgId = R.string.no_current_track;
			}
			else
				msgId = R.string.error_no_playlist;
			Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Shares "title (author, artist, date) uri" inside the listening_to string. Without a
		// playlist the activity title is used, and with a playlist but no item the title is empty.
		// For example, author "A", artist "B" and no date give "T (A, B) uri".
		case R.id.share:
			String title = getTitle().toString();
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				title = "";
				if(currentItem != null) {
					title = currentItem.title;
					String author = currentItem.author;
					String artist = currentItem.artist;
					String pubDate = currentItem.pubDate;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                    Date date;
					if(hasAuthor || hasArtist || hasPubDate) {
						title += " (";
						if(hasAuthor) {
							title += author;
							if(hasArtist)
								title += ", " + artist;
							if(hasPubDate) {
								date = DateParser.parse(pubDate);
								if(date != null)
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if(hasArtist) {
							title += artist;
							if(hasPubDate) {
								date = DateParser.parse(pubDate);
								if(date != null)
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						if(hasPubDate) {
							date = DateParser.parse(pubDate);
							if(date != null)
								title += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						title += ")";
					}
					title += " ";
					title += currentItem.uri;
				}
			}
			// Plain-text ACTION_SEND, started directly with no chooser.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		// Same rewind steps as context item 18.
		case R.id.rewind:
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				if(cacheService != null) {
					if(playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if(getSeekBar() != null) {
					if(isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			if(isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.download:
			if(cacheService != null)
				cacheService.download(getCurrentFile(), false);
			else {
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if(cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if(cacheService != null)
				cacheService.deleteFile(getCurrentFile());
			else {
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the superclass state is restored here; the track index is read back in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under "Track" and read in onCreate.
		savedInstanceState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not run after the activity is destroyed.
		blinker.stop();
		super.onDestroy();
	}
	
	/**
	 * setIntent lets a later onStart read the new TRACK_INDEX. The playlist is replaced only when
	 * the manager has one, and a track is shown only when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1626919710_3382cdb35b_PlaylistManager.getCurrentPlaylist();
			if(playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Builds the view and wires the controls; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		blinker = new BlinkTimer(blinkerTask);
		setToolbarTitle(R.string.Podcast_1626919710_3382cdb35b_activity_title);
		// The stub is replaced by the episode controls layout. With NO_ID as the inflated id, the
		// inflated view keeps the id from that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
        	if(inflated == null)
        		stub.setVisibility(View.GONE);
        }
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttons == null)
			buttons = findViewById(R.id.buttons);
		if(buttons != null)
			registerForContextMenu(buttons);

        // The source id is resolved only while it is still -1.
        if (sourceId == -1)
            sourceId = AppUtils.getSourceId(this, "com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b");

		// The restored index is shown here only if a playlist is already set; otherwise onStart
		// shows it once it loads the playlist.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
            if(playlist != null && currentTrack != -1)
				showTrack(currentTrack);
        }
		// Fresh start with no saved track: take the index from the launching intent and the
		// playlist from the manager.
		if(playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919710_3382cdb35b_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		ContentAdHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColors take the tint from the theme.
        applyColors(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAdHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Each run flips the current-time label between visible and invisible. It does nothing until
	 * timeCurrent has been looked up.
	 */
	private Runnable blinkerTask = new Runnable() {
		public void run() {
			if(timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	
	private void stopBlink() {
		if(blinker != null)
			blinker.stop();
	}
	/**
	 * Needs the label to be found already, and makes it visible as the blink starts.
	 */
	private void startBlink() {
		if(blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
	/**
	 * Loads the playlist if needed, shows a track, reads the play mode, binds the audio service,
	 * starts and binds the cache service, registers the three receivers, then refreshes the bar.
	 * The order matters: showTrack runs before the services connect, and the connection callbacks
	 * refresh the views again.
	 */
	@Override
	public void onStart() {
		super.onStart();
        
        if(playlist == null)
			playlist = Podcast_1626919710_3382cdb35b_PlaylistManager.getCurrentPlaylist();
		if(playlist != null) {
			if(currentTrack != -1) {
				showTrack(currentTrack);
			}
			else {
				Intent intent = getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here. It is started when playEpisode calls startAndBind.
        if(!serviceBound && !audioBindRequested) {
	        audioBindRequested = true;
	        Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
	        // player type 2 is the one this episode screen listens to
	        startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started and bound, with BIND_IMPORTANT on the binding.
        if(!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;
	        Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound) {
        	if(cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
        		cacheService.loadAndMerge("Podcast_1626919710_3382cdb35b_cache.dat");
        	}
        }
        
        // Each receiver is registered only while its field is null; onStop clears the fields so
        // the next start registers them again.
        if(audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if(audioReceiver != null) {
    			broadcastManager.registerReceiver(audioReceiver, filter);
    		}
        }
        
        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        
        if(cacheReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
    		filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
    		filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		cacheReceiver = new AudioCacheServiceReceiver();
    		if(cacheReceiver != null) {
    			broadcastManager.registerReceiver(cacheReceiver, filter);
    		}
        }

		// Before the audio service connects, this only finds the bar and returns;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Gives 0 when the layout has no seek bar. Used as the SEEK_TO start position.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Saves the cache, unbinds both services, clears their flags so onStart binds again,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

    	// Runs before the unbind below, while cacheService still refers to the connected service.
    	AudioCacheService.saveCache(this, cacheService);

    	if(serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		audioBindRequested = false;
    		audioService = null;
    	}
    	
    	if(cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBindRequested = false;
    		cacheService = null;
    	}
    	
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// A null seekBar also stops progressUpdater at its next tick.
		statusText = null;
		seekBar = null;
	}
	
	private boolean isCurrentFile(String file) {
    	// The length check matters because getCurrentFile returns "" when no item is shown, and ""
    	// must not match an empty file extra.
    	return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
	
	/**
	 * Gives the URI of the shown item, or "" when there is no playlist or item.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
        	AudioItem item = playlist.getItem(currentTrack);
        	if(item != null)
        		return item.uri;
        }
        return "";
	}
	
	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    /**
     * Follows the audio service's state, position, track and error broadcasts for the shown
     * episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        		int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
        		// Reacts only to player type 2, when the playlist's current index is the shown
        		// track and the broadcast's item matches it. Any other state change means this
        		// episode is not playing, so the bar resets, play is shown and the time blinks.
        		if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
        			setControlsPlaying(state == AudioService.PlaybackState.Playing);
        			if(state == AudioService.PlaybackState.Playing) {
        				updateSeekBar();
        				startBlink();
        				CacheItem.CacheState cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING);
        				showStatus(cacheState);
        			}
        			else if(state == AudioService.PlaybackState.Paused) {
        				stopBlink();
        				showStatus(CacheItem.CacheState.PAUSED);
        			}
        			else if(state == AudioService.PlaybackState.Stopped) {
        				resetProgress();
        				startBlink();
        				CacheItem.CacheState cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED);
        				showStatus(cacheState);
        			}
        			else if(state == AudioService.PlaybackState.Preparing) {
        				startBlink();
        				if(playlist != null) {
        					AudioItem item = playlist.getItem(currentTrack);
        					if(item != null && item.isRemote()) {
        				        if(cacheService == null || !cacheService.hasCachedFile(item.uri))
        							setStatusText(getString(R.string.buffering));
        					}
        				}
        			}
        			// The goto item is refreshed only when playback starts.
        			if(AudioService.PlaybackState.valueOf(serviceState) == AudioService.PlaybackState.Playing) {
            			updateGotoTrackItem();
            		}
        		}
        		else {
        			resetProgress();
        			setControlsPlaying(false);
    				startBlink();
        		}
        	}
            else if("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
        		// The position is applied to the bar and stored as cache progress only for the
        		// shown file.
        		String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
    			if(isCurrentFile(file)) {
            		int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
            		if(getSeekBar() != null) {
            			seekBar.setProgress(seekPosition);
            			setCurrentTime(TimeFormatter.formatPosition(seekPosition));
            		}
            		if(cacheService != null)
            			cacheService.setProgress(file, seekPosition);
    			}
        	}
            else if("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// nothing to update on this screen
        	}
            else if("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            	// The screen follows the service to its new track.
            	int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
            	if(trackIndex != currentTrack)
            		showTrack(trackIndex);
        	}
            else if("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
        		// The error is shown only while the audio service is bound.
        		if(audioService != null)
            		showStatus(CacheItem.CacheState.ERROR);
        	}
        }
    }

    /**
     * Every branch acts only when the broadcast's URI or file is the shown item's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load of either cache file can change which file actions apply, so the menus are
            // refreshed.
            if("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            	if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1626919710_3382cdb35b_cache.dat")))
            		updateMenuItems();
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		updateMenuItems();
            	}
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		hideDownloadProgress();
            		updateMenuItems();
            		showStatus(CacheItem.CacheState.DOWNLOADED);
	        		if(fromUri != null && cacheService != null && playlist != null) {
						// A position of -1 means the player is not on this track. Then only the status
						// is changed, and any progress already stored for the file is kept.
						int position = -1;
						if(isPlayingCurrentTrack())
							position = audioService.getPosition();
						if(position != -1)
							cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
            	}
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
            	// Shows "deleted" for 4.5 seconds, then puts back the status from playback or the
            	// cache and refreshes the menus. A toast confirms the deletion.
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		setStatusText(context.getString(R.string.status_deleted));
            		if(handler != null) {
	            		handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying())
										showStatus(CacheItem.CacheState.PLAYING);
									else if(audioService.isPaused())
										showStatus(CacheItem.CacheState.PAUSED);
									else if(cacheService != null)
										showStatus(cacheService.getStatus( getCurrentFile()));
								}
								else if(cacheService != null)
									showStatus(cacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						}, 4500);
	            	}
            		Toast.makeText(Podcast_1626919710_3382cdb35b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		showStatus(CacheItem.CacheState.CANCELLED);
            		updateMenuItems();
            	}
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            		if(errorMessage != null && errorMessage.length() > 0)
            			setStatusText(context.getString(R.string.error_message, errorMessage));
            		else
            			showStatus(CacheItem.CacheState.ERROR);
            		updateMenuItems();
            	}
            }
            else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
            	if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                	String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                	if(state != null) {
                		CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                		showStatus(cacheState);
                		updateMenuItems();
                	}

            	}
            }
        }
    };

    /**
     * Shows download progress, cancellation and errors from the file downloader for the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
	            	long fileLength = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
	            	// With a known total, the text reads "x of y" and the progress bar is used.
	            	// Both counts pass through TimeFormatter.toProgress before reaching the
	            	// ProgressBar, which takes ints, and the bar hides once progress reaches the
	            	// total.
	            	if(fileLength > 0){
	            		String contentText = TimeFormatter.formatBytesProgress(context, progress, fileLength, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(contentText);
		            	int progressFinal = TimeFormatter.toProgress(progress);
		                int length = TimeFormatter.toProgress(fileLength);
		                if(downloadProgress == null)
		                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		                if(downloadProgress != null) {
		                	downloadProgress.setMax(length);
		                	downloadProgress.setProgress(progressFinal);
		                	downloadProgress.setVisibility(progressFinal < length ? View.VISIBLE : View.GONE);
		                }
	            	}
	            	else {
	            		String description = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
	            		setStatusText(description);
	            	}
					updateMenuItems();
            	}
            }
            else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		showStatus(CacheItem.CacheState.CANCELLED);
            		hideDownloadProgress();
            		updateMenuItems();
            	}
            }
            else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            		if(errorMessage != null && errorMessage.length() > 0)
            			setStatusText(context.getString(R.string.error_message, errorMessage));
            		else
            			showStatus(CacheItem.CacheState.ERROR);
            		hideDownloadProgress();
            		updateMenuItems();
            	}
            }
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Finds the bar once and hides it; a layout without it is ignored.
     */
    private void hideDownloadProgress() {
    	if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
    }
    
	/**
	 * On connect, makes this screen's playlist and the service's agree, then refreshes the bar,
	 * menus and blink.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// An empty reference leaves the service unbound from this screen's point of view.
			if(audioService == null) return;
			serviceBound = true;
            updateSeekBar();

            if(playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist and is set to player type 2.
				if(newPlaylist == null || newPlaylist.getSize() == 0) {
					audioService.setPlaylist(playlist);
			        audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
				}
				else {
					// we are trying to change the playlist
					if(newPlaylist.playbackState != AudioService.PlaybackState.Preparing && newPlaylist.playbackState != AudioService.PlaybackState.Playing && newPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// the service is not playing anything at the moment
						audioService.setPlaylist(playlist);
				        audioService.playerType = 2;
			        }
	            }
		        // Lets onPrepareOptionsMenu re-evaluate the items now that the service is known.
		        supportInvalidateOptionsMenu();
		        
		        // If the service is paused on the shown track, the blink stops.
		        if(audioService != null && playlist.getCurrentIndex() == currentTrack) {
		        	if(audioService.state == AudioService.PlaybackState.Paused) {
			        	AudioItem playlistItem = playlist.getCurrentItem();
			        	if(playlistItem != null && playlistItem.isSameItem(audioService.getCurrentItem())) {
			        		stopBlink();
			        	}
		        	}
		        }
            }
            else {
            	// Without a playlist of its own, the screen adopts the service's playlist only if
            	// it is player type 2 and records this activity class by full name or fragment. It
            	// then shows that playlist's current track.
            	Playlist newPlaylist = audioService.getPlaylist();
            	if(newPlaylist != null && newPlaylist.getSize() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast_1626919710_3382cdb35b_Episode.this.getClass().getName();
					if(activityName.equals(newPlaylist.activityName) || activityName.contains(newPlaylist.activityNameFragment)) {
    	            	playlist = newPlaylist;
    	            	showTrack(playlist.getCurrentIndex());
    				}
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
			audioService = null;
		}
    };

    /**
     * Loads the shared cache file, merges this podcast's file, then shows the shown item's status,
     * stored progress and menu state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
        	cacheBound = true;
            if(cacheService != null) {
            	cacheService.selectFile("audio_cache.dat");
        		cacheService.loadAndMerge("Podcast_1626919710_3382cdb35b_cache.dat");
        		if(playlist != null) {
	        		AudioItem audioItem = playlist.getItem(currentTrack);
	                if(audioItem != null) {
	                	refreshStatus(audioItem.uri);
	                	// Stored progress is shown only when the service is not on this track, so
	                	// the live position from updateSeekBar is not overwritten.
	                	boolean synchronizedWithService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
						if(!synchronizedWithService)
	                		showCachedProgress(audioItem.uri);
	                }
	                
	                updateMenuItems();
        		}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
        	cacheService = null;
        }
    };
    
    /**
     * Does nothing while the cache service is unbound.
     */
    private void refreshStatus(String fromUri) {
    	if(cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(fromUri);
    		showStatus(status);
    	}
    }

	/**
	 * Ignores an index the playlist returns no item for, so currentTrack stays unchanged.
	 * Otherwise it fills every header view and then refreshes status, progress, menus and playback
	 * state.
	 */
	private void showTrack(int trackIndex) {
    	if(playlist != null){
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if(item != null) {
				currentTrack = trackIndex;
	    		String trackTitle = item.title;
	    		String description = item.description;
	    		String date = "";
	    		// A parsable date becomes an abbreviated relative span at minute resolution; an
	    		// unparsable one is shown as the raw text.
	    		if(item.pubDate != null && item.pubDate.length() > 0) {
					Date pubDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if(pubDate != null)
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.pubDate;
				}

	    		TextView textView = (TextView)findViewById(R.id.title_text);
	    		if(textView != null) {
		    		textView.setText(trackTitle);
	    		}

	    		textView = (TextView)findViewById(R.id.track_text);
	            if(currentTrack != -1 && playlist != null){
	            	// The index is shown 1-based: index 0 of 12 items reads as 1 and 12 in the
	            	// x_of_y string.
	            	String trackIndicator = getString(R.string.x_of_y, currentTrack + 1, playlist.getSize());
		    		if(textView != null) {
			            textView.setText(trackIndicator);
			            textView.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
		    		if(textView != null)
		    			textView.setVisibility(View.GONE);
	            }
	            
				textView = (TextView)findViewById(R.id.date_text);
	            if(date != null && date.length() > 0) {
		    		if(textView != null) {
		    			textView.setText(date);
		    			textView.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
		    		if(textView != null)
		    			textView.setVisibility(View.GONE);
	            }
	            
	    		textView = (TextView)findViewById(R.id.description_text);
	    		if(textView != null)
	    			textView.setText(description == null ? getString(R.string.no_description) : description);
	    		
				textView = (TextView)findViewById(R.id.artist_heading);
	    		View divider = findViewById(R.id.artist_line);
	            TextView artistTextView = (TextView)findViewById(R.id.artist_text);
	            if("".length() > 0) {
		    		if(textView != null)
		    			textView.setVisibility(View.VISIBLE);
		    		if(divider != null)
			    		divider.setVisibility(View.VISIBLE);
		            if(artistTextView != null) {
		                artistTextView.setText("");
		                artistTextView.setVisibility(View.VISIBLE);
		            }
	            }
	            else {
	            	 if(textView != null)
		                textView.setVisibility(View.GONE);
	            	if(divider != null)
		            	divider.setVisibility(View.GONE);
		            if(artistTextView != null) {
		                artistTextView.setVisibility(View.GONE);
		            }
	            }

	            refreshStatus(item.uri);
	            
	            // The download bar stays visible only while the file is downloading.
	            CacheItem.CacheState status = getCacheStatus(item.uri);
	            if(status != CacheItem.CacheState.DOWNLOADING)
	            	hideDownloadProgress();
	    		showCachedProgress(item.uri);
	    		
	            // The duration is multiplied by 1000 for the bar's maximum, so 90 gives 90000; a
	            // duration of 0 leaves both the bar and the total time unchanged.
	            if(item.duration > 0) {
	            	setTotalTime(TimeFormatter.formatDuration(item.duration));
	            	if(getSeekBar() != null)
	            		seekBar.setMax(item.duration * 1000);
	            }
	            
	            // Runs after the views are filled, because each of these reads currentTrack.
	            updateGotoTrackItem();
	            updateMenuItems();
	            updatePlaybackState();
	            
	    		getActivityTitleForAnalytics();
	    		Analytics.track( "Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track", trackTitle );
	    	}
    	}
    }
    
    /**
     * Gives NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
    	return cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

	/**
	 * Decision order: local file, asset or live stream plays at once; other non-remote items do
	 * nothing; remote items need the cache service. A cached file plays from the cache, STREAM
	 * mode streams, and any other mode queues a download with autoplay. Every play path sends the
	 * seek bar position as SEEK_TO and stores it as the cache progress.
	 */
	private void playEpisode(PlayerType playerType) {
		if(playlist == null || !playlist.isValidIndex(currentTrack))
			return;
		// The service gets this playlist and player type 2 before any PLAY intent, so TRACK_INDEX
		// refers to this playlist.
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(currentTrack);
		if(item == null)
			return;
		if(item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
			if(cacheService != null)
				cacheService.setProgress(item.uri, seekTo);
			showStatus(CacheItem.CacheState.PLAYING);
			startAndBind(intent);
			return;
		}
		if(!item.isRemote())
			return;
		// Remote items cannot be played without the cache service; a toast explains this.
		if(cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if(cacheService.hasCachedFile(item.uri)) {
			// already downloaded: play the cached file
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.uri, seekTo);
			// The status reads STREAMING when the service is already streaming this file, and
			// PLAYING otherwise.
			showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBind(intent);
			return;
		}
		if(playerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
			cacheService.setProgress(item.uri, seekTo);
			// The status reads PLAYING when the service is already playing this file from a local
			// copy, and STREAMING otherwise.
			showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBind(intent);
			return;
		}
		// download mode: queue the file with autoplay
		if(isDownloadable(item.uri)) {
			String uri = item.uri;
			if(uri != null && uri.length() > 0) {
				// The seek position is stored before the download starts, so autoplay resumes from
				// it. Toasts cover a refused download and missing external storage.
				if(StorageUtils.isExternalStorageAvailable()) {
					cacheService.setProgress(item.uri, getSeekPosition());
					if(!cacheService.download(uri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

}
