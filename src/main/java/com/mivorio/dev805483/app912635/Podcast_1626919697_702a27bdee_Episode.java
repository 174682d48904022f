/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * download or delete it. onStart binds an AudioService for playback and an AudioCacheService for
 * downloads and saved positions, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both and unregisters the receivers. showTrack is the central path: it selects an
 * item by index, fills the text views, restores the saved position, refreshes the download menu
 * items and syncs the play/pause state. The fields playlist and trackIndex pick the shown item,
 * and most checks compare them with the service's playlist and trackIndex to decide whether this
 * episode is the one playing. Broadcasts update the status text, seek bar and download progress
 * only when their URL matches the shown item.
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

public class Podcast_1626919697_702a27bdee_Episode extends MivorioActivity
{
	/**
	 * Static, so every instance shares it; when false, the context menu offers no download entries
	 * and the options menu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so every
	 * use must null-check it.
	 */
	private AudioService audioService;
	/**
	 * Becomes true only after a non-null service arrives in onServiceConnected; onStop resets it
	 * together with audioService.
	 */
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called, so onStart and startAudioIntent don't issue a second
	 * bind while the first connection is pending.
	 */
	private boolean audioBindRequested;

	/**
	 * Comes from the playlist manager or is adopted from the audio service when it holds the same
	 * or a matching playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet; showTrack sets it only for an index the playlist resolves to
	 * an item, and it survives recreation under the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * Resolved once in onCreate and used only to label the "Show Track" analytics event.
	 */
	int podcastId = -1;
	private boolean shareVisible = true;
	
	/**
	 * Changes only when onToolbarSwatchReady receives a colour other than -1; it paints the
	 * controls and header backgrounds.
	 */
	private int toolbarColor;
	private AudioServiceReceiver audioReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Defaults to STREAM and is re-read from preferences on every onStart; play clicks and the
	 * context menu Play entry use it.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Menu items captured in onCreateOptionsMenu; they stay null until the menu exists, which is
	 * why every user null-checks them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private ProgressBar downloadProgress;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private MenuItem deleteItem;
	/**
	 * Created on the activity's thread; used to restore the status text some seconds after a file
	 * is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB tint for the buttons and text; applyColor replaces it with the theme or swatch colour.
	 */
	private int activeColor = 0xdfffffff;

