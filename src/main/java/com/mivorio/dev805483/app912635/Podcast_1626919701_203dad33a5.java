/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * delete, rewind, share or set episodes as ringtone, notification or alarm sounds. The playlist
 * either comes straight from resource arrays or, when those arrays mark it as expandable, from the
 * playlist manager service, which hands it back through its static current-playlist slot and a
 * local broadcast. onStart binds the audio playback service and the audio cache service and
 * registers four local receivers. onStop saves state and undoes all of it, so the service fields
 * are only usable between those two calls. CacheRefreshTask reconciles each item's cache record
 * with the files on disk and with the player's state, then redraws the list. Track info is fetched
 * when the progress dialog is prepared, and helper callbacks then fill the trackInfo fields and
 * show the info dialog.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.content.ContextCompat;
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

/**
 * The adapter is built with this activity as its click, context-menu and ad listeners, so row taps
 * and long-presses come back to onItemClick and onCreateContextMenu.
 */
public class Podcast_1626919701_203dad33a5 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	// =============================================================================================
	// Constants
	// =============================================================================================

	private static final String SP_ACTIVITY_PREFS_NAME = // FULLY QUALIFIED CLASS NAME WITHOUT TRAILING DOTS
		"com.mivorio.dev805483.app912635.SoundBoardActivity";

	// File name of this podcast's own audio cache
	private static final String RINGTONE_CACHE_FILENAME = "Podcast_1626919701_203dad33a5_cache.dat";

	// Key for getting and saving the playlist to the JSON cache
	private static final String PLAYLIST_FILENAME = "Podcast_1626919701_203dad33a5_playlist.json";

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while track info is being looked up; preparing it in onPrepareDialog
	 * is what starts the lookup.
	 */
	private static final int DIALOG_EXPANDING = 3;

	// Permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 double as the ringtone-type selector held in pendingType, so
	 * onRequestPermissionsResult can map a returned request code back to a RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; it differs from 1 to 3 so
	 * onActivityResult can tell that screen's result apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu group IDs
	private static final class MenuGroup
	{
		/**
		 * Each context menu item carries its action in the group id and the list position in the
		 * item id; onContextItemSelected reads both back.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION = 2;
		static final int SET_ALARM = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_AND_PLAY = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int STREAM = 14;
		static final int PLAY = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int REWIND = 18;
		static final int DELETE = 19;
	}


	// =============================================================================================
	// Override fields
	// =============================================================================================

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	// =============================================================================================
	// Static fields
	// =============================================================================================

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Shared by every instance; when false the context menu offers no download entries.
	 */
	private static boolean allowDownloads = true;

	// =============================================================================================
	// Non-static Fields
	// =============================================================================================

	// Broadcast stuff
	private LocalBroadcastManager localBroadcastManager;

	// Ringtone stuff
	private SetRingtoneReceiver ringtoneReceiver;

	// Audio service stuff
	private AudioService audioService;
	/**
	 * Created and registered in onStart, unregistered and cleared in onStop, so a null value means
	 * the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Audio cache service stuff
	private AudioCacheService cacheService;
	/**
	 * Same lifecycle as the audio receiver: registered in onStart only when null, unregistered and
	 * nulled in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Cleared when the cache service disconnects, and the adapter's loader is cleared at the same
	 * moment.
	 */
	private AdLoader adLoader;

	// Playlist management stuff
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the latest refresh task so onStop can cancel it; startCacheRefresh replaces it on each
	 * call.
	 */
	private CacheRefreshTask cacheRefreshTask;

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics title comes from the same string resource used for the toolbar title in
		// onCreate.
		return getString(R.string.Podcast_1626919701_203dad33a5_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }


	// Data retained on configuration change
	private View dialogView;
	/**
	 * Vertical scroll of the info dialog, read from the scroll view in onSaveInstanceState and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the info dialog's rows; onPrepareDialog hides a row whenever its string
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null only while a lookup is pending, and it is
	 * saved in the bundle so a recreated activity resumes the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live item's URI in isNewHtml; volatile so a write made on another thread
	 * is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text put in the track title view, saved and restored so an error message survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist the manager must load or expand; it
	 * decides whether onRestart refreshes and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh action.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * May be replaced by the audio service's own Playlist instance when both describe the same
	 * list, so both sides then share one object's index and modes.
	 */
	private Playlist currentPlaylist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * Passed to AppUtils.getAppTitle when no track description is available for sharing.
	 */
	int shareSource = -1;
	/**
	 * Together with pendingTrackIndex, holds a ringtone request across a permission prompt; -1
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so repeated mode toggles replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	private int lastX = -536870913;
	private int lastY = -536870913;
	/**
	 * The bound and binding flags together stop onStart from binding the audio service a second
	 * time while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Same pairing for the cache service; onStop clears both when it unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * These three flags gate the SET_RINGTONE, SET_NOTIFICATION and SET_ALARM handlers; with false
	 * nothing happens for that menu group.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;

	// Show share items based on preferences
	private boolean shareEnabled = true;

	// Show the share action in the toolbar
	private boolean showShareAction = true;

	// Blinks the current time display
	private boolean blinkOn = false;
	/**
	 * A no-argument Handler attaches to the Looper of the thread that creates the activity, so
	 * posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Store full configuration state here
	private int rotation = -1;

	// Track to start playing when the activity is launched with one
	private int autoPlayTrack = -1;

	/**
	 * Each run flips the current time view between visible and invisible, so repeated runs make it
	 * blink.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is looked up lazily, so ticks before the first setCurrentTime call do
			// nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing is drawn and the loop ends when the service is unbound or the seek bar has
			// been cleared by onStop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 from the service shows as "0:00" instead of being
					// formatted.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reposts itself one second later only while the service is
					// playing, so the updates stop by themselves on pause or stop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast_1626919701_203dad33a5.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};



	// =============================================================================================
	// Nested classes
	// =============================================================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the audio service's local broadcasts and reflects them in the list, seek bar
		 * and title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist is the same as this screen's,
			// so another list's playback does not move this seek bar.
			if (!isCurrentPlaylistPlaying())  return;

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				// Redraw to update button state, etc.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// A full redraw lets every row re-read its play or pause state.
				if (adapter != null)  adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				// Change the displayed time
				if(seekBar != null)
				{
					// A missing position extra reads as 0 and shows as the start of the track.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				// Tell the user something very bad happened
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				// The error text goes through setTrackTitle, so it is also kept in statusText and
				// survives recreation.
				if (message != null)  setTrackTitle(message);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the cache service's local broadcasts; these arrive only between onStart and
		 * onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Change the displayed stream status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// A status change may concern any row, so the whole list is redrawn.
				if (adapter != null)  adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && currentPlaylist != null)
				{
					currentPlaylist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				// The toast appears only when the deleted file's URI belongs to one of this
				// playlist's items.
				if (fromUri != null && fromUri.length() > 0 && currentPlaylist != null
					&& currentPlaylist.indexOfUri(fromUri) != -1)
				{
					Toast.makeText(Podcast_1626919701_203dad33a5.this, R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's own cache file trigger a
				// refresh, since their records may now disagree with the files on disk.
				if (fileName != null
					&& (fileName.equals("audio_cache.dat")
					|| fileName.equals(RINGTONE_CACHE_FILENAME)))
				{
					startCacheRefresh();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)  adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					// An empty or missing message shows no toast.
					Toast.makeText(Podcast_1626919701_203dad33a5.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Runs off the UI thread, walks every playlist item and corrects its cache record, then
	 * returns whether anything changed so onPostExecute knows to redraw.
	 */
	final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... args)
		{
			// The service is copied to a local so the whole run uses one instance even if onStop
			// clears the field meanwhile.
			final AudioCacheService cacheService = Podcast_1626919701_203dad33a5.this.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null)
			{
				// Network state is read once per run, so every item in this run is judged against
				// the same online value.
				boolean isOnline = NetworkState.isOnline();
				if (audioService != null)
				{
					// When the service plays another list, AudioItem.empty() is used as the
					// playing item for the isSameAs comparisons below.
					final boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem playingItem = playingCurrent
						? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// isCancelled is checked on each pass, so a cancel from onStop ends the walk
					// at the next item.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null)  continue;

						String uri = item.uri;
						boolean current = item.isSameAs(playingItem);

						// Items with no cache record skip reconciliation but can still receive the
						// player state below.
						if (cacheService.isInCache(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							// A retained item stays retained only while the cached file exists. If
							// it is missing, retention is cleared.
							if (cacheItem.retained)
							{
								// Verify that the retained file is actually still around
								if (!isCachedFilePresent(cacheService, cacheItem.fileName))
								{
									// If not, un-retain the item's cache status
									cacheService.setRetained(uri, false);
									// Example: a retained item whose file was removed from storage
									// loses retention and the list is marked for redraw.
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Verify that the non-retained file is actually still around
								if (isCachedFilePresent(cacheService, cacheItem.fileName))
								{
									// If so, retain the item
									cacheService.setRetained(uri, true);
								}
								else
								{
									// If not, un-download the item's cache status
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								// Mark it as changed
								changed = true;
							}

							// If it is currently queued and we're connected, download it now
							CacheItem.CacheState state = cacheItem.state;
							// Queued remote items are started only while online; live sources
							// cannot be downloaded, so they stay queued.
							if (isOnline && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.source.isLive())
								{
									cacheService.download(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!playingCurrent || !current))
							{
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Reflect the player's state on the item it is playing
						if (playingCurrent && current)
						{
							CacheItem.CacheState state;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							cacheService.setStatus(uri, state);
							changed = true;
						}
					}
				}
				else
				{
					// With no bound audio service only the file checks run; no play states are
					// touched.
					int count = currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null)  continue;

						String uri = item.uri;
						if (cacheService.isInCache(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.retained)
							{
								// A retained item whose file exists needs no change, so the loop
								// moves on without setting changed.
								if (isCachedFilePresent(cacheService, cacheItem.fileName))  continue;
								cacheService.setRetained(uri, false);
							}
							else
							{
								// Non-retained items that are not DOWNLOADED are left as they are.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)  continue;
								if (isCachedFilePresent(cacheService, cacheItem.fileName))
								{
									cacheService.setRetained(uri, true);
								}
								else
								{
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							// Reached only after one of the setRetained or setStatus calls above,
							// so changed is true only when a record was written.
							changed = true;
						}
					}
				}
			}

			// False also when there is no playlist or no cache service, so onPostExecute then
			// skips the redraw.
			return changed;
		}


		@Override
		protected void onCancelled()
		{
		}


		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task does not redraw even if it changed records before stopping.
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)  adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Receives the playlist manager's broadcasts and swaps in the playlist it publishes through
	 * its static slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before currentPlaylist is replaced, so it asks whether the service was
				// on the old list or had no list at all.
				boolean restartPlay = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// Update the list with the original shuffle and repeat settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The manager's list gets this screen's shuffle mode and repeat OFF so a reload
				// does not bring back other settings.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace it with the one from the manager
				Playlist smartPlaylist = Podcast_1626919701_203dad33a5_PlaylistManager.getCurrentPlaylist();
				if (smartPlaylist != null)
				{
					currentPlaylist = smartPlaylist;

					// Update the list with the original shuffle and repeat settings
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Hand the new playlist to the audio service
					setPlaylistFromManager(currentPlaylist);

					// Recreate the adapter
					refreshAdapter();

					// Save the playlist for next time
					saveCurrentPlaylist();

					// Keep the service on this playlist if it was using it before
					if (restartPlay)
					{
						// Puts the service on the new list only when it was already using this
						// playlist or had none.
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}

					// Enable or disable the refresh action as required
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand it immediately
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except no save is sent here, since expandPlaylist asked
				// the manager to save after expanding.
				boolean restartPlay = (audioService != null)
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// Update the list with the original shuffle and repeat settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace it with the one from the manager
				Playlist smartPlaylist = Podcast_1626919701_203dad33a5_PlaylistManager.getCurrentPlaylist();
				if (smartPlaylist != null)
				{
					currentPlaylist = smartPlaylist;

					// Update the list with the original shuffle and repeat settings
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Hand the new playlist to the audio service
					setPlaylistFromManager(currentPlaylist);
					refreshAdapter();

					// Keep the service on this playlist if it was using it before
					if (restartPlay && audioService != null)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}

					// Enable or disable the refresh action as required
					supportInvalidateOptionsMenu();
				}

				// Stops the spinner even when the manager published no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
					// Only a failed expansion needs handling here: the spinner is stopped.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Connection to the audio service; it keeps the service reference and matches the service's
	 * playlist with this screen's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through a reference; its result is null-checked below
			// before use.
			AudioService audioService = (AudioService)binder.serviceReference.get();
			Podcast_1626919701_203dad33a5.this.audioService = audioService;
			serviceBound = true;

			// If the current playlist was altered, make sure the replacement is used
			if (currentPlaylist != null && audioService != null)
			{
				// A service with no playlist or an empty one is handed this screen's list and made
				// active.
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0)
				{
					// Give the service our playlist to play
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (currentPlaylist.isSamePlaylist(playlist))
				{
					// Get a reference to the playlist that is playing
					currentPlaylist = playlist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (adapter != null)  adapter.setPlaylist(playlist);
				}

				// Starts reconciling once a service reference exists, since the task reads player
				// state.
				startCacheRefresh();

				// An explicit track from the launch intent takes priority over playing the first
				// track; both flags are reset so autoplay happens once.
				if (autoPlayTrack >= 0)
				{
					// Start playing on the requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					// Start playing on the first track
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The go-to-current-track item needs the service, so the menu is rebuilt once
			// connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the stale service reference stays until onStop or onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * Connection to the audio cache service; it loads cache records and gives the service to the
	 * adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Load the shared cache and this podcast's cache
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge(RINGTONE_CACHE_FILENAME);

			// Reactivate the audio service if it is playing this playlist
			if(audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.isSamePlaylist(audioPlaylist))
				{
					// Marks the audio service active again when it is still playing this screen's
					// playlist.
					audioService.setActive(true);
				}
			}

			// Update the adapter with the new service data
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
			{
				// The adapter reads download and play states for its rows from this service.
				adapter.setCacheService(cacheService);
			}

			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Drops the ad loader from the field and from the adapter together.
			cacheBound = false;
			adLoader = null;

			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)  adapter.setAdLoader(null);
		}
	};


	/**
	 * Each caller passes a fresh request code from IdGenerator; PendingIntents with the same code
	 * and an equal intent resolve to the same object, so a shared code would reuse earlier extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
		String trackName, int requestCode)
	{
		// Create a PendingIntent to play the desired item, then pass it to the download service
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackName);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}


	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName)
	{
		// Builds a PLAY request for the audio service naming the track index, the playlist id and
		// the manager's action prefix so the service can tell which manager owns the list.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

		if(playlist != null)  intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.playlistId);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919701_203dad33a5_PlaylistManager.getActionPrefix());

		// A null or empty title is left out of the intent.
		if(trackName != null && trackName.isEmpty() == false)
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackName);

		// A PendingIntent that starts the manager's load of this podcast's playlist file travels
		// with the play request, under its own unique request code.
		Intent loadIntent = Podcast_1626919701_203dad33a5_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}



	// =============================================================================================
	// Helper methods
	// =============================================================================================

	/** Create a formatted "listening to" string describing the passed audio item.
	 * @param item The item to describe.
	 * @return A formatted string describing the passed audio item.
	 */
	private String getTrackDescription(AudioItem item)
	{
		// Builds "title (artist, album, date) uri" from whichever parts are non-empty, then wraps
		// it in the listening_to string; e.g. title "Ep 1", album "News", no artist or date gives
		// "Ep 1 (News) " followed by the URI.
		String result = "";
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
				// The brackets are added only when at least one of artist, album or date is
				// present; a bare title is used as it is.
				if (hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)  details += ", " + album;
						if (hasDate)
						{
							Date date2 = DateParser.parse(date);
							// The date string is parsed and then formatted as an abbreviated date
							// for the current locale.
							details += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasDate)
						{
							Date date2 = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date date2 = DateParser.parse(date);
						// With neither artist nor album the date stands alone inside the brackets,
						// with no leading comma.
						details += DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title = details + ")";
				}

				// Title is non-empty in this branch, so a single space always separates it from
				// the URI.
				result = (title.length() > 0) ? title + " " : title;
				result += item.uri;
			}
			else
			{
				String audioText = item.uri;
				if (audioText != null && audioText.length() > 0)
				{
					// With no title only the URI is used; with neither the result stays empty and
					// the returned text is listening_to with an empty argument.
					result = item.uri;
				}
			}
		}

		// A null item also ends here and gives listening_to with an empty argument.
		return getString(R.string.listening_to, result);
	}


	/**
	 * Runs the ringtone request at once when storage write is already granted; otherwise it
	 * prompts, keeping the request in pendingType and pendingTrackIndex until the result arrives.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex)
	{
		// Remember what to do once the storage permission is granted
		pendingType = ringtoneType;
		pendingTrackIndex = trackIndex;
		int permissionState =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			// If permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission if the user agrees
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:
								// pendingType is used as the request code, so
								// onRequestPermissionsResult can dispatch on it.
								ActivityCompat.requestPermissions(Podcast_1626919701_203dad33a5.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// No can do
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				 // No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch(ringtoneType)
			{
			case REQUEST_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Asks the playlist manager to load this podcast's saved playlist file; maxAgeMS is passed to
	 * the manager as the file's allowed age, and the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.LOAD", null, this, Podcast_1626919701_203dad33a5_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);

	}


	/**
	 * Clears the pending lookup first, so cancelling the progress dialog no longer cancels
	 * anything; the dialog work is posted to the handler so it runs on the UI thread even when
	 * called from a task callback.
	 */
	private void startTrackInfo(final AudioItem item, final TrackInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable(){
				@Override
				public void run()
				{
					// The progress dialog is removed, not dismissed, so it is rebuilt fresh for
					// the next lookup.
					removeDialog(DIALOG_EXPANDING);

					String shoutcastText;
					// Info identical to the TrackInfo.empty() instance is treated like null: title
					// only, no stream status.
					if(info != null && info != TrackInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");
						String description = info.getDescription();
						// A non-empty description follows the title after two line separators.
						if(description.length() > 0)
						{
							trackInfoTitle = item.title + lineSep + lineSep + description;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Stream status, listeners and bitrate, one per line
						shoutcastText = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSep
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					// Artist, album and year are emptied so the dialog hides those rows for this
					// item.
					Podcast_1626919701_203dad33a5.this.trackInfoShoutcast = shoutcastText;
					Podcast_1626919701_203dad33a5.this.trackInfoArtist = "";
					Podcast_1626919701_203dad33a5.this.trackInfoAlbum = "";
					Podcast_1626919701_203dad33a5.this.trackInfoYear = "";
					trackInfoDescription = item.description;
					// The dialog opens at its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}});
		}
	}

	// The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the
	// names they call.

	static void showTrackInfo(Podcast_1626919701_203dad33a5 screen, AudioItem item, TrackInfo2 info)
	{
		// Lets the track-info listener classes, which cannot call the private method, show the
		// filled dialog.
		screen.startTrackInfo(item, info);
	}

	// Ends the lookup, so a later cancel of the progress dialog does nothing.
	static void endTrackInfoLookup(Podcast_1626919701_203dad33a5 screen)
	{
		screen.pendingTask = null;
		screen.pendingItem = null;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	static void dropTrackInfoDialog(Podcast_1626919701_203dad33a5 screen)
	{
		screen.removeDialog(DIALOG_TRACK_INFO);
	}

	// The info dialog opens at its top.
	static void resetTrackInfoScroll(Podcast_1626919701_203dad33a5 screen)
	{
		screen.trackInfoScrollY = 0;
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores it under REPEAT_MODE in the
	 * activity prefs file, and toasts the given text when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification)
	{
		if(this.audioService != null)  this.audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)  currentPlaylist.repeatMode = repeatMode;

		// Save the settings to preferences
		SharedPreferences prefs = this.getSharedPreferences(SP_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously and returns only after the value is stored.
				editor.commit();
			}
		}

		// Notify the user of the state change
		if (notification != null && notification.length() > 0)
		{
			if (notification != null && notification.length() > 0)
			{
				// The one toast is created on first use and then only has its text replaced.
				if (toast == null)  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(notification);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty notification changes the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		// The service's list is updated separately only when it is a different object, so a shared
		// instance is not shuffled twice.
		if (servicePlaylist != null && servicePlaylist != currentPlaylist)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				servicePlaylist.shuffle();
			}
		}
		if (notification != null && notification.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(notification);
				toast.show();
			}
		}
	}


	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or outside reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveButtonListener)
			.setNegativeButton(android.R.string.cancel, positiveButtonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * Null gives false; otherwise true unless the string equals lastBadHtml. Example: lastBadHtml
	 * null and a URI "x" gives true.
	 */
	private boolean isNewHtml(String html)
	{
		// Is this different from the last bad html we received?
		return html != null && html.equals(lastBadHtml) == false;
	}


	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package;
	 * onActivityResult continues with the storage permission once settings can be written.
	 */
	private void setTrackPermissionRequest(final int ringtoneType, final int trackIndex)
	{
		// The Write Settings permission is required.
		{
			// Remember what to do now that we have the permission
			this.pendingType = ringtoneType;
			this.pendingTrackIndex = trackIndex;

			// Request that the user give us permission to do that
			String message = getString(R.string.write_settings_permission_request);
			showPermissionDialog(message, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case Dialog.BUTTON_POSITIVE:
						// Open the system screen for granting the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						// No can do
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				} );
		}
	}


	/**
	 * Moves the service onto the manager's new playlist while keeping its place: the new list's
	 * current index is set to the item the service is playing.
	 */
	private void setPlaylistFromManager(Playlist managerPlaylist)
	{
		if (audioService != null && managerPlaylist != null)
		{
			// If necessary, update the current index to point at the item we were on
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				// Reset the "current'ness" of all playlists
				Playlist.resetCurrent();

				// See if we're changing lists, which changes things
				boolean sameAsCurrent = currentPlaylist.sameAs(this.currentPlaylist);
				if (sameAsCurrent == false)
				{
					// If the playback tracker doesn't have this list, don't try to set it
					boolean sameAsTracker = currentPlaylist.isSamePlaylist(managerPlaylist);
					// The service is left alone when it plays a list the manager's playlist does
					// not describe.
					if (sameAsTracker == false)  return;

					// Replace the incorrect current index
					int index = currentPlaylist.getCurrentIndex();
					// When the index is -1 or points at an item other than the service's current
					// one, the item is found in the new list first by item and then by URI.
					if (index == -1 || ! AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						index = (item != null) ? managerPlaylist.indexOfItem(item) : -1;
						// Example: service item with URI "u" that no longer matches by item but
						// appears at position 3 by URI gives index 3.
						if (index == -1 && item != null)  index = managerPlaylist.indexOfUri(item.uri);
					}

					// Retain the current index
					if (managerPlaylist.isValidIndex(index))
					{
						managerPlaylist.setCurrentIndex(index);
					}
				}

				// Update the playlist state
				managerPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Make the playlist the current one
			audioService.setPlaylist(managerPlaylist);
			audioService.playerType = 2;
		}
	}


	/**
	 * Keeps the text in statusText for recreation and looks the view up lazily; onStop and
	 * playTrack clear the cached view so the next call finds it again.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if(trackTitleView == null)  trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}


	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)  currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}


	/**
	 * False for a null service or an empty name; otherwise it checks that the file at the
	 * service's path for that name exists.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}


	/**
	 * Each call starts a new task; the field keeps only the newest, which is the one onStop
	 * cancels.
	 */
	private void startCacheRefresh()
	{
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null)  cacheRefreshTask.execute();
	}


	private static String getAnalyticsEventName()
	{
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}


	/**
	 * Makes this playlist current in the service and sends a PLAY intent for the index, resuming
	 * from the cached progress when one is stored.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null)  currentPlaylist.setCurrentIndex(index);
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		// The item comes from the adapter, so the index must be an adapter position; with no
		// adapter or service nothing is played.
		AudioItem currentItem = (adapter != null)  ?  adapter.getItem(index)  :  null;
		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// If the track is cached, seek to the right place
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				String uri = currentItem.uri;
				int seekToPosition = cacheService.getProgress(uri);
				// A negative progress means no bookmark, so no seek extra is sent and playback
				// starts from the beginning.
				if (seekToPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekToPosition);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binds only when not yet bound, using the PLAY intent itself as the bind intent.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone for the ringtone type; the first failure shows a toast and stops.
	 */
	private void setTrackAs(int index, int ringtoneType)
	{
		boolean isExternalStorageAvailable = isExternalStorageMounted();
		if(isExternalStorageAvailable)
		{
			if(currentPlaylist != null)
			{
				AudioItem currentItem = null;
				if(currentPlaylist.isValidIndex(index))
				{
					currentItem = currentPlaylist.getItem(index);
				}

				if (currentItem != null)
				{
					// You can't use a stream as a ringtone - show a Toast that says why
					if(currentItem.source.isLive())
					{
						Toast.makeText(Podcast_1626919701_203dad33a5.this,
							getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones can't be set on devices without a phone
					if(!isOnCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Podcast_1626919701_203dad33a5.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Get our intent
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					// Error - no selected track
					Toast.makeText(Podcast_1626919701_203dad33a5.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast_1626919701_203dad33a5.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage mounted
			Toast.makeText(Podcast_1626919701_203dad33a5.this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType)
	{
		String name = null;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}



	// --- Interface methods --- //


	@Override
	public void onItemClick(int index)
	{
		// Ignore invalid positions
		if(index < 0)  return;

		// Launch the detail view for the selected podcast episode
		Intent intent = new Intent(this, Podcast_1626919701_203dad33a5_Episode.class);
	    // CLEAR_TOP brings back an existing episode screen instead of stacking a new one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen reads this playlist from the manager's static slot, so it must be set
		// before the launch.
		Podcast_1626919701_203dad33a5_PlaylistManager.setCurrentPlaylist(currentPlaylist);
	    // The episode screen starts through an interstitial: IntentLauncher fires the intent after
	    // the ad step.
	    AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each added item's id is the row position so onContextItemSelected can find the track;
		// invalid positions get no menu at all.
		if(currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(cacheService != null)
			{
				// Remote, non-local items without a cached file get the download branch;
				// everything else gets the play branch below.
				boolean canDownload = item != null && item.isRemote() && !item.isLocal() && !cacheService.hasCachedFile(item.uri);
				if (canDownload)
				{
					if (allowDownloads)
					{
						// Does it make sense to queue up this item for download?
						String uri = item.uri;
						CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(uri) : null;
						// Queueable only when the item is not already queued, downloading,
						// downloaded or playing.
						boolean queueable = cacheService != null
							&& status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
						if (queueable)
						{
							// Download-and-play is left out while the item is streaming, but plain
							// download is still offered.
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(MenuGroup.DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(MenuGroup.DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					boolean cancelable = false;
					String uri = item.uri;
					// Cancel appears only while a download is running.
					if (cacheService != null)  cancelable = (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
					if(cancelable)
						menu.add(MenuGroup.CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

					// Can we still stream this podcast?
					boolean streamable = false;
					String fileUri = item.uri;
					if (cacheService != null)
					{
						CacheItem.CacheState status = cacheService.getStatus(fileUri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						streamable = status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING;
					}
					if(streamable)
						menu.add(MenuGroup.STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);

					// Current means this list is the service's list and this row is its current
					// index.
					boolean playing = audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean current = playing && currentPlaylist.isCurrent(position);

					// Can we pause it?
					if(current && audioService.isPlaying())
						menu.add(MenuGroup.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);

					// Can we stop it?
					if(current && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MenuGroup.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						// Rewind is added only when the player is past the start.
						if(audioService != null && audioService.getPosition() > 0)
							menu.add(MenuGroup.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						// If track is not current & has a resume bookmark, offer rewind
						menu.add(MenuGroup.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Is it playable?
					boolean playing = audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// In this branch the play state comes from the playlist's playbackState, which
					// setPlaylistFromManager copies from the service.
					boolean current = playing && currentPlaylist.isCurrent(position);
					AudioService.PlaybackState playbackState = currentPlaylist.playbackState;
					// Play is offered unless this row is current and already playing.
					if(!current || playbackState != AudioService.PlaybackState.Playing)
						menu.add(MenuGroup.PLAY, position, Menu.NONE, R.string.audio_context_menu_play);

					// Can we pause it?
					if(current)
					{
						if(playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(MenuGroup.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}

						// Can we stop it?
						if(playbackState != AudioService.PlaybackState.Stopped)
							menu.add(MenuGroup.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

						// Is there a current track position
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MenuGroup.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						// If track is not current & has a resume bookmark, offer rewind
						menu.add(MenuGroup.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Is it deletable?
					boolean deletable = item != null && cacheService.hasCachedFile(item.uri);
					if(deletable)
						menu.add(MenuGroup.DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}

			}

			// Share is offered whether or not the cache service is bound.
			if(shareEnabled)
				menu.add(MenuGroup.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}

	}


	/**
	 * Dispatches on the group id with the row position taken from the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Items without a position id go to the framework handler.
		if(index == -1)  return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch(group)
		{
		case MenuGroup.TRACK_INFO:
			if(currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(index);
				if(audioItem != null)
				{
					// showDialog makes onPrepareDialog read pendingItem and start the lookup.
					pendingItem = audioItem;
					showDialog(DIALOG_EXPANDING);
				}
			}
			break;

		case MenuGroup.SET_RINGTONE:
			if(allowRingtone)
			{
				// With write-settings access the storage permission is checked next; without it
				// the user is sent to the write-settings screen first.
				if(canWriteSettings())  requestStoragePermission(REQUEST_RINGTONE, index);
				else  setTrackPermissionRequest(REQUEST_RINGTONE, index);
			}
			break;

		case MenuGroup.SET_NOTIFICATION:
			if(allowNotification)
			{
				if(canWriteSettings())  requestStoragePermission(REQUEST_NOTIFICATION, index);
				else  setTrackPermissionRequest(REQUEST_NOTIFICATION, index);
			}
			break;

		case MenuGroup.SET_ALARM:
			if(allowAlarm)
			{
				if(canWriteSettings())  requestStoragePermission(REQUEST_ALARM, index);
				else  setTrackPermissionRequest(REQUEST_ALARM, index);
			}
			break;

		case MenuGroup.SHARE:
			if(shareEnabled)
			{
				Intent intent = null;
				if(currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);
					if(audioItem != null)
					{
						String description = getTrackDescription(audioItem);
						// An empty description falls back to "listening to" plus the app title.
						String sharePitch = (description.length() == 0)
							? getString(R.string.listening_to, AppUtils.getAppTitle(this, shareSource)) : description;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharePitch);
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
				if(intent != null)  startActivity(intent);
			}
			break;

		case MenuGroup.DOWNLOAD_AND_PLAY:
			if(currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(index);
				if(audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
				{
					// A fresh request code keeps this PendingIntent apart from earlier play
					// requests.
					int requestCode = IdGenerator.next();
					PendingIntent playIntent = createPlayPendingIntent(this, currentPlaylist, index, audioItem.title, requestCode);
					if(playIntent != null)
					{
						if(cacheService != null)
						{
							// With a bound cache service the download is requested directly;
							// otherwise an intent starts the service with the URI, autoplay flag
							// and play intent.
							cacheService.downloadWithAutoplay(audioItem.uri, false, true, playIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						// Logs a Play event under this podcast's name.
						Analytics.sendEvent("Podcast", "Play", "Podcast_1626919701_203dad33a5");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case MenuGroup.DOWNLOAD:
			if(currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(index);
				if(audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
				{
					if(cacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						// Without a bound service the same download is requested through a start
						// intent with autoplay off.
						cacheService.download(audioItem.uri, false);
					}
				}
			}
			break;

		case MenuGroup.CANCEL_DOWNLOAD:
			if(currentPlaylist != null && cacheService != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(index);
				if(audioItem != null)  cacheService.cancelDownload(audioItem.uri);
			}
			break;

		case MenuGroup.STREAM:
		case MenuGroup.PLAY:
			// STREAM and PLAY both go through playTrack; whether audio streams or plays from cache
			// is left to the service.
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast", "Play", "Podcast_1626919701_203dad33a5");
			break;

		case MenuGroup.PAUSE:
			// Pause and stop act only when the chosen row is the service's current item in this
			// list.
			if(audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(index))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case MenuGroup.STOP:
			if(audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(index))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Rewinding the current item seeks the player to 0 and clears its bookmark; for any other
		// item only the bookmark is cleared, which needs the cache service.
		case MenuGroup.REWIND:
			if(audioService != null && currentPlaylist != null)
			{
				boolean rewound = false;
				if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if(cacheService != null)  cacheService.setProgress(currentPlaylist.getUri(index), 0);
					rewound = true;
				}
				else if(cacheService != null)
				{
					cacheService.setProgress(currentPlaylist.getUri(index), 0);
					rewound = true;
				}
				if(rewound)
				{
					// Rows show resume positions, so the list is redrawn after a rewind.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)  adapter.notifyDataSetChanged();
				}
			}
			break;

		case MenuGroup.DELETE:
			if(currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(index);
				if(audioItem != null)
				{
					if(cacheService == null)
					{
						// Without a bound cache service the delete goes through a start intent.
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						cacheService.delete(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its checks led to no action.
		return true;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean isParentReachable()
	{
		// The static checker decides whether the parent screen, given by the activity_000_classes
		// array, can be reached.
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}



	// =============================================================================================
	// onActivityResult() methods
	// =============================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// The settings screen's result code does not carry the grant, so write access is read
			// again.
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingTrackIndex != -1)
				{
					// Continues the stored request into the storage permission step.
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			}
			else
			{
				// Without write access the stored request is dropped.
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	// =============================================================================================
	// Overrides
	// =============================================================================================

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onClick(View v)
	{
		if(v == null)  return;
		int id = v.getId();
		// Play hands this playlist to the service and plays from its current index, or from 0 when
		// there is no playlist.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 2;

				// Start the service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackNumber = currentPlaylist != null  ?  currentPlaylist.getCurrentIndex()  :  0;
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackNumber);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Podcast", "Play", "Podcast_1626919701_203dad33a5");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				// Start the service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				// Start the service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service holds this list the request goes to the service; otherwise only the
			// list's own index moves and the rows are redrawn.
			if(isCurrentPlaylistPlaying())
			{
				// Start the service
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				// Start the service
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(currentPlaylist != null)
			{
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode currentShuffleMode = (currentPlaylist != null) ? currentPlaylist.shuffleMode : this.getShuffleMode();
			if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null mode read as OFF.
			Playlist.RepeatMode currentRepeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
				? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
			switch(currentRepeatMode)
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


	/**
	 * True whenever the service holds the same playlist as this screen, whether or not audio is
	 * playing at that moment.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && currentPlaylist != null &&
			currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * The framework builds each dialog once and reuses it until removeDialog, so the per-show
	 * contents are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// child views.
			dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
				    {
						showingTrackInfo = false;
				    }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_EXPANDING:
			ProgressDialog expandingProgressDialog = new ProgressDialog(this);
			dialog = expandingProgressDialog;

			expandingProgressDialog.setMessage(getString(R.string.getting_track_info));
			expandingProgressDialog.setIndeterminate(true);

			// Cancelling during a lookup cancels the task and removes the dialog so the next
			// lookup builds a fresh one.
			expandingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						Podcast_1626919701_203dad33a5.this.removeDialog(DIALOG_EXPANDING);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show the share action in the toolbar
		if(showShareAction)
		{
			// The share action is pinned to the toolbar with its icon when showShareAction is set,
			// and removed from the menu otherwise.
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Configure the share action
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded; a spinner requested
		// before the menu existed is started now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)  startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	// Called after a short delay by something loading content, like an ad
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the banner for this screen
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy()
	{
		// Cancels a running track-info lookup so it cannot post into a destroyed activity.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		if(id == R.id.preferences)
		{
			// Open the preferences screen
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		}
		else if(id == R.id.goto_current_track)
		{
			boolean valid = false;
			int index = -1;
			// Go-to-current works only when the service plays this list and it has a current
			// index; otherwise a toast says there is none.
			if(currentPlaylist != null && audioService != null) {
				// Only go to the current index if this playlist is the one playing
				valid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				index = currentPlaylist.getCurrentIndex();
			}
			if(valid && index != -1)
			{
				// Start the next activity, showing the current track's page
				Intent intent = new Intent(this, Podcast_1626919701_203dad33a5_Episode.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				// The episode screen reads the list from the manager's static slot, so it is set
				// before the launch.
				Podcast_1626919701_203dad33a5_PlaylistManager.setCurrentPlaylist(currentPlaylist);
				startActivity(intent);
			}
			else
			{
				// Display a toast to the user
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.repeat_mode_off)
		{
			if(currentPlaylist != null)
			{
				// The repeat items change the mode silently, with no toast, and are not handled
				// when there is no playlist.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
		}
		else if(id == R.id.repeat_mode_single)
		{
			if(currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
		}
		else if(id == R.id.shuffle_mode_off)
		{
			// The shuffle items apply the mode yet report unhandled, so the super implementation
			// also sees the selection.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if(id == R.id.share)
		{
			// Describe what is being listened to
			String trackName = "";
			// With a live track, the service's title (unless it is the no_track text) and the
			// item's URI describe it; otherwise the playlist's current item is described.
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String currentTitle = audioService.getCurrentTitle();
				boolean hasTrackName = currentTitle != null && currentTitle.length() > 0
					&& !currentTitle.equals(getString(R.string.no_track));
				if(hasTrackName)
					trackName = getString(R.string.listening_to, currentTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null)
				{
					if(trackName.length() > 0)
						trackName += " ";
					trackName += currentItem.uri;
				}
			}
			else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
			{
				trackName = getTrackDescription(currentPlaylist.currentItem());
			}

			String sharePitch = trackName;
			// An empty description falls back to "listening to" plus the app title.
			if(sharePitch.length() == 0)  sharePitch = getString(R.string.listening_to, AppUtils.getAppTitle(this, shareSource));

			// Create the share dialog
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharePitch);
			startActivity(intent);
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				// Start the service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.refresh)
		{
			// The scroll position is saved before the list is replaced by the expanded one.
			saveScrollPosition();

			// Refresh the current playlist
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Podcast", "Refresh", "Podcast_1626919701_203dad33a5");
		}
		else
		{
			handled = false;
		}

		// Unhandled items fall through to the super implementation.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the scroll position and current track in the activity prefs each time the screen
		// is paused.
		saveScrollPosition();
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the reused dialog's views are refreshed from the fields
		// each time.
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
				// Work is done only while the info dialog is meant to be showing and its view
				// exists.
				if(showingTrackInfo && dialogView != null)
				{
					// Fix the title
					TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
					if(titleText != null)
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Fix the artist text
					View artistHeading = dialogView.findViewById(R.id.artist_heading);
					View artistLine = dialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
					final boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
					// Each section's heading, divider and text are shown or hidden together; empty
					// fields collapse with GONE so they take no space.
					if(hasArtist)
					{
						if(artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null)  artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)  artistHeading.setVisibility(View.GONE);
						if(artistLine != null)  artistLine.setVisibility(View.GONE);
						if(artistText != null)  artistText.setVisibility(View.GONE);
					}

					// Fix the album text
					View albumHeading = dialogView.findViewById(R.id.album_heading);
					View albumLine = dialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
					final boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if(hasAlbum)
					{
						if(albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null)  albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)  albumHeading.setVisibility(View.GONE);
						if(albumLine != null)  albumLine.setVisibility(View.GONE);
						if(albumText != null)  albumText.setVisibility(View.GONE);
					}

					// Fix the year text
					View yearHeading = dialogView.findViewById(R.id.year_heading);
					View yearLine = dialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
					final boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
					if(hasYear)
					{
						if(yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null)  yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)  yearHeading.setVisibility(View.GONE);
						if(yearLine != null)  yearLine.setVisibility(View.GONE);
						if(yearText != null)  yearText.setVisibility(View.GONE);
					}

					// Fix the status text
					View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
					final boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if(hasShoutcast)
					{
						if(shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)  shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null)  shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null)  shoutcastText.setVisibility(View.GONE);
					}

					// Fix the description text
					View descriptionHeading = dialogView.findViewById(R.id.description_heading);
					View descriptionLine = dialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
					final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if(hasDescription)
					{
						if(descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null)  descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted because the text's layout is not done yet, so
							// an immediate scrollTo would have no height to scroll in.
							final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null)  descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null)  descriptionText.setVisibility(View.GONE);
					}
					break;
				}
			break;

		case DIALOG_EXPANDING:
			// Picks the lookup by item kind: live streams use the stream info task, assets read an
			// asset file descriptor, and any other item uses the remote task.
			final AudioItem trackItem = pendingItem;
			if(trackItem != null)
			{
				if(trackItem.source.isLive())
				{
					// Only query the stream again if it didn't fail with the same html before
					if(isNewHtml(trackItem.uri))
					{
						pendingItem = trackItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Podcast_1626919701_203dad33a5$TrackInfoDownloadListener(this, trackItem));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
						return;
					}
					startTrackInfo(trackItem, TrackInfo.empty());
					return;
				}

				pendingItem = trackItem;
				TrackInfoListener listener = new Podcast_1626919701_203dad33a5$TrackInfoLoadedListener(this, trackItem);
				if(trackItem.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					pendingTask = assetTask;
					try
					{
						String uri = trackItem.uri;
						String folder = currentPlaylist.folder;
						// A non-empty folder is joined to the URI; e.g. folder "pod" and URI
						// "a.mp3" give "pod/a.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch(IOException e)
					{
						// When the asset cannot be opened the lookup ends at once and a fallback
						// runnable is posted instead.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Podcast_1626919701_203dad33a5$TrackInfoFallbackRunnable(this, trackItem));
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { trackItem.uri });
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is removed
			// on the next message-loop turn and a toast says so.
			if(handler != null)
			{
				handler.post(new Podcast_1626919701_203dad33a5$TrackInfoErrorRunnable(this));
			}
			break;
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current is visible only when the service plays this list and it has a current
		// index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			boolean visible = false;
			if(currentPlaylist != null && audioService != null)
			{
				boolean valid = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				int index = currentPlaylist.getCurrentIndex();
				visible = valid && index != -1;
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode)
        {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	// Uses the stored index because the permission callback carries no track
            	// information.
            	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
        	// Unknown request codes go to the super implementation.
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the pending permission request data
        pendingType = -1;
        // Cleared after every result, granted or not, so a stale request cannot run later.
        pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expanded playlist is expanded again and a saved one is reloaded if older
		// than a day; other statuses leave the list as it is.
		if(playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Podcast_1626919701_203dad33a5_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded so onPause's reset tells a configuration change apart from leaving the screen.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The dialog state and flags written here are read back by the same keys in onCreate.
		super.onSaveInstanceState(outState);

		// Save data here
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// The key "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && dialogView != null)
		{
			final View scrollView = dialogView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				// The scroll offset is read from the live view, so the restored dialog opens where
				// the user left it.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; onStop resets both flags on unbind.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it; the application context avoids tying the start to this activity.
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null)
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge(RINGTONE_CACHE_FILENAME);
		}

		// Each receiver is registered only when null, and onStop unregisters and nulls it, so each
		// start registers it once.
		if(cacheReceiver == null)
		{
			// Receive status notifications
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)  localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if(audioServiceReceiver == null)
		{
			// Register for notifications
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)  localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if(ringtoneReceiver == null)
		{
			// Register for notifications
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)  localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Create the playlist manager receiver if necessary
		if(playlistReceiver == null)
		{
			// These are the manager's broadcasts handled by PlaylistManagerReceiver.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)  localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if(playlistExpandable && !Podcast_1626919701_203dad33a5_PlaylistManager.isSavingOrExpanding(this))
			saveCurrentPlaylist();

		if(cacheRefreshTask != null)
		{
			// Cancelled before the services are unbound, since the task reads both service fields.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind the audio service and clear the reference
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		// The adapter drops its ad loader while the screen is stopped.
		if (adapter != null)  adapter.setAdLoader(null);

		// Unbind the cache service and clear the reference
		AudioCacheService.saveCache(this, cacheService);
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Unregister the receivers
		if(cacheReceiver != null)
		{
			// Receivers are unregistered so no broadcast reaches a stopped screen.
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear other settings
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}


	@Override
	protected void onToolbarSwatchReady(int title, int body)
	{
		// Remember the toolbar color, if one was found
		if(title != -1)  this.toolbarColor = title;
	}


	@Override
	protected void onUserLeaveHint()
	{
		// Essentially, notice when the user taps Home or Overview buttons
	}


	private void restoreScrollPosition()
	{
		// Reads listIndex from this activity's own prefs file, with 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)  layoutManager.scrollToPosition(index);
		}
	}


	private void saveScrollPosition()
	{
		if(layoutManager != null)
		{
			// Save scroll position in the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)  index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);

					// Save the current playlist state and index, if any
					if (currentPlaylist != null)
					{
						// The play state and current index are saved next to the scroll position.
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					// Save the settings
					editor.commit();
				}
			}
		}
	}


	private void expandPlaylist()
	{
		// Puts an empty playlist with this podcast's id and modes in the manager's static slot,
		// then sends the track resource arrays; the manager expands it and answers with
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919701_203dad33a5_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		// Same id as the playlist built from resources in onCreate.
		builder.id = "Podcast_1626919701_203dad33a5/podcast_playlist_140";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5_Episode";
		Podcast_1626919701_203dad33a5_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919701_203dad33a5_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919701_203dad33a5_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919701_203dad33a5_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919701_203dad33a5_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list to the playlist file, which the PLAYLIST_EXPANDED
		// handler relies on.
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}


	private void refreshAdapter()
	{
		// Does nothing before onCreate has found the recycler view.
		if (recyclerView == null)  return;
		// The first call creates the adapter; later calls repoint it at the current list and cache
		// service.
		if (recyclerView.getAdapter() == null)
		{
			int layoutId = R.layout.podcast_list_row_podcast_1626919701_203dad33a5;
			PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this,
				currentPlaylist, cacheService, layoutId);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
				if (cacheService != null)  adapter.setCacheService(cacheService);
			}
		}
		// Restores the saved scroll position after the list contents change.
		restoreScrollPosition();

		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only while the service is preparing, or paused on a different
				// list, so a list this screen is already playing is not restarted.
				if (audioService.isPreparing()
					|| (audioService.isPaused() && !playlistIsCurrent))
				{
					// Start the requested track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1 ;
			}
			else if (autoPlayFirst)
			{
				boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()
					|| (audioService.isPaused() && !playlistIsCurrent))
				{
					// Start the first track
					playTrack(0);
				}
			}

			// autoPlayFirst is cleared once a playlist and service are both present, whether or
			// not playback started.
			autoPlayFirst = false;
		}
	}


	// Shuffle mode used for this playlist
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			// Retrieve the current shuffle mode
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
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

		// Return it
		return shuffleMode;
	}


	/**
	 * From Android M on, write-settings access is a special permission the user grants in system
	 * settings; earlier versions need no check.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			// No runtime permission before Marshmallow
			result = true;
		}
		return result;
	}


	/**
	 * A device reporting PHONE_TYPE_NONE has no phone; with no TelephonyManager the check passes.
	 */
	private boolean isOnCellular()
	{
		boolean result;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}
		return result;
	}


	private static boolean isExternalStorageMounted()
	{
		// Does external storage exist?
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as usable; read-only or removed storage fails.
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	/**
	 * With no refresh item yet, the flag asks onCreateOptionsMenu to start the spinner once the
	 * item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean mustStartProgress = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = mustStartProgress;
	}


	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also stops a spinner that was requested before the menu was built.
		startProgressWhenReady = false;
	}


	private void saveCurrentPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5.PlaylistManager.action.SAVE", null, this, Podcast_1626919701_203dad33a5_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever is in its static slot, so the slot is set before the SAVE
		// request.
		Podcast_1626919701_203dad33a5_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}


	@Override
	protected void setContentView()
	{
		// The activity uses the shared audio_main layout.
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(final Bundle bundle)
	{
		// The recycler view and layout manager are set up before any code that can call
		// refreshAdapter.
		super.onCreate(bundle);

		// Save localBroadcastManager for the receivers
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup the activity action bar and its title
		setToolbarTitle(R.string.Podcast_1626919701_203dad33a5_activity_title);

		// Get a handle on the recycler view for management later
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If necessary, restore state
		boolean restoring = bundle != null;
		boolean isShowingTrackInfo = false;
		if(restoring)
		{
			// Restores the dialog state that onSaveInstanceState wrote.
			isShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

			boolean isGettingTracks = pendingItem != null;
			// A pending lookup counts as showing track info, so the playlist load below uses the
			// shorter max age.
			if(isGettingTracks)  isShowingTrackInfo = true;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)  setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// Check intent for autoplay
		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so a recreated activity does not start playback
		// again.
		if(intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Build or load the playlist unless the manager is already loading or expanding it
		if (Podcast_1626919701_203dad33a5_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Check to see if this is a smart playlist
			playlistExpandable = Playlist.loadFromResources(this, R.array.Podcast_1626919701_203dad33a5_track_types, R.array.Podcast_1626919701_203dad33a5_track_files);
			if(playlistExpandable)
			{
				// Ask the manager for the saved playlist
				needRefreshAction = true;
				// Passes a day normally, and 0 when the track info dialog is showing or pending.
				long maxAgeMS = (!showingTrackInfo && !isShowingTrackInfo) ? AlarmManager.INTERVAL_DAY : 0;
				loadPlaylist(maxAgeMS);
			}
			else
			{
				// Otherwise use the tracks from the resources as-is
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Podcast_1626919701_203dad33a5/podcast_playlist_140";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
					R.array.Podcast_1626919701_203dad33a5_track_files,
					R.array.Podcast_1626919701_203dad33a5_track_titles,
					R.array.Podcast_1626919701_203dad33a5_track_descriptions,
					R.array.Podcast_1626919701_203dad33a5_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5_Episode";
				// The list built from resources is used at once, with no manager round-trip.
				currentPlaylist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag and the refresh action come from the resources;
			// on a restore they come from the bundle.
			if(restoring == false)
			{
				// First start: find out whether the playlist can be refreshed
				this.needRefreshAction = this.playlistExpandable =
					Playlist.loadFromResources(this, R.array.Podcast_1626919701_203dad33a5_track_types, R.array.Podcast_1626919701_203dad33a5_track_files);
			}
			// Shows the spinner if the manager's expansion is already running.
			if(Podcast_1626919701_203dad33a5_PlaylistManager.isExpanding(this))  startRefreshAnimation();
		}

		// Volume keys control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner for this screen
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation from the default display
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The display's rotation is stored when it is available.
		if(display != null)  this.rotation = display.getRotation();
	}
}
