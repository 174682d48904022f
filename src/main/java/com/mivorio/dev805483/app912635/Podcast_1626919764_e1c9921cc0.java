/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks the download and play state of each track URI. onCreate
 * either builds the playlist straight from the track resource arrays or asks the playlist manager
 * service to load or expand a saved JSON copy, and the manager's broadcasts then install the
 * result through syncPlaylist and updateAdapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. CacheRefreshTask
 * brings cache entries in line with files on disk and with the player, and context menu group ids
 * route each row action to play, download, delete, rewind, share or ringtone setup.
 */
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1626919764_e1c9921cc0
	extends MivorioActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	/**
	 * Static switch read by populateContextMenu; when false, the download and download-and-play
	 * items are left out of a remote track's menu, while cancel and stream can still appear.
	 */
	private static boolean downloadOptionsEnabled = true;

	// decides whether the parent activity can be reached
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Looked up lazily by setStatusText and set back to null in playTrackAt and onStop, so the
	 * next status text looks the view up again.
	 */
	private TextView titleView;
	/**
	 * Last error text put in the title view; onSaveInstanceState stores it and onCreate applies it
	 * again, so a recreated screen keeps showing it.
	 */
	private String statusText;
	/**
	 * progressUpdater and the POSITION_CHANGED branch of AudioServiceReceiver do nothing while
	 * this is null, and onStop clears it.
	 */
	private SeekBar seekBar;
	/**
	 * Found on demand from R.id.time_current by progressUpdater or the POSITION_CHANGED handler;
	 * the blinker only acts once one of them has found it.
	 */
	private TextView currentTimeView;

	/**
	 * Phase flag flipped by the blinker after each tick: a tick that sees true shows the view and
	 * turns the flag false, so ticks alternate between visible and invisible.
	 */
	private boolean timeVisible = false;

	// toggles the visibility of the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens until the time view has been looked up; starting from false, the
			// first tick hides the view and the next one shows it.
			if (currentTimeView != null)
			{
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean retainingConfig;

	// playlist shown in the list
	private Playlist playlist;

	// audio service that holds the player
	private AudioService audioService;
	/**
	 * Bound means onServiceConnected has run; binding means bindService was called, and onStart
	 * checks both so it never binds twice. onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	// cache service that holds details about audio files on the device
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags as for the audio service: onStart binds only when neither is set, and
	 * onStop clears both together with the service reference.
	 */
	private boolean audioCacheConnected;
	private boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AdLoader cacheStatus;

	// used for receiving messages from services
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last vibrant swatch colour reported to onToolbarSwatchReady; a report of -1 leaves the
	 * previous value in place.
	 */
	private int toolbarColor;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Shared by setRepeatMode and setShuffleMode; created once with empty text and then reused, so
	 * every mode message goes through the same Toast object.
	 */
	private Toast toast = null;
	/**
	 * True when the track resources describe a playlist that the playlist manager must expand;
	 * decides whether onStop saves the playlist and whether onRestart reloads or expands it again.
	 * It survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	// track to play once the audio service and playlist are ready
	private int autoPlayTrackIndex = -1;
	/**
	 * Asks for track 0 to be played once the service and a playlist both exist and no explicit
	 * autoPlayTrackIndex is waiting; cleared after one attempt.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;

	/**
	 * Once bound, reconciles this screen's playlist with the service's: an empty service adopts
	 * this list, a matching one is adopted by the screen so both share one object, and a different
	 * one is left alone. Then it refreshes cache state and carries out any queued autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// obtain the audio service reference from the binder
			Podcast_1626919764_e1c9921cc0.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast_1626919764_e1c9921cc0.this.audioServiceBound = true;

			// handle any work queued up awaiting the audio service
			if (playlist != null && audioService != null)
			{
				// An empty or missing service playlist means the service holds no list, so this
				// screen's list can be handed over without replacing anything.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				}
				else
				{
					// When the lists match, the screen switches to the service's instance so later
					// index and state changes are seen by both, and the adapter is pointed at that
					// same instance.
					if (playlist.matches(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						// fix the adapter
						PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				// Each connect starts a fresh CacheRefreshTask so the play marks in the cache
				// reflect the newly bound player.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
					cacheRefreshTask.execute();
				// An explicit autoplay index from the launching intent wins over pendingAutoPlay,
				// and both are cleared so a later reconnect does not replay. Example:
				// autoPlayTrackIndex 3 plays track 3 and then resets to -1.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// clean-up the audio service stubs
			Podcast_1626919764_e1c9921cc0.this.audioServiceBound = false;
		}
	};

	/**
	 * Once bound, points the cache service at the shared cache file, merges this screen's own
	 * cache file, and gives the adapter the service so rows can show their download state.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// obtain the cache service reference from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheConnected = true;
			// The shared file is selected first and this screen's file merged second, the same
			// pair of calls onStart repeats when the service is already connected.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919764_e1c9921cc0_cache.dat");
			// The service's playlist is only flagged as changed when it matches this screen's
			// list, so a list started from another screen is left untouched.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
				audioService.setPlaylistChanged(true);

			// fix the adapter
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatus(audioCacheService);

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null)
				cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// clean-up the audio cache stubs
			audioCacheConnected = false;
			cacheStatus = null;

			// fix the adapter
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			// The adapter drops its cache source so rows stop reading from the disconnected
			// service.
			if (adapter != null)
				adapter.setCacheStatus((AdLoader)null);
		}
	};

	/**
	 * Copies the player's position into the seek bar and time label, then posts itself again on
	 * the seek bar one second later while the player is playing; once playback stops, the loop
	 * ends. For a position of -1 the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// With no service there is nothing to show and no repost, so the loop stops here.
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						int seekView = com.mivorio.dev805483.app912635.R.id.time_current;
						currentTimeView = (TextView) findViewById(seekView);
					}
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						int seekView = com.mivorio.dev805483.app912635.R.id.time_current;
						currentTimeView = (TextView) findViewById(seekView);
					}
					if (currentTimeView != null)
						currentTimeView.setText("0:00");
				}
				boolean notDone = audioService.isPlaying();
				if (notDone)
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev805483.app912635.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev805483.app912635.R.string.Podcast_1626919764_e1c9921cc0_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Overrides without calling super, so any superclass handling of the leave hint does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Handles the return from the system write-settings screen: if the permission is now held and
	 * a sound request is pending, it resumes through setSoundWithPermission, which next checks
	 * storage permission; otherwise the pending request is cleared. The superclass still sees
	 * every result, including this one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_RESULT_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Both saved values must be set; -1 in either means the request was cancelled or
				// already finished.
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Reacts to cache service broadcasts: a status change or the load of either cache file redraws
	 * the whole list, deleting a file of a track in this playlist shows a toast, and an error
	 * message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
			{
				// needs to be a full reload of the adapter if the cache status changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						// Only deletions of files belonging to this playlist produce a toast; a
						// URI from another screen's list gives index -1 and is ignored.
						int index = playlist.indexOfUri(fromUri);
						if (index != -1)
							Toast.makeText(Podcast_1626919764_e1c9921cc0.this, com.mivorio.dev805483.app912635.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files this screen uses trigger a refresh; loads of other
					// cache files are ignored.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1626919764_e1c9921cc0_cache.dat"))
					{
						// The refresh task reconciles the just-loaded entries with the files on
						// disk, while the immediate redraw shows the loaded states without waiting
						// for it.
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null)
							cacheRefreshTask.execute();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				// Null or empty messages are dropped so no blank toast appears.
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast_1626919764_e1c9921cc0.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}

	/**
	 * Walks the playlist in the background to bring each cache entry in line with the device and
	 * the player, and returns whether anything changed so onPostExecute redraws the list only when
	 * needed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			final AudioCacheService audioCacheService = Podcast_1626919764_e1c9921cc0.this.audioCacheService;
			boolean refreshAdapter = false;
			// Without a playlist or a connected cache there is nothing to reconcile, so no change
			// is reported.
			if (playlist == null || audioCacheService == null)
			{
				if (playlist != null)
				{
				}
				return refreshAdapter;
			}

			// Online state is read once for the whole pass; queued downloads are only started when
			// online.
			boolean isOnline = NetworkState.isOnline();
			if (audioService != null)
			{
				// When this playlist is not the one in the player, the current item comes from
				// AudioItem.empty() instead of the player, and the play-state updates below also
				// require playlistIsPlaying.
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = playlist.size();
				// The loop checks isCancelled before each track, so the cancel in onStop stops it
				// between tracks.
				for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String fromUri = item.uri;
						boolean currentIsCurrent = item.isSameItem(currentItem);

						if (audioCacheService.contains(fromUri))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
							// A retained entry whose file has vanished loses its retained mark; a
							// downloaded entry not yet retained becomes retained if its file
							// exists, or falls back to NONE if not. Both cases ask for a redraw.
							if (cacheItem.retained)
							{
								boolean cacheCopyExistsOnDevice = cachedFileExists(audioCacheService, cacheItem.filePath);
								if (!cacheCopyExistsOnDevice)
								{
									audioCacheService.setRetained(fromUri, false);
									refreshAdapter = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheCopyExistsOnDevice = cachedFileExists(audioCacheService, cacheItem.filePath);
								if (cacheCopyExistsOnDevice)
									audioCacheService.setRetained(fromUri, true);
								else
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								refreshAdapter = true;
							}
							CacheItem.CacheState status = cacheItem.status;
							// Queued entries start downloading when online, except local items and
							// live streams; a PLAYING or STREAMING mark on a track that is not the
							// player's current one is reset to STOPPED.
							if (isOnline && status == CacheItem.CacheState.QUEUED)
							{
								boolean canDownload = item.isRemote() && !item.type.isLiveStream();
								if (canDownload)
									audioCacheService.download(item.uri, false);
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								if (!playlistIsPlaying || !currentIsCurrent)
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									refreshAdapter = true;
								}
							}
						}
						// see if it's the currently playing item whose status has changed
						if (playlistIsPlaying && currentIsCurrent)
						{
							// The current track's mark follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves
							// the mark as it is.
							if(audioService.isPlaying())
							{
								if(audioService.isStreaming())
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								refreshAdapter = true;
							}
							else if(audioService.isPaused())
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								refreshAdapter = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a player only file existence is checked; play marks and queued downloads
				// wait until the service is bound.
				int trackCount = playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String fromUri = item.uri;

						if (audioCacheService.contains(fromUri))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
							if (cacheItem.retained)
							{
								boolean cacheCopyExistsOnDevice = cachedFileExists(audioCacheService, cacheItem.filePath);
								if (!cacheCopyExistsOnDevice)
								{
									audioCacheService.setRetained(fromUri, false);
									refreshAdapter = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheCopyExistsOnDevice = cachedFileExists(audioCacheService, cacheItem.filePath);
								if (cacheCopyExistsOnDevice)
									audioCacheService.setRetained(fromUri, true);
								else
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								refreshAdapter = true;
							}
						}
					}
				}
			}
			return refreshAdapter;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the task was not cancelled and at least one entry was
			// changed.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Installs playlists produced by the playlist manager service: LOADED and EXPANDED both
	 * replace the screen's list, reset repeat to OFF, sync it with the player and redraw; LOADED
	 * also saves it back and EXPANDED ends the refresh spinner. NOT_LOADED falls back to a fresh
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// The decision is made against the old list, before playlist is replaced below.
				boolean reset = false;
				if (audioService != null)
				{
					// hand the new playlist to the service if it is playing the current one
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
						reset = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager holds the produced list in a static slot; null means nothing was
				// produced and the screen keeps its current list.
				Playlist newPlaylist = Podcast_1626919764_e1c9921cc0_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					// LOADED saves the list back through the manager; EXPANDED does not, because
					// the expand request already asks the manager to save after expanding.
					savePlaylist();

					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// A failed load falls back to a full expansion, which also starts the refresh
				// spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean reset = false;
				if (audioService != null)
				{
					// hand the new playlist to the service if it is playing the current one
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
						reset = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast_1626919764_e1c9921cc0_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();

					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when no playlist came back, so a finished expansion
				// never leaves it running.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusCode = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						// Only an expansion error needs handling here: it stops the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the list and seek bar, but only while the player is on this
	 * screen's playlist; broadcasts about any other playlist are dropped first.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(intentAction))
			{
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				// need to reload all data if state changed in case the play indicator needs to be updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar == null)
					return;
				// A missing position extra reads as 0, moving the bar to the start.
				int trackPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

				seekBar.setProgress(trackPos);
				if (currentTimeView == null)
				{
					int seekView = com.mivorio.dev805483.app912635.R.id.time_current;
					currentTimeView = (TextView) findViewById(seekView);
				}
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.formatTime(trackPos));
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(intentAction))
			{
				// An error replaces the title text through setStatusText, which also keeps it for
				// saved state.
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Makes the track current in this playlist, hands the whole list to the service, and starts
	 * playback with a play intent carrying the track index and, when the cache has one, the saved
	 * position. The item is read from the adapter, so with no adapter, or when it returns no item,
	 * nothing is sent to the service.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		else
			item = null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
			// The action and class come from the bound service instance, so the intent reaches
			// whichever service class is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				// resume from the saved position, if there is one
				int position = audioCacheService.getPosition(item.uri);
				// Zero is a saved position too and is sent; negative values add no SEEK_TO extra.
				if (position >= 0)
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
			}
			startService(intent);
			// The cached title view is dropped so the next status text looks it up again.
			titleView = null;
			// Binding reuses the play intent, and audioServiceBinding stops onStart from starting
			// a second bind meanwhile.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Opens the episode screen for a row: the playlist goes over through the playlist manager's
	 * static slot and only the index travels as an extra. CLEAR_TOP closes activities above an
	 * episode screen already in the task instead of stacking a second copy, and the launch goes
	 * through AdManager.launchAfterInterstitial.
	 */
	@Override
	public final void openEpisode(int trackIndex)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0)
			return;

		Intent intent = new Intent(this, Podcast_1626919764_e1c9921cc0_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_KEY, trackIndex);
		Podcast_1626919764_e1c9921cc0_PlaylistManager.setPlaylist(playlist);
		AdManager.launchAfterInterstitial(this, new IntentLauncher(this, intent));
	}

	// ringtone type and track waiting for a permission to be granted
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is reported as a different state and gives
	 * false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The device counts as having phone service unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE, so a missing manager also counts as having one.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasPhoneService = false;
		return hasPhoneService;
	}

	/**
	 * Records the request, then applies the sound at once when storage-write permission is held,
	 * or asks for it: through a rationale dialog first when Android says one should be shown,
	 * directly otherwise. The request code given to requestPermissions is the sound type, which
	 * onRequestPermissionsResult maps back to a ringtone, notification or alarm.
	 */
	private void setSoundWithPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionString);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString);
			if (shouldShow)
			{
				String message = getString(com.mivorio.dev805483.app912635.R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode still holds the sound type here, so the
								// permission result comes back under that same code.
								ActivityCompat.requestPermissions(Podcast_1626919764_e1c9921cc0.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// With the permission already held, the type picks the RingtoneManager type, an
			// unknown type does nothing, and the pending request is cleared either way.
			switch(type)
			{
				case RINGTONE_SOUND_TYPE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_TYPE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_TYPE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that it is not a live stream, and that a ringtone target has phone service;
	 * the first failed check shows its own toast. When all pass, the item, the playlist folder and
	 * the type go to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(com.mivorio.dev805483.app912635.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need telephony; notification and alarm sounds are still
					// allowed on devices without phone service.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.mivorio.dev805483.app912635.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; alarm is tested first, and any
	 * type other than ringtone, notification or alarm throws IllegalArgumentException, so 99 gives
	 * "Invalid type: 99".
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameResId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = com.mivorio.dev805483.app912635.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = com.mivorio.dev805483.app912635.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			nameResId = com.mivorio.dev805483.app912635.R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/**
	 * Sound types double as permission request codes, so each must stay distinct from the others
	 * and from WRITE_SETTINGS_RESULT_REQUEST_CODE and must match a case in
	 * onRequestPermissionsResult.
	 */
	private static final int RINGTONE_SOUND_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to tell that
	 * return apart from other results.
	 */
	private static final int WRITE_SETTINGS_RESULT_REQUEST_CODE = 50;
	
	/**
	 * Stores the pending type and track, then asks the user to confirm before opening the system
	 * screen where this app can be allowed to modify system settings; the answer returns through
	 * onActivityResult with WRITE_SETTINGS_RESULT_REQUEST_CODE. Cancelling, the negative button or
	 * dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		String message = getString(com.mivorio.dev805483.app912635.R.string.write_settings_permission_request);

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI narrows the settings screen to this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT_REQUEST_CODE);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Maps the request code back to a sound type and applies it to the saved track when the first
	 * result is a grant; an empty result array counts as denied. Pending state is cleared for
	 * every code, including ones passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_SOUND_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_TYPE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Below API level M the permission is granted at install, so true is returned without calling
	 * Settings.System.canWrite, which only exists from that level.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Inflates the list menu, pins the share item as an always-shown action or removes it, and
	 * keeps or removes the refresh item according to needRefreshAction. A spinner requested before
	 * the menu existed, recorded in progressWhenReady, starts here once refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOptionVisible)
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

		{
			if (needRefreshAction)
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (progressWhenReady)
					showRefreshProgress();
			}
			else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Shows go-to-current-track only when the player is on this screen's playlist and the list has
	 * a current index; it is worked out again each time the menu is invalidated, such as after the
	 * service connects or a playlist loads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (playlistIsPlaying && currentTrackIndex != -1)
					visible = true;
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that build an intent leave it in intent and the shared tail starts it; super only runs
	 * when no case claimed the item, which includes both shuffle items and the repeat items when
	 * there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			// Opens the episode screen on the playing track when this list is the one playing;
			// otherwise a toast says there is no current track, and the item still counts as
			// handled.
			case R.id.goto_current_track:
			{
				boolean gotCurrentTrack = false;
				if (playlist != null && audioService != null)
				{
					boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (playlistIsPlaying && currentTrackIndex != -1)
					{
						intent = new Intent(this, Podcast_1626919764_e1c9921cc0_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TRACK_INDEX_KEY, currentTrackIndex);
						Podcast_1626919764_e1c9921cc0_PlaylistManager.setPlaylist(playlist);
						gotCurrentTrack = true;
						handled = true;
					}
				}
				if (!gotCurrentTrack)
				{
					Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first because the expanded playlist is installed
				// through updateAdapter, which restores that position.
				saveScrollPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919764_e1c9921cc0");
				handled = true;
				break;
			}
			case R.id.share:
			{
				// The message prefers the player's now-playing text plus the current item's URI
				// while the service is active, then a description of this list's current item, and
				// finally a listening-to line with the app name when neither gave anything.
				// Now-playing text equal to the no-track string is skipped.
				String message = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.mivorio.dev805483.app912635.R.string.no_track)))
						message = getString(com.mivorio.dev805483.app912635.R.string.listening_to, nowPlayingText);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}
				if (message.length() == 0)
				{
					String appName = AppUtils.getAppName(this, sourceId);
					message = getString(com.mivorio.dev805483.app912635.R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Repeat items need a playlist and show no toast, since the message passed is null.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Menu shuffle choices pass a null message, so setShuffleMode changes the mode
				// without a toast.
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
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			default:
				break;
		}
		if (intent != null)
		{
			startActivity(intent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the two dialogs each time they are shown: the info dialog copies the trackInfo fields
	 * into its rows, and the progress dialog starts the lookup that later fills those fields. Live
	 * streams use StreamInfoTask, assets use AssetInfoTask with a descriptor opened from the app's
	 * assets, and other items use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// trackInfoView is inflated in onCreateDialog, so it is null until the dialog has
				// been created once.
				if (showingTrackInfo && trackInfoView != null)
				{
					// update the contents of the dialog
					int headingId, lineId, viewId;

					TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev805483.app912635.R.string.track_has_no_title));
					
					headingId = com.mivorio.dev805483.app912635.R.id.artist_heading;
					lineId = com.mivorio.dev805483.app912635.R.id.artist_line;
					viewId = com.mivorio.dev805483.app912635.R.id.artist_text;
					setMetadataContent(headingId, lineId, viewId, trackInfoArtist);
	
					headingId = com.mivorio.dev805483.app912635.R.id.album_heading;
					lineId = com.mivorio.dev805483.app912635.R.id.album_line;
					viewId = com.mivorio.dev805483.app912635.R.id.album_text;
					setMetadataContent(headingId, lineId, viewId, trackInfoAlbum);

					headingId = com.mivorio.dev805483.app912635.R.id.year_heading;
					lineId = com.mivorio.dev805483.app912635.R.id.year_line;
					viewId = com.mivorio.dev805483.app912635.R.id.year_text;
					setMetadataContent(headingId, lineId, viewId, trackInfoYear);
					
					headingId = com.mivorio.dev805483.app912635.R.id.shoutcast_heading;
					lineId = com.mivorio.dev805483.app912635.R.id.shoutcast_line;
					viewId = com.mivorio.dev805483.app912635.R.id.shoutcast_text;
					setMetadataContent(headingId, lineId, viewId, trackInfoShoutcast);
					
					headingId = com.mivorio.dev805483.app912635.R.id.description_heading;
					lineId = com.mivorio.dev805483.app912635.R.id.description_line;
					viewId = com.mivorio.dev805483.app912635.R.id.description_text;
					// The scroll position is restored only when the description row is shown;
					// posting delays the scroll until after the view has been laid out.
					if (setMetadataContent(headingId, lineId, viewId, trackInfoDescription))
					{
						// restore the saved scroll position of the description
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG:
			{
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					// A live stream whose URI equals lastBadHtml skips the fetch and shows the
					// info dialog with empty track info at once.
					if (item.type.isLiveStream())
					{
						if (differsFromLastBadHtml(item.uri))
						{
							trackInfoItem = item;
							Podcast_1626919764_e1c9921cc0_ShowTrackInfoListener callback = new Podcast_1626919764_e1c9921cc0_ShowTrackInfoListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						trackInfoItem = item;
						Podcast_1626919764_e1c9921cc0_TrackInfoLoadedListener callback = new Podcast_1626919764_e1c9921cc0_TrackInfoLoadedListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								// Asset paths are relative to the playlist's folder when it has
								// one; a uri ep1.mp3 with folder audio opens audio/ep1.mp3.
								String item_path = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									item_path = folder + "/" + item_path;
								AssetFileDescriptor afd = getAssets().openFd(item_path);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending lookup is cleared and
								// the fallback runnable is posted to the main handler, so it runs
								// after dialog preparation returns.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								Handler trackInfoReadyHandler = mainHandler;
								if (trackInfoReadyHandler != null)
								{
									trackInfoReadyHandler.post(new Podcast_1626919764_e1c9921cc0_TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to look up, the error runnable is posted rather than run
					// inline, so it executes after onPrepareDialog returns.
					Handler trackInfoReadyHandler = mainHandler;
					if (trackInfoReadyHandler != null)
					{
						trackInfoReadyHandler.post(new Podcast_1626919764_e1c9921cc0_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	// shows a metadata row if it has content, hides it otherwise; returns whether the text was set
	private boolean setMetadataContent(int headingId, int lineId, int viewId, String content)
	{
		// All three views are looked up on each call, and any the layout lacks are skipped. Empty
		// text hides the heading, line and value views together so no heading is left without a
		// value.
		View headingView = trackInfoView.findViewById(headingId);
		View lineView = trackInfoView.findViewById(lineId);
		TextView view = (TextView)trackInfoView.findViewById(viewId);
		if (content == null || content.length() == 0)
		{
			if (headingView != null)
				headingView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
			return false;
		}
		if (headingView != null)
			headingView.setVisibility(View.VISIBLE);
		if (lineView != null)
			lineView.setVisibility(View.VISIBLE);
		if (view != null)
		{
			view.setText(content);
			view.setVisibility(View.VISIBLE);
			return true;
		}
		// Returns false when the value view is missing even though there is content, so the
		// description scroll restore only runs when text was really set.
		return false;
	}

	/**
	 * Builds each dialog once; the framework keeps it and later showings only go through
	 * onPrepareDialog, which is why removeDialog is needed when a fresh instance is wanted.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.mivorio.dev805483.app912635.R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup with interruption and
				// removes the dialog so its next showing builds a new one; with no running task
				// nothing else happens.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog,
				// setMetadataContent and onSaveInstanceState can reach its rows.
				trackInfoView = layoutInflater.inflate(com.mivorio.dev805483.app912635.R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both ways of closing the dialog clear showingTrackInfo, so a later
							// recreation does not reopen it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Puts a playlist built from this list's id, modes and detail class into the manager's static
	 * slot, then asks the manager service to expand it from the four track resource arrays and
	 * save the result to this screen's JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR
	 * in PlaylistManagerReceiver, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919764_e1c9921cc0_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast_1626919764_e1c9921cc0/podcast_playlist_156";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0_Episode";
		Podcast_1626919764_e1c9921cc0_PlaylistManager.setPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919764_e1c9921cc0_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager service to load this screen's saved JSON playlist with a maximum age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.action.LOAD", null, this, Podcast_1626919764_e1c9921cc0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919764_e1c9921cc0_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Expands the refresh action view at once if the menu item exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Clears the deferred request too, so a spinner asked for before the menu existed is not
	 * started later.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id; the cancel
	 * listener covers dismissal without a button, such as the back key.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, listener)
        	.setNegativeButton(android.R.string.cancel, listener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The list to save goes through the manager's static slot, so it is set before the service is
	 * started; completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.action.SAVE", null, this, Podcast_1626919764_e1c9921cc0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919764_e1c9921cc0_playlist.json");
		Podcast_1626919764_e1c9921cc0_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// keeps the current track and state of the audio service when a new playlist arrives
	private void syncPlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. When the service's list differs from
		// the screen's current list, the new list only takes over if it matches the service's, and
		// then its current index is set to the service's track, searched by item and then by URI
		// when the service's own index does not point at the playing item.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list says index 2 but the player holds a different
					// item, which is at index 5 of the new list; index 2 fails areSame, indexOf
					// finds 5, and the new list's current index becomes 5. An index that stays -1
					// leaves it unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes the player's state, which populateContextMenu reads through
				// playlist.state.
				newPlaylist.state = audioService.getState();
			}
			// Reached unless the early return fired; the service then plays from the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Wraps the play intent for a later start of AudioService, such as when a download-and-play
	 * finishes; the caller passes a fresh request code so each pending intent stays separate
	 * instead of matching an earlier one.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Packs what the service needs to play without this screen: track index, player type, playlist
	 * id, the manager's action prefix, an optional title, and a PendingIntent that reloads the
	 * saved JSON playlist. The load PendingIntent gets its own id from IdGenerator for the same
	 * reason.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919764_e1c9921cc0_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);

		Intent loadIntent = Podcast_1626919764_e1c9921cc0_PlaylistManager.buildLoadIntent(context, "Podcast_1626919764_e1c9921cc0_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by the
	 * track-info code run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Passed to AppUtils.getAppName for the share fallback text; starts at -1.
	 */
	int sourceId = -1;

	// dialog resources
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	// this is used to save instance state
	AudioItem trackInfoItem;
	// remembers whether the track info dialog is showing so it can be restored
	boolean showingTrackInfo;

	/**
	 * The lookup running for the progress dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed, and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Texts for the info dialog rows, filled by showTrackInfo and saved so a recreated screen can
	 * show the dialog again without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Description scroll offset in pixels, read from the dialog's scroll view in
	 * onSaveInstanceState and applied again in onPrepareDialog; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// used to detect duplicate fetches of broken HTML
	volatile String lastBadHtml;

	/**
	 * Builds the share text: the title, then artist, album and a short date in parentheses for the
	 * parts present, then the URI; an item without a title falls back to its URI alone. The result
	 * is always wrapped in the listening_to string. Example: title T with album A and no artist or
	 * date gives "T (A) " followed by the URI.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasDate)
				{
					message = title + " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasDate)
						{
							Date dateObject = DateParser.parse(date);
							message += ", " + DateUtils.formatDateTime(Podcast_1626919764_e1c9921cc0.this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasDate)
						{
							Date dateObject = DateParser.parse(date);
							message += ", " + DateUtils.formatDateTime(Podcast_1626919764_e1c9921cc0.this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasDate)
					{
						Date dateObject = DateParser.parse(date);
						message += DateUtils.formatDateTime(Podcast_1626919764_e1c9921cc0.this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					message += ")";
				}
				if (message.length() > 0)
					message += " ";
				message += item.uri;
			}
			else
			{
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					message = item.uri;
			}
		}
		message = getString(com.mivorio.dev805483.app912635.R.string.listening_to, message);
		return message;
	}

	// The steps the track-info helpers (..._TrackInfoLoadedListener...) take around filling the fields.

	// Ends the lookup, so onSaveInstanceState no longer stores a pending fetch.
	void resetTrackInfoState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The info dialog opens at its top.
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	void refreshTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Takes a finished lookup and, on the main handler, swaps the progress dialog for the info
	 * dialog. Without metadata, null or TrackInfo2.empty(), only the item title is used; with
	 * metadata the stream title follows after a blank line and lines of status, listener counts
	 * and bitrate fill the shoutcast row. Artist, album and year are always blanked, which hides
	 * those rows.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2)
	{
		// The task and item are cleared before posting so onSaveInstanceState no longer records a
		// lookup in progress.
		trackInfoTask = null;
		trackInfoItem = null;
		final Handler trackInfoReadyHandler = mainHandler;
		if (trackInfoReadyHandler != null)
		{
			trackInfoReadyHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						{
							String NL = System.getProperty("line.separator");
							String title = item.title;
							String metadataTitle = trackInfo2.getTitle();
							// Example: item title Show and stream title Song give Show, two line
							// separators, then Song; an empty stream title leaves just Show.
							if (metadataTitle.length() > 0)
							{
								trackInfoTitle = title + NL + NL + metadataTitle;
							}
							else
								trackInfoTitle = title;
							StringBuilder builder = new StringBuilder();

							// A non-zero status reads as online, zero as offline.
							builder.append(getString(trackInfo2.status != 0 ? com.mivorio.dev805483.app912635.R.string.metadata_status_online : com.mivorio.dev805483.app912635.R.string.metadata_status_offline));
							builder.append(NL);

							int currentListeners = trackInfo2.currentListeners, uniqueListeners = trackInfo2.uniqueListeners;
							builder.append(getString(com.mivorio.dev805483.app912635.R.string.metadata_current_listeners, currentListeners, uniqueListeners));
							builder.append(NL);

							int peakListeners = trackInfo2.peakListeners;
							builder.append(getString(com.mivorio.dev805483.app912635.R.string.metadata_peak_listeners, peakListeners));
							builder.append(NL);

							int maxListeners = trackInfo2.maxListeners;
							builder.append(getString(com.mivorio.dev805483.app912635.R.string.metadata_max_listeners, maxListeners));
							builder.append(NL);
							int bitrate = trackInfo2.bitrate;
							builder.append(getString(com.mivorio.dev805483.app912635.R.string.metadata_bitrate, bitrate));

							trackInfoShoutcast = builder.toString();
						}
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the rows
					// on this showing.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when a service is bound and its playlist matches this screen's; prev and next use
	 * it to choose between commanding the player and moving the list's own current index.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A null value counts as not differing, so a null URI never starts a stream fetch.
	 */
	private boolean differsFromLastBadHtml(String currentHtml)
	{
		return (currentHtml != null && !currentHtml.equals(lastBadHtml));
	}

	/**
	 * The stored path goes through the cache service's getFilePath before File.exists is checked;
	 * a missing service or empty path counts as no file.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String cachePath)
	{
		return audioCacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(audioCacheService.getFilePath(cachePath)).exists();
	}

	/**
	 * Lower-cases the type name, giving "podcast_event".
	 */
	private static String getEventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Transport buttons: play always hands this screen's playlist to the service and plays its
	 * current index, while prev and next go to the player only when it is on this list, and
	 * otherwise just move this list's current index and redraw. The shuffle and repeat indicators
	 * step through modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919764_e1c9921cc0");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator has two states: SEQUENTIAL becomes SHUFFLE and anything
				// else becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : currentShuffleMode();
				Playlist.ShuffleMode newShuffleMode;
				String toastMessage;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(com.mivorio.dev805483.app912635.R.string.audio_shuffle_is_on);
				}
				else
				{
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(com.mivorio.dev805483.app912635.R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newShuffleMode, toastMessage);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step; a null mode or missing playlist counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						String toastMessage = getString(com.mivorio.dev805483.app912635.R.string.repeating_current_song);

						setRepeatMode(newRepeatMode, toastMessage);
						break;
					}
					case ALL_TRACKS:
					{
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
						String message = getString(com.mivorio.dev805483.app912635.R.string.repeat_is_off);

						setRepeatMode(newRepeatMode, message);
						break;
					}
					case ONE_TRACK:
					{
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String message = getString(com.mivorio.dev805483.app912635.R.string.repeating_all_songs);

						setRepeatMode(newRepeatMode, message);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Refresh action item from the last menu creation, or null when the menu is not built or the
	 * item was removed; showRefreshProgress and hideRefreshProgress act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady defers a spinner until the menu exists, and needRefreshAction decides
	 * whether the refresh item is kept; both survive recreation through the saved state.
	 */
	private boolean progressWhenReady, needRefreshAction;

	/**
	 * Sets up the list, restores dialog and refresh state from a saved bundle, reads an autoplay
	 * index only on a fresh launch, and picks the playlist source: if the manager is not already
	 * loading or expanding, an expandable playlist is loaded from its saved file and a plain one
	 * is built from resources at once; otherwise the manager's next broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev805483.app912635.R.string.Podcast_1626919764_e1c9921cc0_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean resuming = savedInstanceState != null;
		boolean gettingTrackInfo = false;

		if (resuming)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			// A dialog that was showing still needs its info, and a saved in-progress item counts
			// too; either makes the playlist load below ignore age.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setStatusText(statusText);
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch; after recreation the index stays -1 so the
		// track is not started again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		pendingAutoPlay = false;

		boolean haveEmbeddedPlaylist = Podcast_1626919764_e1c9921cc0_PlaylistManager.isLoadingOrExpanding(this);
		if (!haveEmbeddedPlaylist)
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_types, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// a restored track info dialog loads the saved playlist regardless of its age
				boolean cacheOnly = false;
				if (showingTrackInfo || gettingTrackInfo)
					cacheOnly = true;

				// Example: normally the saved copy may be 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day, old; with cacheOnly the age passed is 0.
				final int MILLISEC_PER_DAY = 24 * 60 * 60 * 1000;
				final int DEFAULT_EXPANSION_TIMESTAMP_DELTA = MILLISEC_PER_DAY;
				long expansionTimestampDelta = DEFAULT_EXPANSION_TIMESTAMP_DELTA;
				if (cacheOnly)
					expansionTimestampDelta = 0;
				loadPlaylist(expansionTimestampDelta);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast_1626919764_e1c9921cc0/podcast_playlist_156";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
					.fromResources(this, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_files, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_titles, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_descriptions, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0_Episode";
				playlist = resourceBuilder.build();

				// A resource-built list is ready at once, so updateAdapter can install it and run
				// any autoplay without waiting for a broadcast.
				updateAdapter();
			}
		}
		else
		{
			// On recreation the saved flags are kept; on a fresh launch they are computed again
			// from the resources.
			if (!resuming)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_types, com.mivorio.dev805483.app912635.R.array.Podcast_1626919764_e1c9921cc0_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is mid-expansion the spinner is requested now, and it appears once
			// the menu is built.
			boolean refreshing = Podcast_1626919764_e1c9921cc0_PlaylistManager.isExpanding(this);
			if (refreshing)
				showRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();       
	}

	/**
	 * Applies the mode to the player and this list, stores its name under REPEAT_MODE in a private
	 * preferences file with a synchronous commit, and shows the message, if any, through the
	 * shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty message changes the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list is changed separately only when it is a different object; when both
		// share one instance, the shuffle above already covers it.
		if (servicePlaylist != null && servicePlaylist != playlist)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				servicePlaylist.shuffle();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PROGRESS_READY_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Saves the info dialog state, including a pending lookup item so onCreate can treat the
	 * lookup as still needed, plus the refresh flags and status text. The description scroll
	 * offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(PROGRESS_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info lookup with interruption and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Undoes what onStart set up, in order: save an expandable playlist unless the manager is
	 * already saving or expanding, cancel the cache refresh, unbind the player, detach the cache
	 * from the adapter, save the cache and unbind it, then unregister all four receivers. The
	 * cache is saved while the service reference is still set, since it is nulled right after
	 * unbinding.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast_1626919764_e1c9921cc0_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// detach the cache status from the adapter
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStatus((AdLoader)null);

		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheConnected)
		{
			unbindService(audioCacheConnection);
			audioCacheConnected = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		{
			titleView = null;
			seekBar = null;
		}

		hideRefreshProgress();
	}
	
	/**
	 * Binds the player with a START intent and starts and binds the cache service, each unless
	 * already bound or binding; an already bound cache reloads the shared and screen cache files
	 * instead. Each receiver is registered only while its field is null, which onStop restores, so
	 * every start after a stop registers fresh receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		PlayerType preferredPlayerType = PodcastPreferences.getPlayerType(this);
		this.preferredPlayerType = preferredPlayerType;

		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			// bind to the service, passing the player type extra
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheConnected && !audioCacheBinding)
		{
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheConnected && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919764_e1c9921cc0_cache.dat");
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the first fully visible row so the list reopens there.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * When the screen comes back from the background, an expandable list is refreshed according to
	 * the manager's last status: EXPANDED triggers a new expansion, SAVED a load of the saved file
	 * with the one-day age limit, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1626919764_e1c9921cc0_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final int MILLISEC_PER_DAY = 24 * 60 * 60 * 1000;
				final int DEFAULT_EXPANSION_TIMESTAMP_DELTA = MILLISEC_PER_DAY;
				int expansionTimestampDelta = DEFAULT_EXPANSION_TIMESTAMP_DELTA;
				loadPlaylist(expansionTimestampDelta);
			}
		}
	}

	/**
	 * Stores the text for saved state even when no title view can be found.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			int titleViewId = com.mivorio.dev805483.app912635.R.id.track_title;
			titleView = (TextView)findViewById(titleViewId);
		}
		if (titleView != null)
			titleView.setText(text);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int darkVibrant)
	{
		// keep the previous color if no swatch color was found
		if (vibrant != -1)
			toolbarColor = vibrant;
	}

	/**
	 * Builds a row's context menu; the group id of each item names the action and the item id
	 * carries the track index, which onContextItemSelected decodes. Remote tracks not yet
	 * downloaded get download, cancel, stream, pause, stop and rewind items from their cache
	 * status and the player; other tracks get play, pause, stop, rewind and delete. Cache-related
	 * items need a connected cache service.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex)
	{
		// get title from selected item
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				boolean isCurrent;
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						String fromUri = item.uri;
						CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
						// Example: a QUEUED track is already on its way into the cache, so neither
						// download item appears; a NONE track gets both, and a STREAMING track
						// gets only the plain download item.
						boolean notInCache = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;

						if (notInCache)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading)
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					
					String fromUri = item.uri;
					CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
					if (canStream)
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

					isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrent && audioService.isPlaying())
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					// Stop and rewind for the current track follow the player; for other tracks
					// rewind appears only when the cache holds a saved position above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getPosition(item.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					// For local or downloaded tracks the list's own state, which syncPlaylist
					// copies from the player, decides the items: play unless this is the current
					// track and playing, pause while playing or preparing, stop unless stopped.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else
					{
						int position = audioCacheService.getPosition(item.uri);
						if (position > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isDownloaded(item.uri))
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
			// Share is added for any valid row, even without a cache service.
			if (shareMenuEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Each flag gates a context action in onContextItemSelected; the ringtone, notification and
	 * alarm flags start false, so those groups do nothing unless they are turned on.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
	 */
	private boolean shareOptionVisible = true;

	/**
	 * Decodes the group id chosen in populateContextMenu into an action and the item id into the
	 * track index; every known group counts as handled even when its guard skips the work, and
	 * unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int currentTrackIndex = item.getItemId();
		// An item id of -1 is never a row index from populateContextMenu, so such an item goes to
		// super.
		if (currentTrackIndex != -1)
		{
			Intent intent;
			
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Group 6 starts a track info lookup: the item is remembered and preparing the
				// progress dialog launches the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(currentTrackIndex);
						if (selectedItem != null)
						{
							trackInfoItem = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

					break;
				// Sound groups check the system write-settings permission first; without it the
				// user is sent to the settings screen and the request resumes in onActivityResult.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(RINGTONE_SOUND_TYPE, currentTrackIndex);
						else
							requestWriteSettingsPermission(RINGTONE_SOUND_TYPE, currentTrackIndex);
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(NOTIFICATION_SOUND_TYPE, currentTrackIndex);
						else
							requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, currentTrackIndex);
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(ALARM_SOUND_TYPE, currentTrackIndex);
						else
							requestWriteSettingsPermission(ALARM_SOUND_TYPE, currentTrackIndex);
					}
					break;
				case 15:
					playTrackAt(currentTrackIndex);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919764_e1c9921cc0");
					break;
				case 11:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(currentTrackIndex);
						if (selectedItem != null)
						{
							if (selectedItem.isRemote() && !selectedItem.type.isLiveStream())
							{
								// Download-and-play builds a play PendingIntent with a fresh
								// request code and gives it to the cache service for autoplay;
								// without a bound cache the same request goes as a DOWNLOAD intent
								// with AUTOPLAY extras.
								int requestCode = IdGenerator.nextId();
								PendingIntent playIntent = createPlayPendingIntent(this, playlist, currentTrackIndex, selectedItem.title, requestCode);
								if (playIntent == null)
								{
									Toast.makeText(Podcast_1626919764_e1c9921cc0.this, com.mivorio.dev805483.app912635.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
								else
								{
									if (audioCacheService != null)
									{
										audioCacheService.downloadWithOptions(selectedItem.uri, false, true, playIntent);
									}
									else
									{
										intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}

									getEventPrefix();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast_1626919764_e1c9921cc0");
								}
							}
						}
					}
					break;
				}
				case 14:
				{
					playTrackAt(currentTrackIndex);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919764_e1c9921cc0");
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(currentTrackIndex);
						if (selectedItem != null)
						{
							if (selectedItem.isRemote() && !selectedItem.type.isLiveStream())
							{
								// Without a bound cache the download request is sent as a
								// started-service intent, so it still reaches the service between
								// onStop and the next bind.
								if (audioCacheService == null)
								{
									intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
									audioCacheService.download(selectedItem.uri, false);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(currentTrackIndex);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop only act when the row is the player's current track in
						// this playlist; otherwise the item is still reported as handled.
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackIndex);
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setPlaylistChanged(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackIndex);
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setPlaylistChanged(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Rewind seeks the player to 0 for the current track and, for any track,
						// calls setProgress2 with 0 for its URI when the cache is bound; the list
						// is redrawn only when one of these ran.
						boolean trackSet = false;
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackIndex);
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setPlaylistChanged(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(currentTrackIndex), 0);
							trackSet = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(currentTrackIndex), 0);
							trackSet = true;
						}
						if (trackSet)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 4:
				{
					// The share row sends describeItem's text as plain text with ACTION_SEND; a
					// missing playlist or item shows an error toast instead.
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(currentTrackIndex);
							if (selectedItem != null)
							{
								String message = describeItem(selectedItem);
								if (message.length() == 0)
								{
									String appName = AppUtils.getAppName(this, sourceId);
									message = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(currentTrackIndex);
						if (selectedItem != null)
						{
							// Delete goes through the bound cache when there is one and otherwise
							// as a DELETE intent to the cache service.
							if (audioCacheService == null)
							{
								intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
							else
								audioCacheService.deleteFile(selectedItem.uri);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Creates the PlaylistAdapter2 on first use, passing this screen three times as its listeners,
	 * or points the existing one at the current playlist and cache. It then restores the saved
	 * scroll position and, when the service is bound, runs a pending autoplay only if the player
	 * is stopped, or paused on another playlist.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919764_e1c9921cc0);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheStatus(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				// Example: a player paused on this same list keeps its track; paused on another
				// list or stopped, it starts the requested track. The request is cleared either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrackAt(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Reads the index from this activity's private preferences; the default is 0, so a first visit
	 * starts at the top.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int firstPosition = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstPosition);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the list's play
	 * state and current index, in the same preferences restoreScrollPosition reads.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The most recently started refresh; onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Extra key for the track index handed to the episode screen.
	 */
	private static final String TRACK_INDEX_KEY = "TRACK_INDEX";
}