	/**
	 * Phase flag for the blinking current time: the next tick shows the view when true and hides
	 * it when false.
	 */
	private boolean timeBlinkOn;
	/**
	 * Ticks while playback of this track is paused, making the current time blink; stopBlinking
	 * and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// Example: with timeBlinkOn false the view becomes INVISIBLE and the flag
					// flips to true, so the next tick shows it again.
					currentTimeView.setVisibility(timeBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		}
	);

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1626919697_702a27bdee_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Looks the seek bar up lazily because onStop clears the field; callers then read seekBar
	 * directly after a non-null result.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// Returns the cached status of the file, or the given fallback when it has none.
	private CacheItem.Status getStatusCheckingForEmpty(String name, CacheItem.Status defaultState)
	{
		// Without a bound cache service the status counts as NONE, so the fallback is returned;
		// for example cache NONE with fallback PLAYING yields PLAYING.
		CacheItem.Status state = cacheService != null ? cacheService.getStatus(name) : CacheItem.Status.NONE;
		return state != CacheItem.Status.NONE ? state : defaultState;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key to decide whether up-navigation
		// to a parent is possible.
		return parentChecker.check(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The names in this array resource are the classes that may act as this activity's parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the activity closes even if the
		// base class would handle back differently.
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	private void refreshCacheState(String fileName)
	{
		// Does nothing until the cache service is bound; the cache connection calls it again once
		// binding completes.
		if (cacheService != null)
		{
			CacheItem.Status state = cacheService.getStatus(fileName);
			setStatusText(state);
		}
	}
	
	private void setStatusText(CacheItem.Status state)
	{
		// Caches the view lookup; onStop clears statusText so it is looked up again after the
		// activity restarts.
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// Stopped and ready show no status text.
			if (state != CacheItem.Status.STOPPED && state != CacheItem.Status.READY)
			{
				statusText.setText(state.getDisplayText(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(ProgressBar.GONE);
		}
	}
	
	/**
	 * Acts only when the service holds this playlist and is on the shown track, so pausing here
	 * cannot pause a different episode; the cache is marked PAUSED before the PAUSE intent is sent
	 * to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && (playlist != null && isPlaylistActive() && (audioService.trackIndex == trackIndex)))
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
			}
			
			Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * The item should be visible only when the service plays this playlist but its current index
	 * differs from the shown track; the menu is invalidated only on an actual change, which avoids
	 * needless redraws.
	 */
	private void updateGotoVisibility()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean changed = false;
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isAtPlaylistIndex();
			if (visible != shouldBeVisible)
			{
				changed = true;
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
			}

			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int tbColor, int swatchColor)
	{
		// -1 means no toolbar colour was extracted, so the backgrounds keep their layout colours.
		if (tbColor != -1)
		{
			toolbarColor = tbColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		// The swatch is applied even when it is -1; applyColor then falls back to the theme's
		// toolbar colour.
		applyColor(swatchColor);
	}
	
	private void applyColor(int swatchColor)
	{
		// -1 selects the colour of the theme named by the toolbar_theme attribute; a resolved id
		// of 0 means no theme, so activeColor keeps its previous value.
		if (swatchColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else
		{
			activeColor = swatchColor;
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			// SRC_IN replaces the icon's colour with activeColor while keeping its alpha shape.
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}
		TextView status = findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(activeColor);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(activeColor);
		}
		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(activeColor);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Local broadcasts from the audio, cache and downloader services are received through this
		// manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1626919697_702a27bdee_activity_title);
		
		// Inflates episode_controls in place of the stub; NO_ID lets the inflated root keep the id
		// from its own layout, and a null result hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause buttons get click listeners and are also registered for the context menu,
		// so a long press opens the episode actions.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// A long press on the surrounding buttons area opens the same context menu; its click
		// listener is set later in updatePlayPauseButtons.
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			// Looks the podcast's id up by this class-name string; the result only labels
			// analytics.
			podcastId = AppUtils.getIdentifier(this, "com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee");
		}

		if (savedInstanceState != null)
		{
			// Reads the index written by onSaveInstanceState; it is shown only when a playlist is
			// already present.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// When a playlist is present but no track chosen, the TRACK_INDEX extra of the launch
		// intent selects the track; showTrack ignores -1.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int parseIntExtra = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626919697_702a27bdee_PlaylistManager.getCurrentPlaylist();
				showTrack(parseIntExtra);
			}
		}
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys adjust the music stream while this screen is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Applies the theme's toolbar colour until a swatch arrives through onToolbarSwatchReady.
		applyColor(-1);
	}

	/**
	 * Ids for the context menu entries built in onCreateContextMenu and dispatched in
	 * onContextItemSelected.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Adds an entry only when its id is not already present, so branches that test overlapping
	 * conditions can't create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringResourceId)
	{
		if (menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, stringResourceId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Nothing beyond the header is added unless both the cache service and the playlist exist.
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable items not yet cached get download, cancel, stream, pause and stop
			// entries; all other items take the play, pause and stop path in the else branch.
			if (item != null && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentFileUrl()))
			{
				// isDownloadable rules out items already queued, downloading, downloaded or
				// playing, so download is not offered twice.
				if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentFileUrl();
				boolean canStream = false;
				// Stream is offered only for statuses outside the five listed; for example NONE or
				// CANCELLED offers it, while DOWNLOADED or PAUSED does not.
				if (cacheService != null)
				{
					CacheItem.Status status = cacheService.getStatus(url);
					canStream = status != CacheItem.Status.STREAMING
						&& status != CacheItem.Status.DOWNLOADING
						&& status != CacheItem.Status.DOWNLOADED
						&& status != CacheItem.Status.PLAYING
						&& status != CacheItem.Status.PAUSED;
				}
				if (canStream)
				{
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// isPlayingThisTrack returns false when audioService is null, so the following
				// isPlaying call is reached only with a bound service.
				if (isPlayingThisTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is offered unless this exact track is already playing; pause needs it
					// playing and stop needs it playing or paused.
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only once the seek bar has moved past the start; the field can be
			// null after onStop, in which case it is skipped.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever a cached copy of the current file exists, whichever
			// branch ran above.
			if (cacheService.hasCachedFile(getCurrentFileUrl()))
			{
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// Every handled id returns true; unknown ids fall through to the base class.
		switch (item.getItemId())
		{
			case MENU_PAUSE:
			{
				if (isPlayingThisTrack())
				{
					pausePlayback();
				}
				return true;
			}
			case MENU_PLAY:
			{
				// Play uses the user's preferred player type, while the Stream entry below always
				// forces STREAM.
				startPlayback(preferredPlayerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919697_702a27bdee");
				return true;
			}
			case MENU_STREAM:
			{
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919697_702a27bdee");
				return true;
			}
			case MENU_STOP:
			{
				// STOP is sent only while the service holds this playlist, whether or not it is on
				// the shown track.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case MENU_REWIND:
			{
				if (isPlaylistActive())
				{
					// Seeks the service to the start, zeroes the saved position of the playlist's
					// current item, and resets the visible seek bar only when the service is on
					// the shown track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
						{
							cacheService.setProgress2(current.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case MENU_DOWNLOAD_ONLY:
			{
				// Calls the bound cache service directly; otherwise the DOWNLOAD action with
				// FROM_URI and AUTOPLAY false starts the cache service to do the same work.
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched to an
						// earlier equal one, which the system would reuse instead of creating a
						// new one.
						int requestCode = IdGenerator.next();
						PendingIntent pi = Podcast_1626919697_702a27bdee.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (cacheService != null)
						{
							// The PendingIntent travels with the download request; without a bound
							// service it is passed as the AUTOPLAY_INTENT extra along with
							// AUTOPLAY true.
							cacheService.downloadWithOptions(getCurrentFileUrl(), false, true, pi);
						}
						else
						{
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919697_702a27bdee");
					}
				}
				return true;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				// Cancel only works through a bound cache service; there is no intent fallback
				// here.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case MENU_DELETE:
			{
				// Deletes through the bound service or, when unbound, by starting the cache
				// service with the DELETE action and FROM_URI.
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}
	
	private void setTotalTime(String timeText)
	{
		// Lazily caches the total-time view; a missing view leaves the text unset without failing.
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTime(String timeText)
	{
		// The same cached view is what blinkTimer and stopBlinking toggle, so this lookup also
		// lets blinking work.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}
	
	private void setStatusMessage(String text)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}
	
	/**
	 * Shared by the play button and, while stopped, the buttons area; each click starts playback
	 * and records a "Play" event.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(preferredPlayerType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919697_702a27bdee");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Shows exactly one of play and pause and points the buttons area's click at the matching
	 * action, so tapping it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? ImageButton.GONE : ImageButton.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? ImageButton.VISIBLE : ImageButton.GONE);
		}
	}
	
	/**
	 * Without a bound cache service nothing counts as downloadable; statuses such as NONE, PAUSED,
	 * STREAMING or CANCELLED return true.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(fileName);
			return !(status == CacheItem.Status.QUEUED
				|| status == CacheItem.Status.DOWNLOADING
				|| status == CacheItem.Status.DOWNLOADED
				|| status == CacheItem.Status.PLAYING);
		}
		return false;
	}
	
	/**
	 * Only DOWNLOADING counts here; QUEUED does not, unlike isQueuedOrDownloading below.
	 */
	private boolean isDownloading(String fileName)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(fileName) == CacheItem.Status.DOWNLOADING;
		}
		return false;
	}
	
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(fileName);
			return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
		}
		return false;
	}
	
	/**
	 * Returns an empty string when there is no playlist or the index resolves to no item;
	 * isCurrentFile treats that as matching nothing.
	 */
	private String getCurrentFileUrl()
	{
		AudioItem current = null;
		if (playlist != null)
		{
			current = playlist.getItem(trackIndex);
		}
		return current != null ? current.url : "";
	}
	
	private CacheItem.Status getCacheStateOf(String url)
	{
		// NONE stands in for any status while the cache service is unbound.
		return cacheService != null
			? cacheService.getStatus(url)
			: CacheItem.Status.NONE;
	}
	
	/**
	 * Starts the service before binding so playback outlives this activity's binding; when already
	 * bound it refreshes the seek bar at once, since no onServiceConnected will follow.
	 */
	private void startAudioIntent(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Null or empty URLs never match, so broadcasts without a file extra are ignored even when no
	 * item is shown.
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null
			&& url.length() > 0
			&& url.equals(getCurrentFileUrl());
	}
	
	/**
	 * 0 when the seek bar can't be found; the result becomes the SEEK_TO extra so playback starts
	 * at the position the bar shows.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Checks only that the service holds the same playlist, not that it is on the shown track;
	 * rewind and stop use this looser test.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isAtPlaylistIndex()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The strict test: same playlist and the service's trackIndex equals the shown one; pause, the
	 * context menu and progress updates depend on it.
	 */
	private boolean isPlayingThisTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	private void startPlayback(PlayerType playerType)
	{
		// hasIndex guards against -1 and out-of-range indexes, so nothing happens before a track
		// is shown.
		if (playlist != null && playlist.hasIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Hands the playlist to a bound service with player type 2 and autoplay on before
				// the PLAY intent arrives.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local or directly playable items and live streams are sent straight to the player
				// and never go through the cache checks below.
				if (item.isLocal() || item.isPlayable() || item.isStreamable())
				{
					Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					// The shown position is both sent to the player and stored in the cache, so
					// the saved progress matches where playback resumes.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress2(item.url, seekPosition);
					}
					setStatusText(CacheItem.Status.PLAYING);
					startAudioIntent(playIntent);
					return;
				}
				else if (!item.isStreamable() && item.isDownloadable())
				{
					if (cacheService != null)
					{
						if (cacheService.hasCachedFile(item.url))
						{
							Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
							cacheService.setProgress2(item.url, seekPosition);
							// Shows STREAMING when the service is already streaming this same
							// file, otherwise PLAYING for the cached copy.
							CacheItem.Status status = this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()
								? CacheItem.Status.STREAMING
								: CacheItem.Status.PLAYING;
							setStatusText(status);
							startAudioIntent(playIntent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
							cacheService.setProgress2(item.url, seekPosition);
							// The reverse case: PLAYING when the service already plays this file
							// from cache, otherwise STREAMING.
							CacheItem.Status status = this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingFromCache()
								? CacheItem.Status.PLAYING
								: CacheItem.Status.STREAMING;
							setStatusText(status);
							startAudioIntent(playIntent);
						}
						else if (isDownloadable(item.url))
						{
							String url = item.url;
							if (url != null && url.length() > 0)
							{
								if (StorageUtils.isStorageAvailable())
								{
									// The current seek position is saved first, so playback after
									// the download can resume there.
									cacheService.setProgress2(item.url, getSeekPosition());
									// The second argument is true here, while the plain download
									// entries pass false.
									boolean started = cacheService.download(url, true);
									if (!started)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Positive progress is restored. A stored 0 resets the seek bar and time to the start.
	 */
	private void restoreCacheProgress(String url)
	{
		// Nothing happens while the cache service is unbound, so the bar keeps whatever it showed;
		// example: a stored 90000 sets the bar to 90000 and shows formatTime of 90000.
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(url);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Unlike restoreCacheProgress, this always writes "0:00" even when no seek bar exists.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Mirrors the service's state on screen when it plays the shown track; for any other track it
	 * only shows the play button and stops blinking.
	 */
	private void syncWithService()
	{
		if (audioService == null)
		{
			return;
		}
		
		boolean sameTrack = isPlayingThisTrack();
		updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		if (!sameTrack)
		{
			stopBlinking();
			return;
		}
		
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.Status status = CacheItem.Status.NONE;
		// Playing refreshes the seek bar and prefers the cache's status over PLAYING; Paused
		// blinks; Stopped resets progress and falls back to STOPPED.
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			status = getStatusCheckingForEmpty(getCurrentFileUrl(), CacheItem.Status.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			status = CacheItem.Status.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();
			status = getStatusCheckingForEmpty(getCurrentFileUrl(), CacheItem.Status.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlinking();
			// Check whether we're buffering a stream.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Buffering is shown only for a downloadable item with no cached copy, since a
					// cached file plays without buffering.
					if (item.isDownloadable() && (cacheService == null || !cacheService.hasCachedFile(item.url)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		else
		{
			// Don't set the status.
			return;
		}
		setStatusText(status);
	}
	
	private void updateSeekBar()
	{
		// Looks the view up again on every call rather than trusting the field, which onStop
		// clears.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService == null)
		{
			return;
		}

		// True only when the service holds this playlist and is on the shown track; then the
		// service's duration and position drive the bar.
		boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

		if (audioService.hasDuration() && playlistActive)
		{
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
			
			if (audioService.isPlaying())
			{
				// Starts the one-second progressUpdater loop; it reposts itself only while
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// Otherwise the bar shows the position saved in the cache for the shown item, or 0
			// when no cache service or item exists.
			AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.url);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// Installed on every call, replacing the previous listener, so it always closes over the
		// current fields.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act: they seek the service when it plays this track, and
					// always save the position, so a later play starts at the chosen spot.
					if (fromUser && audioService != null)
					{
						boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
						if (playlistActive)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (cacheService != null)
						{
							cacheService.setProgress2(getCurrentFileUrl(), progress);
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
		
		// Play or pause button state follows the same strict same-track test as the seek bar.
		updatePlayPauseButtons(audioService.isPlaying() && playlistActive);
	}
	
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder carries a reference to the service; a null result leaves cacheService
				// null while cacheBound is still set true.
				cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
				cacheBound = true;
				if (cacheService != null)
				{
					// Selects the shared cache file and then merges this podcast's file into it;
					// onStart repeats both calls when already bound.
					cacheService.selectFile("audio_cache.dat");
					cacheService.loadAndMerge("Podcast_1626919697_702a27bdee_cache.dat");
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							refreshCacheState(currentItem.url);
							// Saved progress is restored only when the service is not on this
							// track, so a live playback position isn't overwritten by the stored
							// one.
							boolean currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
							if (!currentPlaylist)
							{
								restoreCacheProgress(currentItem.url);
							}
						}
						refreshMenuItems();
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				cacheService = null;
			}
	};
	
	private ServiceConnection audioConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// A null service returns before audioBound is set, so a later start can try
				// binding again.
				audioService = (AudioService) ((ServiceBinder) binder).reference.get();
				if (audioService == null)
				{
					return;
				}
				audioBound = true;
				updateSeekBar();
				
				if (playlist != null)
				{
					// If the service has no playlist, give it the activity's playlist.
					// If it has a different playlist that is preparing, playing or paused,
					// don't disturb it.
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by this one with player
					// type 2.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (!playlist.isSamePlaylist(servicePlaylist))
					{
						// A different playlist is replaced only when it is not preparing, playing
						// or paused.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else if (playlist != servicePlaylist)
					{
						playlist = servicePlaylist;
					}
					
					supportInvalidateOptionsMenu();
					// Resumes blinking when the service is paused on the same track the playlist
					// marks as current and shown here.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem playing = playlist.getCurrentItem();
							AudioItem serviceItem = audioService.getCurrentItem();
							if (playing != null && playing.isSameTrack(serviceItem))
							{
								startBlinking();
							}
						}
					}
				}
				else
				{
					// Without its own playlist the activity adopts the service's only for player
					// type 2 and when this class name equals the playlist's className or contains
					// its hint, then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2)
					{
						String activityName = getClass().getName();
						if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameHint))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				audioBound = false;
				audioService = null;
			}
	};

	/**
	 * Repeats every second while the service plays; it ends when playback pauses or stops, or when
	 * onStop clears the seek bar and service.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null)
			{
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused())
			{
				// Positions are applied only for the shown track, but the loop keeps running while
				// another track plays.
				boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
				if (playlistActive)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls in onStart see the new extras.
			setIntent(intent);
			// The manager's playlist replaces the current one only when it exists; a TRACK_INDEX
			// of -1 leaves the shown track unchanged.
			Playlist pl = Podcast_1626919697_702a27bdee_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
			{
				playlist = pl;
			}
			int parseIntExtra = intent.getIntExtra("TRACK_INDEX", -1);
			if (parseIntExtra != -1)
			{
				showTrack(parseIntExtra);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the ad into the same content layout used in onCreate.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stopped before super.onDestroy so the blink runnable can't keep ticking once the
		// activity is gone.
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Restores the track shown before the stop, or the intent's TRACK_INDEX on first start.
		if (playlist == null)
		{
			playlist = Podcast_1626919697_702a27bdee_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		// Re-read every start so changes made in the preferences screen apply on return.
		preferredPlayerType = PodcastPreferences.getPreferredPlayerType(this);
		
		// Binds only; the audio service is started later by startAudioIntent when playback begins.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound so downloads continue after unbinding;
		// when already bound, its cache files are reloaded instead.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast_1626919697_702a27bdee_cache.dat");
		}
		
		// Each receiver is registered once per start and unregistered in onStop; the filters list
		// the actions each one receives.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Shows the saved or live position right away; the connection callbacks repeat this once
		// services are bound.
		updateSeekBar();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves the cache while cacheService is still set, before the unbinding below clears it.
		AudioCacheService.saveCache(this, cacheService);
		
		// The requested flags are reset too, so the next onStart binds again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these views makes the lazy lookups find them afresh after the activity
		// restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These items are later toggled by refreshMenuItems and onPrepareOptionsMenu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With shareVisible the share item always appears in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current shows when the service holds this playlist, its current index is set and
		// differs from the shown track.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
					playlistMatch
					&& currentIndex != -1
					&& currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download shows for an uncached downloadable item not already queued or downloading;
		// cancel for one queued or downloading; delete when a cached copy exists.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null
				&& item.isDownloadable()
				&& !cacheService.hasCachedFile(url);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(url));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(url));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;
		switch (item.getItemId())
		{
			// Builds "title (author, artist, date) url", leaving out absent parts; example: author
			// "A", no artist and a parseable date give "Title (A, date) url".
			case R.id.share:
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// With a playlist whose index resolves to no item the text stays empty; without a
				// playlist the activity title is shared instead.
				String trackTitle = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						trackTitle = currentItem.title;
						String author = currentItem.author;
						String artist = currentItem.artist;
						String date = currentItem.pubDate;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAuthor || hasArtist || hasDate)
						{	
							Date d;
							trackTitle += " (";
							if (hasAuthor)
							{
								trackTitle += author;
								if (hasArtist)
								{
									trackTitle += ", " + artist;
								}
								if (hasDate)
								{
									// An unparseable date is dropped, while author and artist are
									// kept.
									d = DateParser.parse(date);
									if (d != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist)
							{
								trackTitle += artist;
								if (hasDate)
								{
									d = DateParser.parse(date);
									if (d != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								d = DateParser.parse(date);
								if (d != null)
								{
									// With neither author nor artist the date stands alone, so no
									// leading comma is added.
									trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += currentItem.url;
					}
				}
				else
				{
					trackTitle = title;
				}
				// The built text is filled into the listening_to format and sent to any text/plain
				// share target.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
				intent = shareIntent;
				startActivity(intent);
				return true;
			}
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					// Same as the context menu rewind: seek, zero the saved progress, and reset
					// the bar only for the shown track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
						{
							cacheService.setProgress2(current.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index, or toasts when there is none or no
				// playlist.
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	// Stops the current-time blinking and leaves the time visible.
	private void stopBlinking()
	{
		// Only stops when the current-time view has been looked up, and leaves it visible so a
		// stop during the hidden phase doesn't hide the time.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}
	
	private void startBlinking()
	{
		// Blinking stays on until stopBlinking or onDestroy stops the timer.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// An index with no item leaves trackIndex and the screen unchanged; broadcasts and intents
		// can pass -1 safely.
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String age = "";
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (date != null)
			{
				// Relative age rounded to minutes with abbreviated units; an unparseable pubDate
				// is shown as its raw text.
				age = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				age = item.pubDate;
			}
		}

		TextView titleTextView = findViewById(R.id.title_text);
		if (titleTextView != null)
		{
			titleTextView.setText(title);
		}
		TextView trackTextView = findViewById(R.id.track_text);
		String trackText = "";
		if (trackIndex != -1 && playlist != null)
		{
			// Display is 1-based: index 2 in a playlist of 10 passes 3 and 10 to the x_of_y
			// format.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = findViewById(R.id.date_text);
		if (age != null && age.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(age);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}
		TextView descriptionTextView = findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			// A null description shows the no_description text; an empty one shows nothing.
			descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
		}
		TextView artistHeadingView = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = findViewById(R.id.artist_text);
		// artistText is empty here, so the artist heading, line and text are always hidden.
		String artistText = "";
		if (artistText.length() > 0)
		{
			if (artistHeadingView != null)
			{
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null)
			{
				artistView.setText(artistText);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingView != null)
			{
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}
		// The download bar stays visible only while the cache reports DOWNLOADING for this item.
		refreshCacheState(item.url);
		boolean isDownloading = getCacheStateOf(item.url) == CacheItem.Status.DOWNLOADING;
		if (!isDownloading)
		{
			hideDownloadProgress();
		}
		restoreCacheProgress(item.url);
		// Item durations are multiplied by 1000 for the bar's max; example: 1800 gives a max of
		// 1800000.
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Menu and play state are refreshed after the track changes, and syncWithService then
		// overrides the saved position when the service plays this track.
		updateGotoVisibility();
		refreshMenuItems();
		syncWithService();
		
		getActivityTitleForAnalytics();
		// The event category is "Podcast" plus the name looked up for podcastId, with the track
		// title as label.
		Analytics.trackEvent("Podcast" + " (" + AppUtils.getNameForId(this, podcastId) + ")", "Show Track", title);
	}
	
	private void refreshMenuItems()
	{
		boolean changedAny = false;
		// Cancel here tracks only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
		if (cacheService != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null
				&& item.isDownloadable()
				&& !cacheService.hasCachedFile(url);
			if (downloadItem != null)
			{
				boolean changed;
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && isDownloadable(url);
				if (visible != shouldBeVisible)
				{
					changed = true;
					downloadItem.setVisible(shouldBeVisible);
				}
				else
				{
					changed = false;
				}
				changedAny |= changed;
			}
			if (cancelDownloadItem != null)
			{
				boolean changed;
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && isDownloading(url);
				if (visible != shouldBeVisible)
				{
					changed = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
				else
				{
					changed = false;
				}
				changedAny |= changed;
			}
			if (deleteItem != null)
			{
				boolean changed;
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable()
					&& cacheService.hasCachedFile(getCurrentFileUrl());
				if (visible != shouldBeVisible)
				{
					changed = true;
					deleteItem.setVisible(shouldBeVisible);
				}
				else
				{
					changed = false;
				}
				changedAny |= changed;
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				changedAny = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				changedAny = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				changedAny = true;
				deleteItem.setVisible(false);
			}
		}
		// Invalidation happens only when a visibility actually changed, so repeated progress
		// broadcasts don't rebuild the menu each time.
		if (changedAny)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reacts to playback broadcasts; registered in onStart and unregistered in onStop, so it only
	 * runs while the activity is started.
	 */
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
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
				// The state applies only for player type 2, when the shown track is the playlist's
				// current one and matches the broadcast item; otherwise the screen falls back to
				// stopped.
				if (playerType == 2
					&& playlist != null
					&& item != null
					&& playlist.getCurrentIndex() == trackIndex
					&& item.isSameTrack(playlist.getCurrentItem()))
				{
					// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws on
					// an unknown or null name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheItem.Status status = CacheItem.Status.NONE;
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
						status = getStatusCheckingForEmpty(getCurrentFileUrl(), CacheItem.Status.PLAYING);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						status = CacheItem.Status.PAUSED;
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						status = getStatusCheckingForEmpty(getCurrentFileUrl(), CacheItem.Status.STOPPED);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						// Check whether we're buffering a stream.
						if (playlist != null)
						{
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null)
							{
								if (playItem.isDownloadable() && (cacheService == null || !cacheService.hasCachedFile(playItem.url)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					}
					else
					{
						// Don't set the status.
						return;
					}
					setStatusText(status);
					// A track that starts playing may change the playlist's current index, so
					// go-to visibility is rechecked.
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateGotoVisibility();
					}
				}
				else
				{
					// Any other track or player resets the bar to 0:00, shows play and stops
					// blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				// Position updates for other files are ignored; matching ones move the bar and are
				// saved to the cache.
				if (isCurrentFile(url))
				{
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					if (cacheService != null)
					{
						cacheService.setProgress2(url, position);
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				// showTrack ignores an index without an item, so a -1 extra changes nothing.
				if (index != trackIndex)
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.Status.ERROR);
				}
			}
		}	
	}
	
	/**
	 * Reacts to cache broadcasts; every branch acts only when the broadcast URL or file equals the
	 * shown item's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (fileName != null)
				{
					// Either cache file being loaded may change which items are cached, so the
					// menu items are recomputed.
					if (fileName.equals("audio_cache.dat")
					|| fileName.equals("Podcast_1626919697_702a27bdee_cache.dat"))
					{
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// Both finished and already-cached downloads hide the progress bar and
						// mark the item DOWNLOADED.
						hideDownloadProgress();
						refreshMenuItems();
						setStatusText(CacheItem.Status.DOWNLOADED);
						if (cacheService != null && playlist != null)
						{
							// A position of -1 means the service is not on this track, so only the
							// status is stored and the saved position is kept.
							int position;
							if (isPlayingThisTrack())
							{
								position = audioService.getPosition();
							}
							else
							{
								position = -1;
							}
							if (position != -1)
							{
								cacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						// The deleted message shows for 4500 ms, then the status returns to
						// playing, paused or the cache's status and the menu is refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												setStatusText(CacheItem.Status.PLAYING);
											}
											else if (audioService.isPaused())
											{
												setStatusText(CacheItem.Status.PAUSED);
											}
											else if (cacheService != null)
											{
												setStatusText(cacheService.getStatus(getCurrentFileUrl()));
											}
										}
										else if (cacheService != null)
										{
											setStatusText(cacheService.getStatus(getCurrentFileUrl()));
										}
										refreshMenuItems();
									}
								},
								4500);
						}
						Toast.makeText(Podcast_1626919697_702a27bdee_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						setStatusText(CacheItem.Status.CANCELLED);
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						// A non-empty error message from the service is shown in full; otherwise
						// the generic ERROR status text is used.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.Status.ERROR);
						}
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentFileUrl()))
					{
						String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
						if (status != null)
						{
							// valueOf throws on a name that is not a CacheItem.Status constant.
							CacheItem.Status state = CacheItem.Status.valueOf(status);
							setStatusText(state);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to raw download progress, cancellation and errors for the shown item's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUrl()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
						// With a known total it shows "x of y" and fills the bar; an unknown total
						// of 0 shows only the downloaded byte count.
						if (totalBytes > 0)
						{
							setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both counts go through the same conversion, so progress and max stay
							// on one scale for the ProgressBar.
							int progress = FormatUtils.toProgressUnits(progressBytes);
							int max = FormatUtils.toProgressUnits(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max; example:
								// progress 50 of max 100 keeps it visible.
								downloadProgress.setVisibility(
									(progress < max)
									? ProgressBar.VISIBLE
									: ProgressBar.GONE);
							}
						}
						else
						{
							setStatusMessage(FormatUtils.formatDownloaded(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUrl()))
					{
						setStatusText(CacheItem.Status.CANCELLED);
						// Cancellation and errors also hide the bar, since no further progress
						// broadcasts follow.
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}
}
