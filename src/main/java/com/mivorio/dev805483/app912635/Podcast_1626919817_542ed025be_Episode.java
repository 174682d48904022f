/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete or share it. onStart binds the playback service and the cache service
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the binding state is rebuilt on every start. showTrack fills the
 * screen for trackIndex, then refreshes the menu items and play controls. The service connections
 * and the receivers call the same helpers as the services report state, position, download
 * progress and cache changes, and most of them first check that the service's playlist and track
 * index match this screen's.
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

public class Podcast_1626919817_542ed025be_Episode extends MivorioActivity

{


	
	/**
	 * Static, so every instance of this screen shares it. It is never reassigned in this class and
	 * gates the download items in onPrepareOptionsMenu and the download entries in the context
	 * menu.
	 */
	private static boolean downloadEnabled = true;

	
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only showTrack sets it, and only for an index the playlist
	 * returns an item for. It is saved under "Track" in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Stays -1 until onCreate looks it up through AppUtils. showTrack uses it to build the
	 * analytics section name.
	 */
	int itemId = -1;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on each onStart. It is the player
	 * type passed to playTrack by the play button and by context item 15.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * The requested and bound flags work as a pair so that onStart binds only once. "Requested" is
	 * set before bindService is called. "Bound" is set only when the connection delivers a
	 * non-null service. onStop clears both.
	 */
	private boolean serviceStartRequested;
	private boolean audioServiceBound;
	private AudioService audioService;
	/**
	 * Same pairing as the playback flags, but for the cache service. Here the bound flag is set as
	 * soon as the connection fires, even if the service reference turns out to be null.
	 */
	private boolean cacheStartRequested;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	
	/**
	 * Each receiver is null while it is not registered. This lets onStart register it only once
	 * and lets onStop unregister it only when needed.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	
	/**
	 * These views are looked up lazily by the setter and getter helpers. onStop nulls seekBar and
	 * statusText so that the next lookup fetches them from the layout again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgressBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Static, so one checker serves every instance. isParentReachable uses it.
	 */
	static	private MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * The starting tint for the controls and text. applyAccentColor replaces it with the theme
	 * color or the toolbar swatch body color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1626919817_542ed025be_activity_title);
		
		// The stub is swapped for the episode_controls layout. If inflation yields nothing, the
		// stub is hidden so it takes no space.
		ViewStub playerControlView = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlView != null)
		{
			playerControlView.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout instead
			// of taking the stub's.
			playerControlView.setInflatedId(View.NO_ID);
			if (playerControlView.inflate() == null)
				playerControlView.setVisibility(View.GONE);
		}
		
		// Clicks and context menus are wired here. updatePlayPauseButtons repeats the same lazy
		// lookups and later swaps the click listener on the buttons container between play and
		// pause.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press on the button open
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (itemId == -1)
			itemId = AppUtils.getItemId(this, "com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be");

		// Only the index is restored here. The track is displayed only if a playlist is already
		// set; otherwise onStart shows it once the playlist is fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
		}
		
		if ((playlist != null) && (trackIndex == -1))
		{
			// The TRACK_INDEX extra picks the track. If it is missing, showTrack receives -1,
			// finds no item and leaves the screen unchanged.
			Intent viewIntent = getIntent();
			if (viewIntent != null)
			{
				int track = viewIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919817_542ed025be_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		android.widget.LinearLayout contentAdLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showInLayout(this, contentAdLayout);
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyAccentColor to take the color from the toolbar theme instead of a swatch.
		applyAccentColor(-1);
	}
	
	/**
	 * For -1, the color is taken from the toolbar_theme attribute. If that attribute resolves to
	 * 0, accentColor keeps its previous value. Any other argument becomes the accent directly, so
	 * a swatch body color of 0xFF202020 tints everything with that color.
	 */
	private void applyAccentColor(int backgroundColor)
	{
		if (backgroundColor == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				backgroundColor = ThemeUtils.getColor(ThemeUtils.resolveStyle(this, theme));
				accentColor = backgroundColor;
			}
		}
		else
			accentColor = backgroundColor;

		ImageView playControl = (ImageView)findViewById(R.id.play);
		if (playControl != null)
			playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseControl = (ImageView)findViewById(R.id.pause);
		if (pauseControl != null)
			pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showInLayout(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink runnable before the activity goes away, so it no longer toggles the time
		// text.
		progressTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replaces the stored intent so that a later onStart, which reads getIntent, sees the
			// new TRACK_INDEX. The old playlist is kept if the manager has none, and -1 leaves the
			// shown track as it is.
			setIntent(intent);
			Playlist playlist = Podcast_1626919817_542ed025be_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackId = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackId != -1)
				showTrack(trackId);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores -1 when no track is shown; onCreate then restores -1 and leaves the choice to the
		// intent extra.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		// The playlist is fetched here if it is still unset. A saved trackIndex wins over the
		// intent's TRACK_INDEX, so returning to the screen shows the same track even if the
		// launching intent named another.
		super.onStart();
		if (playlist == null)
			playlist = Podcast_1626919817_542ed025be_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			int track = trackIndex;
			if (track != -1)
				showTrack(track);
			else
			{
				Intent viewIntent = getIntent();
				if (viewIntent != null)
				{
					track = viewIntent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						showTrack(track);
				}
			}
		}
		// Re-read on every start so that changes made in the preferences screen apply when the
		// user comes back.
		playMode = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			// BIND_AUTO_CREATE creates the playback service if needed. audioConnection then sets
			// audioService and the bound flag. The player type extra 2 is the same value this
			// class checks in the connection and the receivers.
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheStartRequested)
		{
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound. Because it was started, it keeps
			// running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919817_542ed025be_cache.dat");
			}
		}
		if (audioReceiver == null)
		{
			// Listens for state, now-playing text, position, track-change and error broadcasts
			// from the playback service. Local broadcasts are delivered only within this app's
			// process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (downloaderReceiver == null)
		{
			// Download progress, completion, cancel and error broadcasts from the file downloader
			// feed FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (cacheReceiver == null)
		{
			// Cache events feed AudioCacheServiceReceiver. Its LOADED and DOWNLOADING branches can
			// only fire if those actions are delivered through this filter.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		// Until audioConnection fires, audioService is null, so this only caches the seek bar
		// view. The connection callback calls updateSeekBar again with the service available.
		updateSeekBar();
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyColor)
	{
		// -1 means no header swatch, so the background colors stay as they are. bodyColor still
		// goes to applyAccentColor, where -1 falls back to the theme.
		if (headerColor != -1)
		{
			toolbarColor = headerColor;
			
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
			
			LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderView != null)
				episodeHeaderView.setBackgroundColor(toolbarColor);
		}
		
		applyAccentColor(bodyColor);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Runs before the cache service is unbound, while audioCacheService still refers to it.
		AudioCacheService.saveCache(this, audioCacheService);
		// Unbinding resets the "requested" flags too, so the next onStart binds again. The
		// receivers are unregistered and nulled for the same reason.
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Drops these views so that anything after onStop looks them up again. Dropping seekBar
		// also ends the progressUpdater loop at its next run.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed()
	{
		// finish() runs before the default back handling, so the activity is closed whatever the
		// toolbar parent logic would do.
		finish();
		super.onBackPressed();
	}

	// toggles the current time text on each tick so it blinks while paused
	private final BlinkTimer progressTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips titleVisible. Ticks alternate visible, invisible, visible, so the
			// current time blinks while the timer runs.
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Runs 1000 ms after each post while the service is playing. It updates the bar only when the
	 * service is on this playlist and on trackIndex. Rescheduling depends on isPlaying alone, so
	 * the loop stops once playback pauses or stops, or when seekBar or audioService becomes null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if ((seekBar != null) && (audioService != null))
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean matches = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					if (matches)
						matches = audioService.currentTrackIndex == trackIndex;

					if (matches)
					{
						int position = audioService.getPosition();
						// A non-positive position shows as 0:00, so a service that reports nothing
						// yet resets the display.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Used for the playing, stopped and preparing states: it ends the blink and leaves the current
	 * time steadily visible.
	 */
	private void startProgressTimer()
	{
		if ((progressTimer != null) && (currentTimeText != null))
		{
			progressTimer.stopBlinking();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used for the paused state: it makes the current time blink.
	 */
	private void stopProgressTimer()
	{
		if (progressTimer != null)
			progressTimer.startBlinking();
	}

	/**
	 * Fetches the bar fresh and picks the source of the position. When the service is prepared on
	 * this track, the bar's maximum and position come from the service. Otherwise the stored cache
	 * progress is used, so a track played earlier resumes showing where it stopped. The listener
	 * and the button state are set on every call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean matches = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			if (matches)
				matches = audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && matches)
			{
				// Max and progress come from the same service, so they are in the same units as
				// getPosition.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

				// Starts the one-second progressUpdater loop only while the service is actually
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// No cache service or no item means the bar simply goes to zero, and the time text
				// is left as it is.
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (audioItem != null))
				{
					int progress = audioCacheService.getProgress(audioItem.fileName);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only when it is on this track, but
					// the time text and stored progress update either way, so a later play starts
					// from the dragged point through getSeekPosition.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean matches = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							if (matches)
								matches = audioService.currentTrackIndex == trackIndex;
							if (matches)
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.formatTime(progress));
							if (audioCacheService != null)
								audioCacheService.setProgress2(getCurrentFileName(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// The pause button shows only when the service is playing this exact track; otherwise
			// the play button shows.
			updatePlayPauseButtons(audioService.isPlaying() && matches);
		}
	}

	/**
	 * Resets the bar to the start and the time text to 0:00. It looks the bar up if needed.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Applies the service's current state directly, the same way AudioServiceReceiver handles
	 * STATE_CHANGED. If the service is on another track, it only makes the time visible and leaves
	 * the status text alone.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			boolean sameTrack = isPlayingCurrentTrack();
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
			if (!sameTrack)
			{
				startProgressTimer();
				return;
			}
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startProgressTimer();
				// A known cache status, such as DOWNLOADED, is shown in preference to the plain
				// PLAYING label.
				showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startProgressTimer();
				showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopProgressTimer();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startProgressTimer();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// "Buffering" appears only for a downloadable item that is not yet in the
						// cache. A cached file or a non-downloadable item leaves the status text
						// as it is.
						if (item.isDownloadable() && !((audioCacheService != null) && audioCacheService.hasCachedFile(item.fileName)))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Shows nothing when there is no cache service, so the status text keeps its previous value.
	 */
	private void updateCacheStatus(String fromUri)
	{
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(fromUri));
	}

	/**
	 * Returns the cache's status for the file unless it is NONE or the service is missing. In that
	 * case it returns the fallback: a file with no entry while playing yields PLAYING, while a
	 * DOWNLOADED file yields DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
		if (cacheState != CacheItem.CacheState.NONE)
			return cacheState;
		return fallback;
	}

	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// READY and STOPPED clear the text. Every other state shows its own label, so the idle
			// states leave the line empty.
			switch (state)
			{
			case READY:
			case STOPPED:
				statusText.setText("");
				break;
			default:
				statusText.setText(state.getLabel(this));
				break;
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Moves the bar to the stored progress for fileName, or to 0 when none is stored. getSeekBar
	 * both loads and stores the field, which is why seekBar can be used right after.
	 */
	private void updateSeekFromCache(String fileName)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileName);
			// Zero resets the bar, so a track with no stored progress starts at the beginning.
			if ((progress > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers reject
	 * an empty URI before comparing, so "" never matches.
	 */
	private String getCurrentFileName()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.fileName;
		}
		return "";
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService == null)
			return false;
		// True only while the file is QUEUED or DOWNLOADING, and false without a cache service.
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
		return (cacheStatus == CacheItem.CacheState.QUEUED) || (cacheStatus == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String fromUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
		return cacheStatus == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Any other status, NONE included, allows
	 * a download, and a missing cache service disallows it.
	 */
	private boolean canDownload(String fromUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
		return (cacheStatus != CacheItem.CacheState.QUEUED) && (cacheStatus != CacheItem.CacheState.DOWNLOADING)
				&& (cacheStatus != CacheItem.CacheState.DOWNLOADED) && (cacheStatus != CacheItem.CacheState.PLAYING);
	}

	private boolean isCurrentFile(String fromUri)
	{
		// Null and empty URIs are rejected first, so a missing extra never matches the empty name
		// from getCurrentFileName.
		return (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName());
	}

	private boolean isCurrentTrack()
	{
		// Compares against the playlist's own current index, not against the service's
		// currentTrackIndex.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	
	/**
	 * Changes an item's visibility only when it differs from the wanted value. It invalidates the
	 * menu once, and only if something changed, which triggers onPrepareOptionsMenu to recompute
	 * the same items. Here, cancel shows only while DOWNLOADING; onPrepareOptionsMenu also shows
	 * it for QUEUED.
	 */
	private void refreshMenuItems()
	{
		boolean menuChanged = false;
		if ((audioCacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadableTrack = (audioItem != null) && audioItem.isDownloadable();
			// A track that is already cached counts as not downloadable, which hides download and
			// cancel for it.
			if (isDownloadableTrack)
				isDownloadableTrack = !audioCacheService.hasCachedFile(fromUri);

			if (downloadItem != null)
			{
				boolean showItem = isDownloadableTrack && canDownload(fromUri);
				if (downloadItem.isVisible() != showItem)
				{
					downloadItem.setVisible(showItem);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean showItem = isDownloadableTrack && isDownloading(fromUri);
				if (cancelDownloadItem.isVisible() != showItem)
				{
					cancelDownloadItem.setVisible(showItem);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean showItem = isDownloadableTrack && audioCacheService.hasCachedFile(getCurrentFileName());
				if (deleteItem.isVisible() != showItem)
				{
					deleteItem.setVisible(showItem);
					menuChanged = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged)
			supportInvalidateOptionsMenu();
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this screen's playlist, whichever track it is on.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack()
	{
		// Stricter than isPlaylistPlaying: the service must also be on trackIndex.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * An index with no item (-1, or past the end) is ignored, and trackIndex keeps its old value.
	 * Otherwise the index is stored first, so every helper called below works on the new track.
	 */
	private void showTrack(int idx)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(idx);
			if (track != null)
			{
				trackIndex = idx;
				String title = track.title;
				String description = track.description;
				String publishDate = "";
				if ((track.publishDate != null) && (track.publishDate.length() > 0))
				{
					// A parseable date becomes a relative span at minute resolution with
					// abbreviated month and relative words. An unparseable one is shown as the raw
					// string, and an empty one hides the date line.
					Date date = DateParser.parse(track.publishDate);
					Date currentTime = new Date();
					if (date != null)
					{
						publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}
					else
						publishDate = track.publishDate;
				}
				String trackNumber = null;
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				titleText = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The track number is one-based: index 0 in a playlist of 12 is formatted with
					// 1 and 12.
					trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (titleText != null)
					{
						titleText.setText(trackNumber);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else if (titleText != null)
					titleText.setVisibility(View.GONE);

				titleText = (TextView)findViewById(R.id.date_text);
				if ((publishDate != null) && (publishDate.length() > 0))
				{
					if (titleText != null)
					{
						titleText.setText(publishDate);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else if (titleText != null)
					titleText.setVisibility(View.GONE);

				titleText = (TextView)findViewById(R.id.description_text);
				if (titleText != null)
				{
					if (description == null)
						description = getString(R.string.no_description);
					titleText.setText(description);
				}

				// artist is fixed to "" here, so the artist heading, divider and value are hidden
				// for every track.
				String artist = "";
				TextView textView = (TextView)findViewById(R.id.artist_heading);
				View dividerView = findViewById(R.id.artist_line);
				TextView valueView = (TextView)findViewById(R.id.artist_text);

				if (artist.length() > 0)
				{
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(artist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				updateCacheStatus(track.fileName);
				// The download bar is kept visible only while this file is DOWNLOADING, so
				// switching tracks hides a bar that belongs to another file.
				if (getCacheState(track.fileName) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();
				updateSeekFromCache(track.fileName);
				
				// A duration of 1800 becomes a bar maximum of 1800000. Tracks without a positive
				// duration keep the previous maximum and total text.
				if (track.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(track.duration));
					if (getSeekBar() != null)
						seekBar.setMax(track.duration * 1000);
				}

				refreshGoToTrackItem();
				refreshMenuItems();
				// Runs last so that the buttons, timer and status reflect the service after the
				// new track's cached values have been applied.
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getSectionName(this, itemId) + ")", "Show Track", title);
			}
		}
	}
	/**
	 * The "go to current track" item shows when the service is bound, a track is shown, the
	 * service holds this playlist, and the playlist's current index differs from the shown track.
	 * The menu is invalidated only when that visibility changes.
	 */
	private void refreshGoToTrackItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean wasVisible = goToCurrentTrackItem.isVisible();
			boolean goToVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if (wasVisible != goToVisible)
			{
				goToCurrentTrackItem.setVisible(goToVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks up the time view on first use. It does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(CharSequence text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setTotalTimeText(CharSequence text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	
	/**
	 * Read and flipped by the blink runnable.
	 */
	private boolean titleVisible;
	
	@Override
	protected boolean isToolbarEnabled() {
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

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept in fields so that refreshMenuItems and refreshGoToTrackItem can
		// change their visibility later without a Menu.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is enabled, the share item is pinned to the toolbar with its icon.
		// Otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The item shows only when the service holds this playlist, that playlist has a current
		// index, and that index is not the shown track. For example, with the shown track 2 and
		// current index 5, it appears.
		if (goToCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playing && (playingIndex != -1) && (playingIndex != trackIndex));
			}
			else
				goToCurrentTrackItem.setVisible(false);
		}
		// Same rules as refreshMenuItems, but applied unconditionally on every menu preparation.
		// This path also honours downloadEnabled.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadableTrack = (audioItem != null) && audioItem.isDownloadable();
			if (isDownloadableTrack)
				isDownloadableTrack = !audioCacheService.hasCachedFile(fromUri);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadableTrack && canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadableTrack && isQueuedOrDownloading(fromUri));
			if (deleteItem != null)
				deleteItem.setVisible(isDownloadableTrack && audioCacheService.hasCachedFile(getCurrentFileName()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			if (playlist != null)
			{
				// Jumps to the playlist's current index, or shows a toast when there is none or no
				// playlist.
				int idx = playlist.getCurrentIndex();
				if (idx != -1)
				{
					showTrack(idx);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		case R.id.download:
			// With the cache service bound, it is called directly. Otherwise a DOWNLOAD intent
			// with the file and autoplay false starts it.
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFileName(), false);
			else
			{
				Intent downloadService = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				downloadService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(downloadService);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileName());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentFileName());
			else
			{
				Intent deleteService = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				startService(deleteService);
			}
			return true;
		case R.id.rewind:
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which may not be the shown track. The bar is reset only when the shown track
			// is the one playing.
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress2(audioItem.fileName, 0);
				}
				if (getSeekBar() != null)
				{
					if (isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			// The STOP command goes through startService, so it reaches the service even when it
			// is not bound.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
			String title = "";
			String infoStr = getTitle().toString();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String publishDate = currentItem.publishDate;
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasDate = (publishDate != null) && (publishDate.length() > 0);
					
					if (hasArtist || hasAlbum || hasDate)
					{
						title = title + " (";
						if (hasArtist)
						{
							title = title + artist;
							if (hasAlbum)
								title = title + ", " + album;
							if (hasDate)
							{
								Date date = DateParser.parse(publishDate);
								if (date != null)
									title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasAlbum)
						{
							title = title + album;
							if (hasDate)
							{
								Date date = DateParser.parse(publishDate);
								if (date != null)
									title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(publishDate);
							if (date != null)
								title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							
						}
						title = title + ")";
					}
					
					title = title + " " + currentItem.fileName;
				}
			}
			else
				title = infoStr;
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds the entry only if the id is not already in the menu, so a menu built from several
	 * registered views gets no duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleRes);
	}
	
	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 are the cases
	 * handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or a playlist, the menu has only its header.
		if ((audioCacheService == null) || (playlist == null))
			return;
		
		boolean isDownloadable = (audioCacheService != null) && (playlist != null);
		if (isDownloadable)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			isDownloadable = (audioItem != null) && audioItem.isDownloadable();
		}
		
		if (isDownloadable)
			isDownloadable = !audioCacheService.hasCachedFile(getCurrentFileName());

		if (isDownloadable)
		{
			if (downloadEnabled && canDownload(getCurrentFileName()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileName()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

			String fromUri = getCurrentFileName();
			boolean canStream = false;
			if (audioCacheService != null)
			{
				CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				canStream = (cacheStatus != CacheItem.CacheState.STREAMING) && (cacheStatus != CacheItem.CacheState.DOWNLOADING)
						&& (cacheStatus != CacheItem.CacheState.DOWNLOADED) && (cacheStatus != CacheItem.CacheState.PLAYING)
						&& (cacheStatus != CacheItem.CacheState.PAUSED);
			}

			if (canStream)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		else if (audioService == null)
		{
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
		}
		else
		{
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// Uses the seek bar field as it is, without looking it up. Rewind is offered only when the
		// bar is past the start.
		if ((seekBar != null) && (seekBar.getProgress() > 0))
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		if (audioCacheService != null)
		{
			// Delete is offered for any cached file, whichever branch above ran.
			if (audioCacheService.hasCachedFile(getCurrentFileName()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PlayerType playerType;
		Intent intent;
		// Cases that return skip the analytics event at the end. Only 14, 15 and 11 (when an item
		// exists) break to it.
		switch (item.getItemId())
		{
		case 12:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFileName(), false);
			else
			{
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 11:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					// The new id and the track are packed into a PendingIntent, which the cache
					// service receives to start playback once the download finishes.
					int successEntryId = IdGenerator.next();
					PendingIntent autoPlayIntent = Podcast_1626919817_542ed025be.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, successEntryId);
					if (audioCacheService != null)
						audioCacheService.downloadWithOptions(getCurrentFileName(), false, true, autoPlayIntent);
					else
					{
						intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 13:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileName());
			return true;
		case 14:
			playerType = PlayerType.STREAM;
			// 14 always streams, while 15 uses the player type chosen in preferences.
			playTrack(playerType);
			break;
		case 15:
			playerType = playMode;
			playTrack(playerType);
			break;
		case 16:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case 17:
			if (isPlaylistPlaying())
			{
				intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress2(audioItem.fileName, 0);
				}
				if (getSeekBar() != null)
				{
					if (isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case 19:
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentFileName());
			else
			{
				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919817_542ed025be");
		return true;
	}

	/**
	 * Shows exactly one of play and pause. It also points the container's click at the matching
	 * listener, so a click anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Decides in order. An invalid index does nothing. Stream-only or local items play at once.
	 * Unavailable or non-downloadable items stop here. A missing cache service shows a toast. A
	 * cached file plays. STREAM plays by streaming. Any other type downloads with network present,
	 * or shows a toast otherwise.
	 */
	private void playTrack(PlayerType playerType)
	{
		if ((playlist == null) || !playlist.isValid(trackIndex))
			return;
		if (audioService != null)
		{
			// Handing the playlist to a bound service before sending PLAY makes the service's
			// track index refer to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			boolean playLocal = audioItem.isStreamOnly() || audioItem.isLocal();
			if (playLocal)
			{
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
				// The bar's position is sent as the seek target and stored as progress, so
				// playback resumes where the bar shows.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setProgress2(audioItem.fileName, seekPosition);
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startPlaybackService(intent);
				return;
			}
			if (audioItem.isUnavailable() || !audioItem.isDownloadable())
				return;

			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.hasCachedFile(audioItem.fileName))
			{
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress2(audioItem.fileName, seekPosition);
				// The status reads STREAMING if the service is already streaming this same file,
				// and PLAYING otherwise.
				boolean cached = (audioService != null) && isCurrentFile(audioService.getCurrentItem().fileName) && audioService.isStreaming();
				showCacheStatus(cached ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startPlaybackService(intent);
				return;
			}
			if (playerType == PlayerType.STREAM)
			{
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress2(audioItem.fileName, seekPosition);
				boolean cached = (audioService != null) && isCurrentFile(audioService.getCurrentItem().fileName) && audioService.isCached();
				showCacheStatus(cached ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
				startPlaybackService(intent);
				return;
			}
			// Only statuses that canDownload allows start a download. For QUEUED, DOWNLOADING,
			// DOWNLOADED or PLAYING, nothing happens.
			if (canDownload(audioItem.fileName))
			{
				String fromUri = audioItem.fileName;
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (NetworkState.isAvailable())
					{
						int seekPosition = getSeekPosition();
						audioCacheService.setProgress2(audioItem.fileName, seekPosition);
						boolean started = audioCacheService.download(fromUri, true);
						if (!started)
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The command is always delivered with startService. If the service is not yet bound, it is
	 * also bound, and audioConnection updates the seek bar once connected; if it is bound, the bar
	 * updates now.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound)
		{
			serviceStartRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Acts only when the service is on this playlist and trackIndex. It marks the file PAUSED in
	 * the cache before sending PAUSE.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null))
		{
			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			if (playing)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private CacheItem.CacheState getCacheState(String fromUri)
	{
		// NONE when the cache service is not bound.
		return (audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1626919817_542ed025be_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is taken from the binder's reference. If that is null, the method
			// returns before setting the bound flag, so serviceStartRequested stays true and
			// onStart will not bind again until onStop resets it.
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;

			updateSeekBar();
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this screen's playlist.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// player is playing this list, so use it as the current list
					playlist = currentPlaylist;
				}
				else
				{
					// player is working with another list, so only load if we're not
					// currently playing
					AudioService.PlaybackState playbackState = currentPlaylist.playbackState;
					// n becomes 1 when the other playlist is preparing, playing or paused. Only an
					// idle service gets this screen's playlist.
					int n = 0;
					
					if ((playbackState == AudioService.PlaybackState.Preparing) || (playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Paused))
						n = 1;
					if (n == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();
				// If the service is paused on the shown track, the time text starts blinking to
				// match.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
				{
					AudioItem playingItem = playlist.getCurrentItem();
					if ((playingItem != null) && playingItem.isSameAs(audioService.getCurrentItem()))
						stopProgressTimer();
				}
			}
			else
			{
				// no playlist, so see if the player is playing something that this
				// activity can display
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist here, a service holding a type-2 playlist is adopted if its
				// activity class equals this class's name, or is contained in it. The service's
				// current track is then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && (audioService.getPlayerType() == 2))
				{
					String className = Podcast_1626919817_542ed025be_Episode.this.getClass().getName();
					boolean isCompatible = className.equals(currentPlaylist.activityClass);
					if (!isCompatible)
						isCompatible = className.contains(currentPlaylist.activityClassPart);
					if (isCompatible)
					{
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceStartRequested is not reset here, so onStart will not rebind until onStop
			// runs.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// The bound flag is set even when the reference is null, in which case none of the
			// loading below runs.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file, then merges this podcast's cache file into it, so
				// statuses and stored progress come from both.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919817_542ed025be_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.fileName);
						// Stored progress is applied only when the service is not on this track.
						// Otherwise the live position set by updateSeekBar would be overwritten.
						if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex))
							updateSeekFromCache(audioItem.fileName);
					}
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Plays with the preferred player type, then records a play event.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919817_542ed025be");
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through the shared static checker, with "material" as the key.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every branch acts only when FROM_URI is non-empty and names the shown file, so
			// events for other downloads are ignored.
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);

						// With a known total, both byte counts are scaled the same way to fit the
						// int range of the bar, and the bar hides once the value reaches the
						// total. A total of 0 means the size is unknown, so only the byte count is
						// shown.
						if (total > 0)
						{
							String message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(message);
							int value = TimeFormatter.scaleBytes(progress);
							total = TimeFormatter.scaleBytes(total);
							if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax((int)total);
								downloadProgressBar.setProgress(value);
								downloadProgressBar.setVisibility((value < total) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String message = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusText(message);
						}
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
							setStatusText(context.getString(R.string.error_message, message));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

				// Acts only for player type 2, with this playlist's current index on the shown
				// track and the broadcast item the same as the playlist's current item. Any other
				// state change resets this screen to stopped with the play button.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs the STATE extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(currentState == AudioService.PlaybackState.Playing);
					if (currentState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startProgressTimer();
						showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					}
					else if (currentState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startProgressTimer();
						showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					}
					else if (currentState == AudioService.PlaybackState.Paused)
					{
						stopProgressTimer();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (currentState == AudioService.PlaybackState.Preparing)
					{
						startProgressTimer();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (audioItem.isDownloadable() && !((audioCacheService != null) && audioCacheService.hasCachedFile(audioItem.fileName)))
									setStatusText(getString(R.string.buffering));
							}
						}
					}

					// The goto item is refreshed only on Playing, when the playlist's current
					// index settles.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						refreshGoToTrackItem();
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startProgressTimer();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");

				// Positions for other files are ignored. For this file, the bar moves and the
				// position is stored as cache progress.
				if (isCurrentFile(fromUri))
				{
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress2(fromUri, position);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// A different index, including -1, goes to showTrack, which ignores indexes with
				// no item.
				if (index != trackIndex)
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				// Service errors are shown only while the service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Reacts only to the shared cache file or this podcast's cache file being loaded.
				if ((cacheName != null) && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1626919817_542ed025be_cache.dat")))
				{
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						// Hides the bar and shows DOWNLOADED, then stores the status. When the
						// service is playing this track, its current position is stored with the
						// status.
						hideDownloadProgress();
						refreshMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null)
						{
							if (playlist != null)
							{
								// -1 marks that the player is not on this track; in that case only
								// the status is written and the stored progress is left alone.
								int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
								if (seekPosition != -1)
									audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
								else
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The "deleted" text stays for 4500 ms. After that, the status is
							// restored from the service if it is playing or paused, otherwise from
							// the cache, and the menu is refreshed.
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null)
											showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
									}
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
									refreshMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, while the status text is restored later by
						// the delayed runnable.
						Toast.makeText(Podcast_1626919817_542ed025be_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
							setStatusText(context.getString(R.string.error_message, message));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);

						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
						if (statusName != null)
						{
							// valueOf needs STATUS to name a CacheState constant exactly. The
							// label is shown and the menu items are recomputed for the new state.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
							showCacheStatus(state);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}
}
