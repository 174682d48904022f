package com.mivorio.dev805483.app912635;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the playlist screen; it is the click, context-menu and ad listener for its
 * own views and adapters, and all callbacks run on the main thread except
 * CacheSyncTask.doInBackground.
 */
public class Audio610006 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener,
		PlaylistAdapter2.AdStateListener
{
	private static boolean DEBUG = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** Receiver for broadcasts from {@link AudioService}. */
	private AudioServiceReceiver audioReceiver;
	/** Receiver for broadcasts from {@link SetRingtoneService}. */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Registered in onStart only while null and set back to null in onStop, so a receiver is never
	 * registered twice across start/stop cycles.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource track list must be expanded by the playlist manager rather than built
	 * in place; it picks between startPlaylistLoad and the builder path in onCreate and is kept
	 * across recreation in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Set to true while the audio service is bound, false otherwise.
	 */
	private boolean serviceBound = false;
	/**
	 * Set to true when we request binding the service, false otherwise.
	 */
	private boolean bindRequested = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by audioConnection once the bind completes and cleared in onDestroy; every use checks it
	 * for null because clicks and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * Assigned only by cacheConnection; context-menu actions fall back to starting
	 * AudioCacheService with an explicit intent whenever this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by a post in onPrepareDialog so the dialog reopens at the same place after
	 * recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Texts the track info dialog displays; showTrackInfo fills them and they are saved and
	 * restored with the instance state so a reopened dialog needs no new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate counts as a
	 * track-info request, which makes the playlist load run with a zero max age.
	 */
	AudioItem pendingItem;
	/** AsyncTask to get track info. */
	TrackInfoTask infoTask;
	/**
	 * Stream URL compared against before fetching stream info.
	 */
	volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private int primaryColor;
	private SeekBar seekBar;
	private ProgressTimer progressTimer;
	/**
	 * The list shown by the adapter; it is replaced by playlists delivered from the manager and by
	 * the service's own instance when onServiceConnected finds the two sameAs each other.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheTask;

	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onSaveInstanceState stores it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; several checks
	 * compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available; refreshList
	 * and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Refresh action item from the current options menu, or null when the menu has none;
	 * showRefreshSpinner and hideRefreshSpinner act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that arrived before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is known.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Passed to AppUtils.getAppName to build a fallback share text when an item yields no
	 * description.
	 */
	int ownerId = -1;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Handles AudioService broadcasts: state changes drive the play/pause buttons, seek bar, blink
	 * timer and title, position changes move the seek bar, and text and error changes rewrite the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about some other list the service is playing are dropped, so this screen
			// never shows another list's progress or title.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String tmp = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown state name, so the service must always
				// send one of the PlaybackState constant names.
				switch (PlaybackState.valueOf(tmp)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						// resetBlink also makes the time label visible again, in case a pause left
						// it hidden mid-blink.
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// The placeholder text is left in place; any real title is cleared on
						// stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				} // end switch
				// Every state change redraws all rows so the adapter can show the new state on the
				// current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} // end state changed
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units the seek bar's max was given from
					// getDuration in updateControls, and the label shows the same value formatted.
					final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} // end progress
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no_track placeholder; non-empty text is blanked
				// while the service is stopped and the title already shows something other than
				// the placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Without a message the title keeps its current text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			} // end error
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives messages from {@link Audio610006_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A freshly loaded playlist replaces the local one, keeps the user's repeat and
			// shuffle modes, is handed to the service and is saved back through the manager.
			if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced, so it compares against the old list:
				// it stays true only when the service exists and has no playlist or one sameAs the
				// old local list, meaning the service should be switched to the new one.
				boolean needResetPlaylist = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
					needResetPlaylist = false;
				}
				// Captured before the swap so the new list takes the modes in effect now rather
				// than whatever it was loaded with.
				final RepeatMode repeatMode = currentRepeatMode();
				final ShuffleMode mode = currentShuffleMode();

				final Playlist newPlaylist = Audio610006_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					applyPlaylistToService(playlist);

					refreshList();

					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					savePlaylist();

					if (needResetPlaylist) {
						// audioService is non-null here because needResetPlaylist can only be true
						// when it was non-null above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// A paused track of this list makes the time label blink, matching what the
					// service state receiver does on Paused.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == PlaybackState.Paused)) {
						startBlink();
					}
				} // end new playlist
			} else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// instead; that result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED except that it does not save (the expand
				// request already asks the manager to save) and it hides the refresh spinner even
				// when no playlist was delivered.
				boolean needResetPlaylist = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
					needResetPlaylist = false;
				}
				final RepeatMode repeatMode = currentRepeatMode();
				final ShuffleMode mode = currentShuffleMode();

				final Playlist newPlaylist = Audio610006_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					applyPlaylistToService(playlist);

					refreshList();

					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (needResetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				} // end new playlist
				hideRefreshSpinner();
			} else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; of
					// the known statuses only ERROR_EXPANDING has a visible effect, stopping the
					// spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				} // end have status
			} // end error
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files
	 * and the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				final boolean storageAvailable = DeviceState.isStorageAvailable();
				final boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (audioService != null) {
					final boolean playingThisList = playlist.sameAs(audioService.getPlaylist());
					// When the service plays some other list, AudioItem.empty() takes the place of
					// the current item so the match test below works against it.
					final AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String url = track.url;
							final boolean isCurrent = track.matches(currentItem);
							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								// A record marked saved loses that mark when storage is
								// unavailable or its file no longer exists.
								if (cacheItem.saved) {
									if (!(storageAvailable && isCachedFile(cacheItem.path))) {
										audioCacheService.setSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && isCachedFile(cacheItem.path)) {
										audioCacheService.setSaved(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								final CacheItem.Status status = cacheItem.status;
								// Queued items resume downloading once the network is back, but
								// only cacheable, non-live tracks.
								if (networkAvailable && (status == CacheItem.Status.QUEUED)) {
									if (track.isCacheable() && !track.source.isLive()) {
										audioCacheService.download(track.url, false);
									}
								} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
										&& (!playingThisList || !isCurrent)) {
									audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The service's current item mirrors its state: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the item is
							// skipped and changed is left as it was.
							if (playingThisList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String url = track.url;
							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (storageAvailable && isCachedFile(cacheItem.path)) {
										continue;
									}
									audioCacheService.setSaved(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFile(cacheItem.path)) {
										audioCacheService.setSaved(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean; a cancelled task skips the redraw.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (recyclerView != null)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null or empty path or when the cache service is not bound; otherwise the path is
	 * resolved through the cache service and checked on disk.
	 */
	private boolean isCachedFile(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio610006_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio610006_activity_title);

		// The controls come from a ViewStub; with NO_ID the inflated view keeps the id from its
		// own layout instead of taking one from the stub.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View contentView = stub.inflate();
			if (contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view must exist in audio_main, since later code reads its adapter without
		// null checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoRequested;
		// Restores the track info dialog state, the status title, the deferred spinner flag and
		// the refresh and expandable flags saved by onSaveInstanceState; the keys must match those
		// written there.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoRequested;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoRequested = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // end have state
		else {
			trackInfoRequested = false;
		}

		// The auto-play index is read only on a fresh launch, so a recreated activity does not
		// replay a track.
		final Intent srcIntent = getIntent();
		if (srcIntent != null && savedInstanceState == null) {
			autoPlayTrack = srcIntent.getIntExtra("AutoPlayTrack", -1);
			srcIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the result to playlistReceiver after onStart registers it.
		if (!Audio610006_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio610006_track_types,
					R.array.Audio610006_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// With no track info dialog shown or pending the max age is 24*60*60*1000 =
				// 86,400,000 ms (one day); otherwise 0 is passed to the manager.
				startPlaylistLoad(!this.showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L); // one day
			} else {
				// A non-expandable list is built synchronously from the resource arrays with the
				// same id, modes and owner that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio610006/playlist_35";
				Playlist.PlaylistBuilder trackBuilder = builder.withTrackResources(this,
						R.array.Audio610006_track_files,
						R.array.Audio610006_track_titles,
						R.array.Audio610006_track_descriptions,
						R.array.Audio610006_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = currentRepeatMode();
				trackBuilder.ownerName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				refreshList();
			} // end not expandable
		} // end not loading
		else {
			// A recreated activity keeps the restored flags; only a fresh launch recomputes them.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio610006_track_types,
						R.array.Audio610006_track_files);
			}
			// The spinner request is deferred through progressWhenReady until the options menu is
			// created.
			if (Audio610006_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} // end is loading

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
		AdManager.attachAd(this, rootLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while one is still pending; onStop clears both flags
		// after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent bindIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls
		// them, so registrations stay balanced.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service was doing while the activity
		// was stopped.
		updateControls();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with the permission granted the stored
		// request resumes with its action code and track index; otherwise the pending request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((permRequestCode != -1) && (permRequestType != -1)) {
					requestStoragePermission(permRequestCode, permRequestType);
				}
			} else {
				// unable to get Write Settings permission
				permRequestCode = -1;
				permRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the local playlist to the service before sending the play action, so the
			// service always plays this list; the index is 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio610006");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list the step is forwarded to it; otherwise only the
				// local cursor moves and the rows are redrawn, with a toast if there is no list at
				// all.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
				switch (currentRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
		AdManager.attachAd(this, rootLayout);
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not act on a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		// Stops the blink timer so it no longer toggles the time label.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position, current track and playback state whenever the activity leaves
		// the foreground.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads the file with a one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.restart();
			final PlaylistStatus status = Audio610006_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000L); // one day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is running; onCreate treats its presence as
		// a pending track-info request.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// previously stored value is not written.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio610006_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only if bound, and clears bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again on next use after the activity restarts.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio610006");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// The track's position is stored as each menu item's id and the action as its group id,
		// which is how onContextItemSelected recovers both.
		if ((this.playlist != null) && this.playlist.isValid(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone action is offered only on devices with telephony.
			if (showRingtoneAction && hasPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track position set in onCreateTrackMenu; -1 means the item did not
		// come from this menu.
		final int index = item.getItemId();
		// use MenuItem group ID
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						this.pendingItem = audioItem;
						// Showing the fetching dialog makes onPrepareDialog start the info task
						// for pendingItem.
						showDialog(FETCHING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (showRingtoneAction) {
					// Write-settings permission is obtained first (Android 6 and above), then
					// storage permission; both steps remember the action and index.
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE_ACTION, index);
					} else {
						requestWriteSettings(RINGTONE_ACTION, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (showNotificationAction) {
					if (canWriteSettings()) {
						requestStoragePermission(NOTIFICATION_ACTION, index);
					} else {
						requestWriteSettings(NOTIFICATION_ACTION, index);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (showAlarmAction) {
					if (canWriteSettings()) {
						requestStoragePermission(ALARM_ACTION, index);
					} else {
						requestWriteSettings(ALARM_ACTION, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (showShareAction) {
					// The share text comes from describeItem, with the app-name message used when
					// that text is empty; nothing is sent when the item or playlist is missing.
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareTitle = describeItem(audioItem);
							if (shareTitle.length() == 0) {
								shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, ownerId));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
						} else {
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download then play: a pending play intent carrying the index, playlist id, manager
			// prefix, title and a pending reload intent is handed to the cache service, which
			// fires it when the download finishes.
			case 11: // download and play when done
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.source.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodeGenerator
						// so the play and load intents do not replace each other.
						final int requestCode = RequestCodeGenerator.next();
						final Playlist list = this.playlist;
						final String title = cacheItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
								Audio610006_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
						}
						final Intent loadIntent = Audio610006_PlaylistManager.getLoadIntent(this,
								"Audio610006_playlist.json");
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// With the cache service unbound the same request goes out as a
							// DOWNLOAD intent with the autoplay flag and pending intent as extras.
							if (audioCacheService != null) {
								audioCacheService.downloadAndPlay(cacheItem.url, false, true, pendingPlay);
							} else {
								final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.url);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio610006");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(index);
					if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.source.isLive()) {
						// Starts the cache service by intent when it is not bound, otherwise asks
						// it directly; live and non-cacheable items are skipped.
						if (audioCacheService == null) {
							final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.url);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(cacheItem.url, false);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.url);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio610006");
				break;
			case 16: // pause
				// Pause and stop act only when the chosen row is the current item of the list the
				// service is playing, and auto-start is turned off first.
				if ((audioService != null) && (playlist != null)
						&& playlist.sameAs(audioService.getPlaylist())
						&& playlist.isCurrent(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if ((audioService != null) && (playlist != null)
						&& playlist.sameAs(audioService.getPlaylist())
						&& playlist.isCurrent(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // reset position
				// For the current track the service seeks to 0 and the cached position is reset;
				// for any other track only the cached position is reset, which needs the bound
				// cache service.
				if ((audioService != null) && (playlist != null)) {
					boolean doRefresh = false;
					if (playlist.sameAs(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.urlAt(index), 0);
						}
						doRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.urlAt(index), 0);
							doRefresh = true;
						}
					}
					if (doRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} // end have playlist
				break;
			case 19: // remove from cache
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						// Deletion goes through a DELETE intent when the cache service is unbound,
						// otherwise through a direct call.
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
									cacheItem.url);
							startService(intent);
						}
						else {
							audioCacheService.deleteFile(cacheItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed from the menu otherwise.
		if (this.showShareMenu) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item stays only when needRefresh is set; a spinner requested before the menu
		// existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemMatched = true;

		switch (item.getItemId()) {
			// This item always shows the no_current_track toast.
			case R.id.goto_current_track:
				final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio610006");
				break;
			case R.id.repeat_mode_all:
				// Without a playlist the repeat items are left for the superclass to handle.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					// do not consider menu handled
					itemMatched = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					// do not consider menu handled
					itemMatched = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					// do not consider menu handled
					itemMatched = false;
				}
				break;
			case R.id.share:
				// Share text prefers the service's track: "listening to" with its title unless
				// that is the placeholder, plus the URL for tracks; else the local current item is
				// described; else the app-name message is used.
				String shareTitle = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isTrack()) {
						if (shareTitle.length() > 0) {
							shareTitle += ' ';
						}
						shareTitle += item2.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareTitle = describeItem(playlist.getCurrentItem());
				}
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, ownerId));
				}
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(intent);
				break;
			// The shuffle items change the mode but still fall through to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				// not considered handled
				itemMatched = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// not considered handled
				itemMatched = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				itemMatched = false;
		} // end switch

		if (itemMatched) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the current shuffle and repeat modes each time the menu
		// is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode mode = currentShuffleMode();
				item = subMenu.findItem((mode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = currentRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(subMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; if that reference yields null, the
			// null checks below skip all service work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			if ((audioService != null)
					&& isPlayingThisPlaylist()
					&& (audioService.getState() == PlaybackState.Paused)) {
				startBlink();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given the local list without
				// auto-starting.
				if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already plays an equivalent list, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is switched to it.
					if (playlist.sameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				// An index from the launch intent takes priority over the pending play-from-start
				// request, and each is cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			} // end have playlist
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still holds the old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this screen's cache file is merged into it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio610006_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			progressTimer = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, which shows a paused
	 * track.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		} // end run()
	});
	private boolean blinkVisible = false;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing.
	 */
	private Toast toast = null;

	private SharedPreferences getPrefs() {
		// Named preferences file for the repeat and shuffle modes, separate from the activity's
		// getPreferences file that holds the list position.
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode currentRepeatMode() {
		// The saved preference wins; the playlist's mode, then the service's mode, then OFF are
		// used only when no preference mode is found.
		RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private ShuffleMode currentShuffleMode() {
		ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private RepeatMode savedRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF when the key is absent; valueOf throws if a stored text is not a
			// RepeatMode name.
			final String text = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(text);
		}
		return mode;
	}

	private ShuffleMode savedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when the key is absent; valueOf throws for an unknown name.
			final String text = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it with a
	 * synchronous commit and shows the toast; menu callers pass null for no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the local list right away.
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			// The service's list is shuffled separately only when there is no local list or
			// contentEquals reports it differs from the local one.
			if ((mode == ShuffleMode.SHUFFLE)
					&& ((playlist == null) || !activePlaylist.contentEquals(playlist))) {
				activePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		final ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF uses the plain icon with the tint colour, ONE_TRACK the single-repeat icon and
			// ALL_TRACKS the plain icon, both in the accent colour.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		final ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE changes only the colour and keeps whatever drawable the button already
				// shows.
				case SHUFFLE:
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(final String toastMessage) {
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop nulls the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// With a track loaded the bar's max becomes the duration, the title is set unless
				// one is already shown, and both time labels are filled; -1 from the service shows
				// as 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					String string;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						string = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						string = "0:00";
					}
					setCurrentTime(string);
					currentPosition = audioService.getDuration();
					setTotalTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying()) {
						// progressUpdater then reposts itself every 1000 ms while the service
						// keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				} // end service has track
				// Only user drags seek, and only when the service plays this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
																				 boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} // end service not null, is playing this list
			else {
				// When the service is absent or plays another list, every control resets to the
				// idle state and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		// -1 means no primary colour was found, so the controls keep their background.
		if (primary != -1) {
			this.primaryColor = primary;
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(primaryColor);
			}
		}
		applyThemeColors(accent);
	}

	private void applyThemeColors(int accent) {
		// With accent -1 the accent comes from the toolbar theme's primary colour; when the theme
		// attribute resolves to 0, accentColor keeps its previous value.
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themeWrapper = ThemeUtils.getThemeWrapper(this, toolbarTheme);
				accent = ThemeUtils.getPrimaryColor(themeWrapper);
				this.accentColor = accent;
			}
		} else {
			this.accentColor = accent;
		}

		// The tint starts equal to the accent and is replaced by the toolbar theme's tint when
		// that theme exists; the shuffle and repeat indicators use the tint, other controls the
		// accent.
		this.tintColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeWrapper = ThemeUtils.getThemeWrapper(this, toolbarTheme);
			this.tintColor = ThemeUtils.getTintColor(themeWrapper, this.accentColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tw = findViewById(R.id.track_title);
		if (tw != null) {
			tw.setTextColor(accentColor);
		}
		tw = (TextView) findViewById(R.id.time_current);
		if (tw != null) {
			tw.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tw = findViewById(R.id.time_total);
		if (tw != null) {
			tw.setTextColor(accentColor);
		}
	}

	private void setCurrentTime(String string) {
		// The label is looked up lazily and cached; a missing view is skipped.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service plays this list; in every other case play
		// shows, so exactly one of the two is visible.
		boolean shouldPause = isPlaying ? isPlayingThisPlaylist() : false;
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with absent parts and the brackets omitted, adds the
	 * URL for tracks, and wraps the result in the listening_to string; e.g. title "Song", artist
	 * "A", year "1999", no album gives "Song (A, 1999)". An empty title falls back to the URL
	 * alone.
	 */
	private String describeItem(AudioItem item) {
		String shareTitle = "";
		if (item != null) {
			String shareText = item.title;
			if (shareText != null && shareText.length() > 0) {
				boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
				boolean haveYear = (item.year != null) && (item.year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					shareText += " (";
					if (haveArtist) {
						shareText += item.artist;
						if (haveAlbum) {
							shareText += ", " + item.album;
						}
						if (haveYear) {
							shareText += ", " + item.year;
						}
					} else if (haveAlbum) {
						shareText += item.album;
						if (haveYear) {
							shareText += ", " + item.year;
						}
					} else if (haveYear) {
						shareText += item.year;
					}
					shareText += ")";
				}
				if (item.isTrack()) {
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += item.url;
				}
				shareTitle = shareText;
			} else {
				if (item.url != null && item.url.length() > 0) {
					shareTitle = item.url;
				}
			}
		}
		return getString(R.string.listening_to, shareTitle);
	}

	private void resetBlink() {
		// Stopping alone could leave the label hidden mid-blink, so it is made visible again.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void playTrack(int index) {
		// The playlist's cursor moves first; the item is then fetched from the adapter, which is
		// assumed to be a PlaylistAdapter.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		// The service gets this playlist and a play action for the index; titleView is dropped so
		// the next title update looks the view up again.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected later refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setTrackTitle(String string) {
		// statusText is updated even when no title view exists, so later checks see the latest
		// text.
		statusText = string;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(string);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track if the
	 * service is already playing an equivalent list.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		// When the service plays a list that does not match the old local list and is not sameAs
		// the new one, the method returns early and the service keeps its list.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.matches(this.playlist)) {
					if (!activePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// The current index comes from the service's list when that index holds the
					// service's current item; otherwise the item is searched in the new list by
					// identity and then by URL, e.g. an item found at 5 sets index 5, and an
					// invalid index leaves the cursor alone.
					int index = activePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameItem(activePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValid(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			// Cancelling the progress dialog stops the fetch and removes the dialog, so a fresh
			// one is created next time.
			case FETCHING_TRACK_INFO_DIALOG: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(FETCHING_TRACK_INFO_DIALOG);
						}
					}
				});
				return d;
			}
			default:
				break;
		} // end switch
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each section's heading, divider line and text are shown together only when its
				// text is non-empty, and hidden together otherwise.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView textView = this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((this.trackInfoTitle != null)
								&& (this.trackInfoTitle.length() > 0)
								? this.trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View v = this.trackInfoView.findViewById(R.id.artist_heading);
					View v2 = this.trackInfoView.findViewById(R.id.artist_line);
					textView = this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					v = this.trackInfoView.findViewById(R.id.album_heading);
					v2 = this.trackInfoView.findViewById(R.id.album_line);
					textView = this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					v = this.trackInfoView.findViewById(R.id.year_heading);
					v2 = this.trackInfoView.findViewById(R.id.year_line);
					textView = this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					v = this.trackInfoView.findViewById(R.id.description_heading);
					v2 = this.trackInfoView.findViewById(R.id.description_line);
					textView = this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog is laid out;
								// before layout the ScrollView cannot move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio610006.this.trackInfoScrollY);
									}
								});
							}
							break;
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						break;
					}
				}
				break;
			case FETCHING_TRACK_INFO_DIALOG:
				final AudioItem item = this.pendingItem;
				// With no item to describe, the handler posts the no-info runnable instead of
				// starting a task.
				if (item == null) {
					if (this.handler != null) {
						this.handler.post(new NoTrackInfoRunnable(this));
					}
					break;
				}
				// Live items fetch stream info by URL unless the URL equals lastBadHtml, in which
				// case empty info is shown at once.
				if (item.source.isLive()) {
					String url = item.url;
					if (isDifferentFromLastBad(url)) {
						this.pendingItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{ url });
					} else {
						// consider the bad item we had previously to be "empty"
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoCallback callback = new Audio610006TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String path = item.url;
							// Asset paths are prefixed with the playlist's folder when it is set,
							// e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// When the asset cannot be opened the fetch state is cleared and a
							// runnable for the item is posted in place of a task result.
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio610006TrackInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are read remotely by URL.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{ item.url });
					}
				}
				break;
			default:
				break;
		} // end switch(id)
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null URL counts as not different, so it never triggers a stream fetch.
		return (url != null) && !url.equals(this.lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Clears the fetch state right away and posts the UI work to the handler, so the callback
		// may run on any thread.
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(FETCHING_TRACK_INFO_DIALOG);
					// TrackInfo2.empty() is compared by reference; for that value and for null
					// only the item title and an empty listener block are shown.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						final String newLine = System.getProperty("line.separator");
						final String nowPlaying = trackInfo.getNowPlaying();
						if (nowPlaying.length() > 0) {
							// A now-playing line is added under the title after a blank line, e.g.
							// "Title", blank line, "Now text".
							trackInfoTitle = item.title + newLine + newLine + nowPlaying;
						} else {
							trackInfoTitle = item.title;
						}
						String shoutcastText = new StringBuilder()
								.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(newLine)
								.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
								.toString();
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Artist, album and year are cleared, the description comes from the item, and
					// the dialog opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.url);
				}

			});
		}
	}

	private void requestWriteSettings(int code, int index) {
		// Remembers the action and track index so onActivityResult can resume after the settings
		// screen; declining or cancelling clears them.
		permRequestCode = code;
		permRequestType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permRequestCode = -1;
								permRequestType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings screen for this package; its
								// result arrives in onActivityResult with
								// WRITE_SETTINGS_REQUEST_CODE.
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							default:
								permRequestCode = -1;
								permRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permRequestCode = -1;
						permRequestType = -1;
					}
				});
	}

	private void requestStoragePermission(int code, final int index) {
		// The action code doubles as the permission request code, which is how
		// onRequestPermissionsResult picks the sound type; the track index waits in
		// permRequestType.
		permRequestCode = code;
		permRequestType = index;

		final String storageAndroidPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// If the permission is missing, a rationale dialog or the system prompt follows; if
		// already granted, the sound is set immediately and the pending request cleared.
		if (ContextCompat.checkSelfPermission(this, storageAndroidPermission)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, storageAndroidPermission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permRequestCode = -1;
										permRequestType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio610006.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permRequestCode);
										break;
									default:
										permRequestCode = -1;
										permRequestType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permRequestCode = -1;
								permRequestType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// Permission has already been granted
			switch (code) {
				case RINGTONE_ACTION:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_ACTION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_ACTION:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permRequestCode = -1;
			permRequestType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
																				 int[] grantResults) {
		// The track index comes from permRequestType stored when the request began; both pending
		// fields are cleared whatever the outcome.
		switch (requestCode) {
			case RINGTONE_ACTION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_ACTION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_ACTION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} // end switch
		permRequestCode = -1;
		permRequestType = -1;
	}

	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener clickListener,
																 DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private String ringtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		} // end parameter validation
		return getString(stringId);
	}

	private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, a non-live
		// item, and telephony for the ringtone type; each failure shows its own toast.
		if (!isStorageMounted()) {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (this.playlist != null) {
			final AudioItem item = playlist.isValid(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.source.isLive()) {
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG);
					toast.show();
					return;
				} else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				// SetRingtoneService receives the item, the playlist folder and the sound type; it
				// reports back through broadcasts registered for SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private boolean canWriteSettings() {
		// Below Android 6 there is no per-app write-settings switch, so the answer is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone.
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio610006_PlaylistManager.class);
		// The manager is seeded with an empty shell carrying id, modes and owner through its
		// static slot, then asked to expand the resource arrays into it and save the result;
		// PLAYLIST_EXPANDED reports completion.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio610006/playlist_35";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio610006_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio610006_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio610006_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio610006_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio610006_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio610006_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.SAVE", null, this,
				Audio610006_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Audio610006_playlist.json");
		// The playlist must be placed in the manager's static slot before the SAVE intent starts,
		// since the service reads it from there.
		Audio610006_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private int displayRotation = -1;
	/**
	 * Index position to auto-play. Set to -1 when unspecified.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the scroll
	 * position, then handles any pending auto-play.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio610006));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean playlistUnchanged = playlist.sameAs(audioService.getPlaylist());
				// The requested track plays only while the service is preparing, or paused on some
				// other list; e.g. paused on this same list means no play.
				final boolean playThisTrack = audioService.isPreparing() || (audioService.isPaused() && !playlistUnchanged);
				if (playThisTrack) {
					playTrack(autoPlayTrack);
				}
				// The auto-play index is consumed whether or not it played; the pending flag is
				// cleared too, unless neither request was set, which returns early.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean playlistUnchanged = playlist.sameAs(audioService.getPlaylist());
				final boolean playThisTrack = audioService.isPreparing() || (audioService.isPaused() && !playlistUnchanged);
				if (playThisTrack) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the saved first visible row, defaulting to row 0.
			final int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is stored as 0; the playback state name and current index are saved
			// alongside when a playlist exists.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (this.playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startPlaylistLoad(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610006.PlaylistManager.action.LOAD", null,
				this, Audio610006_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610006_playlist.json");
		// The max age is passed straight to the manager as milliseconds.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's list is sameAs the local one; most controls
		// key off this.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.sameAs(audioService.getPlaylist());
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private static String eventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void showRefreshSpinner() {
		// Without a refresh item, the request is remembered for onCreateOptionsMenu instead of
		// being lost.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and time label to the service's position once a second, rescheduling only
	 * while playing; once paused or stopped it ends and updateControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Request code for the WRITE_SETTINGS screen (Android 6+). */
	static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int FETCHING_TRACK_INFO_DIALOG = 3;
	/**
	 * Action codes used both in requestStoragePermission and as permission request codes.
	 */
	private static final int RINGTONE_ACTION = 1;
	private static final int NOTIFICATION_ACTION = 2;
	private static final int ALARM_ACTION = 3;

	/**
	 * Context-menu group ids for the actions this activity adds; groups 11 to 19 handled in
	 * onContextItemSelected have no named constants here.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * -1 in both means no permission request is pending; permRequestType holds the track index,
	 * not a type.
	 */
	private int permRequestCode = -1;
	private int permRequestType = -1;
	private TextView totalTimeView;

	private TextView currentTimeView;

	/**
	 * Gate which context-menu actions and whether the share menu item appear.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	/**
	 * Starting colours used until applyThemeColors assigns theme-derived ones.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
}
