/*
 * An Android screen that shows a fixed list of audio tracks above a media control bar and drives
 * playback through a bound AudioService. The track list either comes from resource arrays or
 * passes through Audio610148_PlaylistManager, which loads, expands and saves it and answers with
 * local broadcasts. The playlist field is the shared state. It is handed to the service, shown by
 * the RecyclerView adapter and adjusted by the receivers and the service connection. onStart binds
 * the player service and registers the broadcast receivers, and onStop undoes both, so the
 * receivers only act while the screen is started. A context menu per track and a toolbar menu
 * offer sharing, downloading, track info dialogs and setting a track as ringtone, notification or
 * alarm sound, with permission requests chained in between.
 */
package com.mivorio.dev805483.app912635;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons and as the list adapter's item-click and
 * track-menu listener; refreshList passes this object to the adapter in all three roles.
 */
public class Audio610148 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener,
		PlaylistAdapter2.ActionCallbackOne,
		PlaylistAdapter2.ActionCallbackTwo
{

	/**
	 * Reconciles the cache entry of each playlist item with the files on disk and, when a service
	 * is bound, with its playback state. It runs off the UI thread and reports whether any entry
	 * changed, so onPostExecute rebinds the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, services and list the task reads; it must be set before
		 * execute, because doInBackground dereferences it before any null check.
		 */
		Audio610148 activity;

		@Override
		protected Boolean doInBackground(Void... param)
		{
			boolean modified = false;

			final Playlist playlist = activity.playlist;
			final AudioCacheService acs = activity.audioCacheService;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// task reports no change.
			if ((playlist == null) || (acs == null))
			{
				return false;
			}

			// Both settings are read once, so every item in this run is judged against the same
			// values.
			boolean offlineMode = StorageUtils.isOfflineMode();
			boolean downloadEnabled = StorageUtils.isDownloadEnabled();
			AudioService as = activity.audioService;
			if (as != null)
			{
				AudioItem currentItem;
				// Only when the service is playing this very playlist is its current item used;
				// otherwise ai.matches is checked against an empty item instead of a track from
				// some other list.
				boolean queueIsSelected = playlist.isSamePlaylist(as.getPlaylist());
				if (queueIsSelected)
				{
					currentItem = as.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}
				int n = playlist.size();
				for (int i = 0; i < n; i++)
				{
					// Checked before each item so that cancel from onStop ends the walk early; the
					// changes already made are still reported as the result.
					if (isCancelled()) return modified;

					AudioItem ai = playlist.getItem(i);
					if (ai != null)
					{
						String uri = ai.uri;
						boolean currentTrack = ai.matches(currentItem);
						if (acs.hasItem(uri))
						{
							CacheItem ci = acs.getCacheItem(uri);
							// A downloaded flag survives only in offline mode with its file still
							// present; otherwise it is cleared. For example, with offline mode off
							// and the file on disk the flag is cleared and modified becomes true.
							if (ci.downloaded)
							{
								if (!(offlineMode && activity.isCachedFilePresent(ci.fileName)))
								{
									acs.setDownloaded(uri, false);
									modified = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An entry in DOWNLOADED state without the flag is marked
								// downloaded again when offline with its file present, and
								// otherwise reset to NONE; either way it counts as a change.
								if (offlineMode && activity.isCachedFilePresent(ci.fileName))
								{
									acs.setDownloaded(uri, true);
								}
								else
								{
									acs.setStatus(uri, CacheItem.CacheState.NONE);
								}

								modified = true;
							}

							CacheItem.CacheState state = ci.state;
							// A queued entry starts downloading only when downloads are enabled
							// and the item is downloadable and not a live stream.
							if (downloadEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (ai.isDownloadable() && (!ai.trackType.isLiveStream()))
								{
									acs.download(ai.uri, false);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!queueIsSelected || (!currentTrack)))
							{
								// A PLAYING or STREAMING mark on any track that is not the
								// service's current track of this playlist is turned into STOPPED.
								acs.setStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Make sure current track is updated if playing
						if (queueIsSelected && currentTrack)
						{
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// entry as it was.
							if (as.isPlaying())
							{
								if (as.isStreaming())
								{
									acs.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									acs.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							}
							else if (as.isPaused())
							{
								acs.setStatus(uri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
			}
			else // No AudioService
			{
				// Without a bound AudioService only the downloaded-file checks run; queued
				// downloads and playback marks are left untouched.
				int n = playlist.size();
				for (int i = 0; i < n; i++)
				{
					if (isCancelled()) return modified;

					AudioItem ai = playlist.getItem(i);
					if (ai != null)
					{
						String uri = ai.uri;
						if (acs.hasItem(uri))
						{
							CacheItem ci = acs.getCacheItem(uri);
							if (ci.downloaded)
							{
								if (!(offlineMode && activity.isCachedFilePresent(ci.fileName)))
								{
									acs.setDownloaded(uri, false);
									modified = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (offlineMode && activity.isCachedFilePresent(ci.fileName))
								{
									acs.setDownloaded(uri, true);
								}
								else
								{
									acs.setStatus(uri, CacheItem.CacheState.NONE);
								}

								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected void onPostExecute(Boolean modified)
		{
			if (isCancelled()) return;

			// A reported change triggers notifyDataSetChanged, which rebinds every visible row.
			if (modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the service's local broadcasts, registered in onStart, to the control bar and the
	 * list: playback state, position, title text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore if the current queue is not playing
			if (!isPlayingCurrentQueue()) return;

			// Apart from the first check above, each action is handled on its own; TRACK_CHANGED
			// is accepted by the filter but has an empty branch.
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; a null or
				// unknown value makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state)
				{
					// Preparing shows the new title, the pause button and a zeroed position before
					// any position broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeView();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTimeView();
						// The title is blanked only when it is not already the no_track text, so
						// an idle card keeps that placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							// Make sure the track title is cleared in the collapsed media card
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showTimeView();
						break;

					case Paused:
						// While paused, blinkTimer toggles the current time view until
						// showTimeView stops it.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// Every state change rebinds the list so the row indicators follow the playback
				// state; recyclerView must exist, which onCreate ensures.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts are applied only while the seek bar is known; the value uses
				// the same unit as the maximum set from getDuration in updatePlaybackUi.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String progressStr = TimeFormatter.format(progress);
					setCurrentTime(progressStr);
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. Non-empty text is blanked while the service
				// is stopped and a real title is shown, matching the Stopped case. For example,
				// with the service stopped and statusText "Song", the title becomes "".
				if ((s == null) || (s.length() == 0))
				{
					s = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							s = "";
						}
					}
				}
				setTrackTitle(s);
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				// A missing message keeps the current title; a present one replaces it.
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from Audio610148_PlaylistManager. A loaded or expanded playlist replaces the
	 * field, is synced to the service and shown. A failed load falls back to expanding, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay is decided before the field is replaced, so it compares the service
				// queue with the playlist this screen had until now. It is true when the service
				// has no queue or holds that same playlist.
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist asq = audioService.getPlaylist();
					if ((asq == null) || asq.isSamePlaylist(playlist))
					{
						autoPlay = true;
					}
				}

				// Keep current repeat mode and playlist mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getRepeatMode and getShuffleMode read the saved preferences first, so the loaded
				// playlist takes the user's saved modes rather than the ones stored with it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the loaded playlist
				Playlist newQueue = Audio610148_PlaylistManager.getPlaylist();
				// The manager hands its result over through a static slot; null leaves the screen
				// as it was.
				if (newQueue != null)
				{
					playlist = newQueue;

					// Use old repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the playlist in sync with the AudioService
					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back straight away; savePlaylist reuses the
					// same static slot before starting the manager.
					savePlaylist();

					if (autoPlay)
					{
						// audioService cannot be null here, because autoPlay is only set inside
						// the null check above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A paused current queue restarts the time blink, as onServiceConnected does.
					if (audioService != null)
					{
						if (isPlayingCurrentQueue())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null) blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist can be used, it is rebuilt from the resource arrays by
				// expandPlaylist, whose result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist asq = audioService.getPlaylist();
					if ((asq == null) || asq.isSamePlaylist(playlist))
					{
						autoPlay = true;
					}
				}

				// Keep current repeat mode and playlist mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Unlike the loaded case, no savePlaylist call follows, because expandPlaylist
				// asks the manager to save after expanding.
				Playlist newQueue = Audio610148_PlaylistManager.getPlaylist();
				if (newQueue != null)
				{
					playlist = newQueue;

					// Use old repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the playlist in sync with the AudioService
					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner shown by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant, or valueOf throws; only
					// ERROR_EXPANDING has an effect, ending the refresh spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Created with the activity on the UI thread; the dialog steps of the track info lookup are
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Text last passed to setTrackTitle. It is compared with no_track to decide whether a real
	 * title is shown, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Track whose info dialog is being built; it is saved as "GettingTrackInfo", so onCreate can
	 * tell that a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri that isNewTrack treats as already seen; it is volatile, so a write from one thread is
	 * visible to reads from the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track list needs expansion by the manager; it decides saving in onStop and
	 * reloading in onRestart, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected play track 0 once both playlist and service
	 * are ready, then clear it.
	 */
	private boolean reloadPending;
	private boolean retainingInstance;
	private static boolean autoStart = true;

	/** The display's rotation. */
	private int displayRotation = -1;
	/**
	 * Visibility the next blink tick applies: true shows the current time, false hides it.
	 */
	private boolean blinkState = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows; it is replaced by the service's own instance when both are
	 * the same playlist, and by results from the manager.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdController pendingRequest;
	/**
	 * Sound type of a permission flow in progress (1 ringtone, 2 notification, 3 alarm), or -1 for
	 * none; it is kept across the dialog, the settings screen and the permission result.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that pendingRequestCode applies to, or -1 for none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Control bar views are found lazily; onStop clears seekBar and titleView so they are looked
	 * up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppUtils.getTrackName when no share text can be built from the playlist or
	 * service.
	 */
	int selectedTrack = -1;

	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private StreamingMode streamingMode = StreamingMode.STREAM;

	// Metadata info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; it is saved while the dialog shows and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Stream statistics built by fillTrackInfo and shown in the dialog's shoutcast section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
	 * onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;

	// Playlist settings
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Refresh action item; it is null until the menu is created, and stays null when refresh is
	 * not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner then.
	 */
	private boolean progressRunning;
	/**
	 * Whether the toolbar offers refresh; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * Main control color; it starts at this value and is replaced by applyToolbarColors from
	 * onCreate and onToolbarSwatchReady.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Color for shuffle and repeat in their off state; it is derived from accentColor in
	 * applyToolbarColors.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Switches for the context menu entries and the share toolbar action; each is checked both
	 * when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Track to play once playlist and service are ready, taken from the AutoPlayTrack extra on
	 * first creation; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// Cache settings
	private CacheSyncTask cacheTask;

	/**
	 * Set by playerConnection; it is null until the first connection and again after onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set when bindService is called and reset in onStop, so onStart and
	 * playTrack do not start a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;

	// Reused so that a new message replaces the one being shown
	private Toast toast = null;

	// Toggles the current time view while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkState flips after each tick, so successive ticks alternate between visible
				// and invisible.
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	// Variable used by progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing is updated, and nothing is rescheduled, once the service reference is gone.
			if (audioService == null) return;
			if (seekBar != null)
			{
				int progress = audioService.getCurrentPosition();
				// -1 means the service has no position; the seek bar receives -1, which
				// ProgressBar clamps into its range, and the label shows 0:00.
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					String progressStr = TimeFormatter.format(progress);
					setCurrentTime(progressStr);
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}

				// Reposts itself after 1000 ms only while playing, so the updates stop after a
				// pause or stop; updatePlaybackUi starts the loop again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service hands itself out through the binder's serviceRef; the null checks below
			// cover a null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null)
			{
				if (isPlayingCurrentQueue())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}

			// The service's queue and the screen's playlist are reconciled before any pending
			// autoplay runs.
			if ((playlist != null) && (audioService != null))
			{
				Playlist asq = audioService.getPlaylist();
				if ((asq != null) && (asq.size() != 0))
				{
					// When the service already holds this same playlist, its instance is adopted,
					// so the adapter and the service share one current index and state.
					if (playlist.isSamePlaylist(asq))
					{
						playlist = asq;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(asq);
						}
					}
				}
				else
				{
					// Empty playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track from the launching intent wins over reloadPending; each is cleared once
				// it has been used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending)
				{
					playTrack(0);
					reloadPending = false;
				}
			}

			// The icons are set again now that the service can be consulted, though saved
			// preferences still take precedence.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder convention as the player connection, but audioCacheService is used
			// without a null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache file is selected first and the screen's own cache file merged second; the
			// calls run in that order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio610148_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingRequest = null;
		}
	};

	private boolean hasTelephony()
	{
		// Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE; a
		// null manager counts as telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		}
		return false;
	}

	private void applyToolbarColors(int secondaryColorFromSwatch)
	{
		// -1 means no swatch color. The accent then comes from the toolbar theme, or keeps its
		// current value when that theme attribute is missing.
		if (secondaryColorFromSwatch == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context context = ThemeUtils.getThemedContext(this, theme);
				accentColor = ThemeUtils.getAccentColor(context);
			}
		}
		else
		{
			accentColor = secondaryColorFromSwatch;
		}

		// secondaryColor defaults to the accent; with a toolbar theme it is derived from the
		// accent by ThemeUtils.getSecondaryColor. Shuffle and repeat use it, the other controls
		// use the accent.
		secondaryColor = accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context c = ThemeUtils.getThemedContext(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(c, accentColor);
		}
		// Each control may be absent from the inflated layout, so a missing id is simply skipped.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(accentColor);
		}
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Accepts only the three RingtoneManager types used by setAsSound; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void savePlaylist()
	{
		// The intent names only the file. The playlist travels through the manager's static slot,
		// so setPlaylist must run before startService.
		Intent pmIntent = new Intent("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.SAVE", null, this, Audio610148_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610148_playlist.json");
		Audio610148_PlaylistManager.setPlaylist(playlist);
		startService(pmIntent);
	}

	private void showTimeView()
	{
		// Stops the blink and leaves the time visible; it does nothing while either the timer or
		// the view is missing.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no view is found, so saved state and the no_track checks
		// follow the requested title.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings()
	{
		// In Marshmallow we need to be able to write settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before Marshmallow no separate permission is needed, so the check passes.
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// False without a cache service or with a null or empty name; otherwise it checks the file
		// at the path the cache service builds for that name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private String listeningToText(AudioItem ai)
	{
		// Builds the title plus whichever of album, artist and year are present, in parentheses.
		// For example, "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)"; a
		// remote item then gets " " and its uri appended. Without a title the uri alone is used,
		// and the result is wrapped in the listening_to string in every case.
		String text = "";
		if (ai != null)
		{
			if ((ai.title != null) && (ai.title.length() > 0))
			{
				text = ai.title;

				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if (ai.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += ai.uri;
				}
			}
			else if ((ai.uri != null) && (ai.uri.length() > 0))
			{
				text = ai.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void requestStoragePermission(int type, int trackIndex)
	{
		// The pending values are stored first, so the dialog callback and
		// onRequestPermissionsResult know the sound type and track after the asynchronous answer.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// No permission yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// A rationale is shown first when the platform asks for one; the request itself is
				// made only if the user confirms.
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode doubles as the request code, so
										// onRequestPermissionsResult's cases 1 to 3 pick the
										// matching sound type.
										ActivityCompat.requestPermissions(Audio610148.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining, or any other button, ends the flow, so
										// nothing is left pending.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// Ask for permission
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			// The answer arrives in onRequestPermissionsResult with type as the request code.
			return;
		}

		// Has permission; request codes 1, 2 and 3 stand for ringtone, notification and alarm
		switch (type)
		{
			// With permission already granted, the sound is set at once and the pending values are
			// cleared below.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestSettingsPermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Open settings screen
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// Opens this app's own entry in the write settings screen.
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								// 50 is the request code onActivityResult waits for to resume the
								// flow.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener positiveCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		// One listener serves both buttons, and callers tell them apart by the which argument;
		// Back or an outside touch goes to cancelCallback instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveCallback)
			.setNegativeButton(android.R.string.cancel, positiveCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			// ALL_TRACKS and ONE_TRACK are tinted with the accent, while OFF uses the plain repeat
			// icon in the secondary color.
			switch (repeatMode)
			{
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String saveMessage)
	{
		// Keep the playlist in sync with the AudioService
		if (audioService != null)
		{
			// The service and the local playlist both get the new mode, so playback and the list
			// agree.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Store data
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				// Stored as the enum name under REPEAT_MODE, which loadRepeatMode parses with
				// valueOf; renaming a constant would make old stored values throw.
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		// Menu callers pass null, so no toast appears; the repeat button passes a message.
		if ((saveMessage != null) && (saveMessage.length() > 0))
		{
			showToast(saveMessage);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String saveMessage)
	{
		// Keep the playlist in sync with the AudioService
		if (playlist != null)
		{
			// Switching to SHUFFLE reshuffles the local playlist, while SEQUENTIAL only changes
			// the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist asq = null;
		if (audioService != null)
		{
			asq = audioService.getPlaylist();
		}
		if (asq != null)
		{
			asq.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's queue is reshuffled only when hasSameShuffle reports that it
				// differs from the local playlist, or when there is none, so a matching queue is
				// not shuffled a second time.
				if ((playlist == null) || !asq.hasSameShuffle(playlist))
				{
					asq.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Store data
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				// Stored under PLAYLIST_MODE and read back with valueOf by loadShuffleMode.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if ((saveMessage != null) && (saveMessage.length() > 0))
		{
			showToast(saveMessage);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file, as opposed to getPreferences in restoreListPosition and
		// saveListPosition, which uses this activity's default preferences.
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			// A missing key yields OFF; null is returned only when no SharedPreferences object is
			// obtained.
			String playlistModeStr = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(playlistModeStr);
		}

		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			String playlistModeStr = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(playlistModeStr);
		}

		return null;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored preference wins. The playlist, then the service, then SEQUENTIAL are
		// consulted only when loadShuffleMode returns null.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same order as getShuffleMode: the stored preference, then the playlist, then the
		// service, then OFF.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void showToast(String s)
	{
		if ((s != null) && (s.length() > 0))
		{
			// Created with empty text on first use; null or empty messages never reach it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	private boolean isPlayingCurrentQueue()
	{
		// Only do the following if we're in the current queue
		if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			return false;
		}
		return true;
	}

	// Hands the given playlist to the AudioService, keeping the service's current track and state
	private void syncPlaylistWithService(Playlist target)
	{
		// Nothing happens without a service or a target; a service with no queue gets the target
		// directly.
		if ((audioService != null) && (target != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				// The comparison is with the playlist field, not the target. If the service queue
				// matches neither that field nor, by isSamePlaylist, the target, the method
				// returns and the service keeps its queue.
				if (!current.matches((Object) playlist))
				{
					if (!current.isSamePlaylist(target))
					{
						return;
					}
					int index = current.getCurrentIndex();
					// The service index is trusted only if it points at the service's current
					// item. Otherwise that item is looked up in the target, by equality first and
					// by uri second. For example, with the current uri at index 3 of the old list
					// and at 5 in the target, the target's index becomes 5.
					if ((index == -1) || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = target.indexOf(currentItem);
							if (index == -1)
							{
								index = target.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the target's current index unchanged.
					if (target.isValidIndex(index))
					{
						target.setCurrentIndex(index);
					}
				}
				// The target takes over the service's playback state, so its rows show that state.
				target.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(target);
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist()
	{
		// The request goes to the manager service; the outcome comes back as a PLAYLIST_EXPANDED
		// or ERROR broadcast.
		Intent pmIntent = new Intent("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610148_PlaylistManager.class);

		// The expander is given no tracks here; the resource array ids travel in the intent extras
		// instead.
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.name = "Audio610148/playlist_67";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();

		Audio610148_PlaylistManager.setPlaylist(pb.build());

		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610148_track_files);
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610148_track_titles);
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610148_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610148_track_types);

		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610148_playlist.json");
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		// The spinner is hidden by the PLAYLIST_EXPANDED broadcast, by ERROR_EXPANDING, or in
		// onStop.
		showRefreshSpinner();
	}

	private void loadPlaylist(long maxAge)
	{
		Intent pmIntent = new Intent("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.action.LOAD", null, this, Audio610148_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610148_playlist.json");
		// Maximum age in milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		pmIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pmIntent);
	}

	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			// Without a stored position the list scrolls to the top.
			int lastPos = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastPos);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", pos);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private boolean isNewTrack(String id)
	{
		// A null id is not new; any other id is new unless it equals lastBadHtml. For example,
		// with lastBadHtml null, "x" is new.
		if (id == null) return false;
		return !id.equals(lastBadHtml);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set before any other check, so the selection moves even when nothing
			// ends up playing.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter; without a service or an item at that index nothing
		// plays.
		AudioItem ai = adapter != null ? adapter.getItem(index) : null;
		if ((ai != null) && (audioService != null))
		{
			// Keep the playlist in sync with the AudioService
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start playing
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(audioIntent);

			// Cleared so that the next setTrackTitle looks the view up again.
			titleView = null;

			// When not yet bound, it binds with the same intent and returns; the UI is then
			// updated in onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity as its listener; later calls only
		// swap the playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610148));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay interrupts nothing: it runs only when the service is stopped, or paused
				// on another queue. For example, a service playing another list means
				// autoPlayTrack is dropped without playing.
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending reload there is nothing to do.
				if (!reloadPending) return;

				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
				{
					playTrack(0);
				}
			}
			reloadPending = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Becomes true when a track info lookup was in progress at save time; the playlist is then
		// loaded with a maximum age of 0.
		boolean gettingTrackInfo = false;

		setToolbarTitle(R.string.Audio610148_activity_title);

		// Obtain player
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; later methods call getAdapter on it without
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		// The autoplay extra is read on first creation only, so a recreated screen does not start
		// the track again.
		if (i != null && savedInstanceState == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;

		// When the manager holds no playlist, an expandable list is loaded from its saved file,
		// and any other list is built at once from the resource arrays.
		if (!Audio610148_PlaylistManager.hasPlaylist(this))
		{
			boolean expandable = Playlist.isExpandable(Audio610148.this, R.array.Audio610148_track_types, R.array.Audio610148_track_files);
			playlistExpandable = expandable;
			if (expandable)
			{
				// Load existing playlist
				needRefreshAction = true;
				// 0 when the info dialog was showing or pending, otherwise 86400000 (24 hours).
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
				pb.name = "Audio610148/playlist_67";
				Playlist.PlaylistExpander filled = pb.addTracks(this, R.array.Audio610148_track_files, R.array.Audio610148_track_titles, R.array.Audio610148_track_descriptions, R.array.Audio610148_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();

				playlist = filled.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Set playlist type before actually loading the playlist
				boolean expandable = Playlist.isExpandable(Audio610148.this, R.array.Audio610148_track_types, R.array.Audio610148_track_files);
				// On a fresh start with a managed playlist present, expandability is computed
				// here; after recreation it was restored from the bundle.
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}

			if (Audio610148_PlaylistManager.isWorking(this))
			{
				// A manager still busy from an earlier request keeps the spinner visible.
				showRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Get an initial swatch
		applyToolbarColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set up audio service
		streamingMode = PodcastPreferences.getStreamingMode(this);
		// A bind is started only when none exists or is pending; onStop resets both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and sets it to null,
		// so the next onStart registers it again.
		if (audioReceiver == null)
		{
			IntentFilter inf = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			inf.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			inf.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			inf.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			inf.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, inf);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter inf = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			inf.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, inf);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter inf = new IntentFilter("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			inf.addAction("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			inf.addAction("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			inf.addAction("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			inf.addAction("com.mivorio.dev805483.app912635.Audio610148.PlaylistManager.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, inf);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and current track are stored on every pause, so restoreListPosition
		// can return to them.
		saveListPosition();
		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it when the platform
		// retains this instance across a configuration change.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(Audio610148.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. EXPANDED status re-expands; SAVED reloads the file when
		// it is at most 24 hours old; other states do nothing.
		if (playlistExpandable)
		{
			AdManager.reload();

			PlaylistStatus ps = Audio610148_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (ps == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio610148_PlaylistManager.isSaved(this))
		{
			savePlaylist();
		}

		// Cancelling interrupts the background walk; isCancelled in doInBackground and
		// onPostExecute stops any further work.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Unbinds only when bound and resets both flags, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the views are looked up afresh after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled and its pending item dropped, so no callback acts on the
		// destroyed screen.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		// The blink is stopped before super.onDestroy.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio610148_activity_title);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
	{
		// -1 means no toolbar color is given, and the control bar background is left as it is.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Find good contrasting color for controls
		applyToolbarColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is written only while a lookup is in progress, which is how onCreate detects
		// one.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise onCreate falls back to
		// 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// This is now done in onCreate
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this screen's own queue; in every other case
		// the play button shows.
		boolean showPlayPause = playing && isPlayingCurrentQueue();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPlayPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPlayPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackUi()
	{
		// Looked up on each call, since onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is active only while the service holds this playlist.
			if ((audioService != null) && isPlayingCurrentQueue())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no real title is shown yet.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					String progressStr;
					// -1 from the service means unknown, shown as 0:00; the same rule applies to
					// the duration below.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						progressStr = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						progressStr = "0:00";
					}
					setCurrentTime(progressStr);

					int total = audioService.getDuration();
					if (total == -1)
					{
						progressStr = "0:00";
					}
					else
					{
						progressStr = TimeFormatter.format(total);
					}
					setTotalTime(progressStr);

					// The progress loop starts only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Seeking by the user moves the playback position of the service
				SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						// Only user drags seek, and only within the current queue; the time label
						// follows the drag in either case.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentQueue())
								{
									audioService.seekTo(progress);
								}

								String progressStr = TimeFormatter.format(progress);
								setCurrentTime(progressStr);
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
				};
				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(changeListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Otherwise the card goes idle: the bar is disabled and zeroed, the title shows
				// no_track, and the rows are rebound.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeView();

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void showRefreshSpinner()
	{
		// If the menu item exists it is expanded now; otherwise progressRunning remembers the
		// request.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in all cases, so onCreateOptionsMenu does not bring the spinner back.
		progressRunning = false;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Keep the playlist in sync with the AudioService
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Start playing
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service starts at the playlist's current index, or 0 when there is no
				// playlist.
				if (playlist != null)
				{
					audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist.getCurrentIndex());
				}
				else
				{
					audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", 0);
				}
				audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(audioIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio610148");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Within the current queue, the service moves the track. Otherwise only the local
			// selection moves and the rows are rebound, without playing anything.
			if (isPlayingCurrentQueue())
			{
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentQueue())
			{
				Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and shows a toast for the new one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through these:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onTrackSelected(int index)
	{
		// Negative indices are ignored.
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio610148");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// An invalid index leaves the menu empty.
		if ((playlist == null) || !playlist.isValidIndex(index)) return;

		AudioItem ai = playlist.getItem(index);
		if (ai != null)
		{
			menu.setHeaderTitle(ai.title);
			// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
			// share) and the item id carries the track index; onContextItemSelected reads both
			// back.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
		{
			// Only offer ringtones on devices with telephony
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	// Toolbar options menu  =============================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the toolbar with its icon; otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Replace refresh icon if needed
		if (needRefreshAction)
		{
			// Refresh is kept only for expandable playlists, and a spinner requested before the
			// menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The submenu check marks follow the current modes, which come from saved
				// preferences first.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not consumed here go to the superclass.
		boolean consumed = false;

		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.refresh:
				// The list position is saved first, so refreshList scrolls back to it after the
				// expansion.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio610148");
				consumed = true;
				break;

			case R.id.repeat_mode_all:
			{
				// The repeat entries act only with a playlist; otherwise the item goes to the
				// superclass.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.share:
			{
				// Share text comes from the prepared service: its now playing text wrapped in
				// listening_to, plus the uri for remote items. Otherwise it uses the playlist's
				// current item, and finally the track name for selectedTrack.
				String text = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem ai = playlist.getCurrentItem();
					text = listeningToText(ai);
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getTrackName(this, selectedTrack));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				consumed = true;

				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				consumed = true;
				break;
			}

			default:
				break;
		}

		return consumed ? true : super.onOptionsItemSelected(item);
	}

	// Track menu ==================================================================

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 is not a track entry and goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		// The group id set in onCreateTrackContextMenu selects the action.
		int type = item.getGroupId();

		boolean played = false;
		switch (type)
		{
			case 1:
				if (!ringtoneEnabled) break;

				// For each sound type, write settings access is checked first; the storage
				// permission is requested next, or, without settings access, the settings screen
				// is opened and onActivityResult resumes the flow.
				if (canWriteSettings())
				{
					requestStoragePermission(1, index);
				}
				else
				{
					requestSettingsPermission(1, index);
				}
				break;

			case 2:
				if (!notificationEnabled) break;

				if (canWriteSettings())
				{
					requestStoragePermission(2, index);
				}
				else
				{
					requestSettingsPermission(2, index);
				}
				break;

			case 3:
				if (!alarmEnabled) break;

				if (canWriteSettings())
				{
					requestStoragePermission(3, index);
				}
				else
				{
					requestSettingsPermission(3, index);
				}
				break;

			case 4: // Share
			{
				if (!shareEnabled) break;

				Intent intent = null;
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
					{
						String text = listeningToText(ai);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, AppUtils.getTrackName(this, selectedTrack));
						}

						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
				break;
			}

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingItem.
						showDialog(3);
					}
				}
				break;

			case 11:
			{
				// Download the track and play it when the download is done
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(index);
					if ((ai != null) && ai.isDownloadable() && !ai.trackType.isLiveStream())
					{
						// Separate IdGenerator request codes keep the two PendingIntents apart,
						// since getService with the same code and an equal intent would return the
						// same PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = ai.title;

						// This play intent, fired when the download finishes, carries the track
						// index, player type, playlist id, manager prefix and title.
						Intent autoPlayIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
						autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610148_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
						}

						// A PendingIntent for loading this screen's playlist file travels inside
						// the play intent.
						Intent loadIntent = Audio610148_PlaylistManager.createLoadIntent(this, "Audio610148_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (pi != null)
						{
							// With the cache service bound it is called directly; otherwise the
							// same download is requested by intent, with AUTOPLAY set.
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithOptions(ai.uri, false, true, pi);
							}
							else
							{
								Intent cacheDownloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", ai.uri);
								cacheDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								cacheDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
								startService(cacheDownloadIntent);
							}
							// played causes the analytics event below.
							played = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				// Download to cache
				if (playlist == null) break;

				AudioItem ai = playlist.getItem(index);
				if ((ai == null) || !ai.isDownloadable() || ai.trackType.isLiveStream()) break;

				// With the cache service not bound, the download is requested by intent without
				// autoplay.
				if (audioCacheService == null)
				{
					Intent cacheDownloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", ai.uri);
					cacheDownloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(cacheDownloadIntent);
				}
				else
				{
					audioCacheService.download(ai.uri, false);
				}

				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist == null) || (audioCacheService == null)) break;

				// Cancel download
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
				{
					audioCacheService.cancelDownload(ai.uri);
				}

				break;
			}

			case 14:
			case 15:
				// Play directly
				playTrack(index);
				// Plays the track directly, the same as tapping its row.
				played = true;
				break;

			case 16:
			{
				// Pause the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					// Pausing applies only when the index is the current track of the service's
					// queue.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}

				break;
			}

			case 17:
			{
				// Stop the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					// Same guard as pausing: only the current track of the service's queue is
					// stopped.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}

				break;
			}

			case 18:
			{
				// Reset the playback position of the track
				if ((audioService != null) && (playlist != null))
				{
					// The current track is seeked to 0 and its stored position reset; any other
					// track only has its stored position reset, which needs the cache service.
					boolean playlistChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(index), 0);
						}
						playlistChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(index), 0);
						playlistChanged = true;
					}

					if (playlistChanged)
					{
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					// The cached file is deleted through the bound service, or by intent when the
					// service is not bound.
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
					{
						if (audioCacheService == null)
						{
							Intent cacheDeleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheDeleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", ai.uri);
							startService(cacheDeleteIntent);
						}
						else
						{
							audioCacheService.deleteFile(ai.uri);
						}
					}
				}
				break;

			default:
				// Unknown groups go to the superclass; handled groups return true even when their
				// checks let nothing happen.
				return super.onContextItemSelected(item);
		}

		if (played)
		{
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio610148");
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestStoragePermission; the track comes from pendingTrackIndex,
		// stored before the request.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestSettingsPermission for the write settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Go back to what we were doing
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					// The flow resumes only when both pending values are still set; a canceled
					// dialog has already cleared them.
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsSound(int index, int type)
	{
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows a toast naming the sound type.
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index))
			{
				audioItem = playlist.getItem(index);
			}

			if (audioItem != null)
			{
				if (audioItem.trackType.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService does the work and reports through broadcasts that
				// SetRingtoneReceiver listens for.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				ringtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Dynamic dialogs ===========================================================

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 shows progress; showDialog reuses a built dialog
		// until removeDialog drops it.
		switch (id)
		{
			case 2:
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				return dialog;

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a lookup runs: the task is cancelled, and
						// removeDialog makes the next showDialog(3) build a fresh dialog.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each of the five sections shows its heading, rule and text when its field is
				// non-empty and is hidden otherwise; an empty title shows track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView text;
					View vList;
					View vLine;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					vList = trackInfoView.findViewById(R.id.artist_heading);
					vLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (vList != null) vList.setVisibility(View.VISIBLE);
						if (vLine != null) vLine.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vList != null) vList.setVisibility(View.GONE);
						if (vLine != null) vLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					vList = trackInfoView.findViewById(R.id.album_heading);
					vLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (vList != null) vList.setVisibility(View.VISIBLE);
						if (vLine != null) vLine.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vList != null) vList.setVisibility(View.GONE);
						if (vLine != null) vLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					vList = trackInfoView.findViewById(R.id.year_heading);
					vLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (vList != null) vList.setVisibility(View.VISIBLE);
						if (vLine != null) vLine.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vList != null) vList.setVisibility(View.GONE);
						if (vLine != null) vLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					vList = trackInfoView.findViewById(R.id.shoutcast_heading);
					vLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (vList != null) vList.setVisibility(View.VISIBLE);
						if (vLine != null) vLine.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (vList != null) vList.setVisibility(View.GONE);
						if (vLine != null) vLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					vList = trackInfoView.findViewById(R.id.description_heading);
					vLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (vList != null) vList.setVisibility(View.VISIBLE);
						if (vLine != null) vLine.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position of the dialog
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the dialog has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (vList != null) vList.setVisibility(View.GONE);
						if (vLine != null) vLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				// Runs each time dialog 3 is shown and starts the lookup for pendingItem.
				final AudioItem audioItem = pendingItem;
				if (audioItem == null)
				{
					// The removal is posted so it happens after showDialog has finished with this
					// dialog; a toast says no info could be had.
					if (handler != null)
					{
						// The posted runnable is created with this activity and runs after the
						// current dialog handling has finished.
						handler.post(new Audio610148$TrackInfoErrorRunnable(this));
					}
					return;
				}

				// For live streams, metadata is queried only for a uri that isNewTrack accepts;
				// otherwise the dialog opens with an empty result, showing just the title and
				// description.
				if (audioItem.trackType.isLiveStream())
				{
					if (isNewTrack(audioItem.uri))
					{
						pendingItem = audioItem;
						TrackInfoDownloader.DownloadListener2 streamCallback = new Audio610148$TrackInfoDownloadListener(this, audioItem);
						MetadataTask streamTask = new MetadataTask(streamCallback);
						metadataTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						showMetadataTask(audioItem, DownloadResult.empty());
					}
					return;
				}

				pendingItem = audioItem;
				TrackInfoListener callback = new Audio610148$TrackInfoLoadedListener(this, audioItem);

				// Asset tracks are read from the app's assets, prefixed by the playlist's
				// audioFolder when one is set. For example, folder "sounds" and uri "a.mp3" give
				// "sounds/a.mp3".
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					try
					{
						String filename = audioItem.uri;
						String singleDir = playlist != null ? playlist.audioFolder : null;
						if ((singleDir != null) && (!"".equals(singleDir)))
						{
							filename = singleDir + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException e)
					{
						// On failure the pending state is cleared and the item's own title and
						// description are shown.
						e.printStackTrace();
						// Both fields are cleared before the fallback is posted.
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio610148$TrackInfoFallbackRunnable(this, audioItem));
						}
					}
					return;
				}

				// Any other track is looked up by its uri with FetchTask.
				FetchTask fetchTask = new FetchTask(callback);
				metadataTask = fetchTask;
				fetchTask.execute(new String[]{audioItem.uri});
				return;
			}

			default:
				break;
		}
	}

	private void showMetadataTask(final AudioItem trackInfo, final DownloadResult r)
	{
		// Cleared at once; the dialog steps are posted so they run after the current callback
		// returns.
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the fields are filled. fillTrackInfo
					// must run before showDialog(2), because onPrepareDialog reads those fields.
					removeDialog(3);

					fillTrackInfo(trackInfo, r);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewTrack(trackInfo.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem trackInfo, DownloadResult r)
	{
		String description;
		// A result counts as absent when it is null or the very instance DownloadResult.empty()
		// returns, compared by identity.
		if ((r != null) && (r != DownloadResult.empty()))
		{
			String newLine = System.getProperty("line.separator");
			// For example, title "Radio" with song "Tune" gives "Radio", two line separators, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = r.getSongTitle().length() > 0 ? trackInfo.title + newLine + newLine + r.getSongTitle() : trackInfo.title;

			String s;
			description = "";
			// A non-zero status is shown as online.
			s = getString(r.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			description += s + newLine;
			s = getString(R.string.metadata_current_listeners, r.currentListeners, r.uniqueListeners);
			description += s + newLine;
			s = getString(R.string.metadata_peak_listeners, r.peakListeners);
			description += s + newLine;
			s = getString(R.string.metadata_max_listeners, r.maxListeners);
			description += s + newLine;
			s = getString(R.string.metadata_bitrate, r.bitrate);
			description += s;
		}
		else
		{
			trackInfoTitle = trackInfo.title;
			description = "";
		}

		// The statistics go into the shoutcast section. Artist, album and year are emptied so
		// their sections hide, and the description comes from the item.
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfo.description;
	}

	// The steps the track-info callback files (Audio610148$TrackInfoDownloadListener...) take around filling the fields.

	/** Shows the info found for the item (see showMetadataTask). */
	static void showTrackInfo(Audio610148 owner, AudioItem item, TrackInfo2 info)
	{
		// info is passed where showMetadataTask expects a DownloadResult.
		owner.showMetadataTask(item, info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio610148 owner)
	{
		owner.metadataTask = null;
		owner.pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void dropTrackInfoDialog(Audio610148 owner)
	{
		owner.removeDialog(2);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio610148 owner)
	{
		owner.trackInfoScrollY = 0;
	}
}
