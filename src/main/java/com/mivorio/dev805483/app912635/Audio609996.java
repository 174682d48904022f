/*
 * Shows a playlist of audio tracks and controls playback by sending action intents to
 * AudioService. The service is bound in onStart and released in onStop. AudioServiceReceiver
 * applies the service's local broadcasts to the seek bar, title and buttons, but only while
 * isPlayingQueue finds the service holding a playlist of the same source. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved through
 * Audio609996_PlaylistManager, whose broadcasts replace the playlist field. Context-menu groups
 * drive sharing, caching, playback and setting a track as a phone sound, and track details are
 * fetched under dialog 3 and shown in dialog 2.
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

public class Audio609996 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	private static boolean sFirstLaunch = true;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * True while dialog 2 should be on screen. It is saved and restored with the instance state,
	 * and the dialog's OK and cancel handlers clear it. When true at creation, onCreate asks the
	 * playlist manager for a maximum cache age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * volatile, so a value written on one thread is visible to the others. isNewTrackUrl compares
	 * a stream URI against it, and when they are equal, dialog 3 shows empty stream info instead
	 * of starting a fetch. It is kept across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Passed unchanged to AppName.get when share text falls back to the app name.
	 */
	int appLabelResId = -1;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed.
	 * showRefreshAction sets it when refreshItem is null, and onCreateOptionsMenu replays it once
	 * the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that must go through the playlist manager
	 * rather than being built in place. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only,
	 * so a rotation does not replay it. -1 means nothing is pending. Whichever of
	 * onServiceConnected or refreshPlaylistView runs first with both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the playlist and the service are both ready. It takes a
	 * back seat to autoPlayTrack and is cleared after use.
	 */
	private boolean needsAutoPlay;
	/**
	 * Operation waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound.
	 * pendingRequestArg holds the playlist index, and -1 in either field means nothing is pending.
	 * Both are set and cleared together across the settings screen, the rationale dialogs and the
	 * permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitleText, kept even when no title view exists. Several branches
	 * compare it with the no_track string to decide whether to blank the title, and it is saved as
	 * "StatusText".
	 */
	private String statusText;

	// Theme
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private int toolbarSwatchColor;
	/**
	 * Placeholder colours, replaced by applyThemeColors when a toolbar theme or a swatch title
	 * colour is available. accentColor is always derived from primaryColor there, so the two match
	 * when no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	// Audio
	private boolean serviceBound;
	/**
	 * Reference taken from the binder in audioConnection. Every use checks it for null because the
	 * activity runs before the connection arrives and after onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean bindRequested;
	/**
	 * Set only when cacheConnection connects. While it is null, the delete and download actions
	 * fall back to sending intents to AudioCacheService, and cancel, rewind and CacheSyncTask do
	 * nothing for the cache.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop. Its loops check isCancelled on every track, so a cancelled
	 * run stops early and skips the row refresh.
	 */
	private CacheSyncTask cacheSyncTask;
	private AdLoader adLoader;
	/**
	 * Single Toast reused by showToast, so a new mode message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	// Context menu settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Display fields for dialog 2. Callbacks fill them, onPrepareDialog renders them, and the
	 * instance state saves them so a recreated activity shows the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null value
	 * restored in onCreate counts as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask metadataTask;

	// Music controls
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity. Dialog
	 * removal and the info display are posted through it, so they run after the current callback
	 * returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Views looked up lazily by the setter helpers. onStop nulls seekBar and titleView, and
	 * playTrackAt nulls titleView, so the next update finds them again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * On connect, the service is taken from the binder and playlists are reconciled. An empty
	 * service playlist gets this screen's playlist. A service playlist from the same source
	 * replaces this screen's, so the current index and state come from the service. Any pending
	 * autoplay runs after that, because playTrackAt needs audioService set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before any playlist swap, so the controls reflect whatever the service held at
			// connection time.
			updateSeekBarAndText();
			if (audioService != null && isPlayingQueue()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			if (playlist != null && audioService != null)
			{
				Playlist plSvcPlaylist = audioService.getPlaylist();

				// The service should always have a playlist, but to be safe, if we don't
				// have one for some reason, set what we do have in the service
				if (plSvcPlaylist == null || plSvcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// A service playlist from a different source is left alone. isPlayingQueue
					// then stays false, and the controls show no track until a play from this
					// screen hands the service this playlist.
					if (playlist.hasSameSource(plSvcPlaylist))
					{
						// They have the same source, so use the service version
						playlist = plSvcPlaylist;
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(plSvcPlaylist);
						}
					}
				}

				// Honor pending autoplay requests
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the launching intent wins over the generic start at
					// index 0, and both flags are cleared so the play happens only once.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrackAt(0);
					needsAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag is cleared here.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache file is selected before loadAndMerge merges this screen's own cache
	 * file into it, so the merge targets the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio609996_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			adLoader = null;
		}
	};

	/**
	 * Tick action for BlinkTimer. While playback is paused it alternates the current-time view
	 * between visible and invisible. stopBlinker restores it to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(vis);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it reports playing, and stops rescheduling
	 * itself as soon as it does not. A position of -1 means none is known. The bar gets -1, which
	 * ProgressBar clamps to its minimum, and the label shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the music-control buttons. Play hands this playlist to the service and starts it at
	 * the playlist's current index, or 0 without a playlist. Pause and stop forward the service's
	 * own actions. Previous and next go to the service when it plays this queue; otherwise they
	 * only move the local current index and redraw the rows. Shuffle and repeat toggle and persist
	 * modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			service.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			startService(service);

			getStatusTitleForAnalytics();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio609996");
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
			{
				return;
			}

			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
			{
				return;
			}

			Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(service);
		}
		else if (id == R.id.prev)
		{
			// isPlayingQueue returning true implies audioService is non-null, so the dereferences
			// below are covered.
			if (isPlayingQueue())
			{
				Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(service);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		else if (id == R.id.next)
		{
			if (isPlayingQueue())
			{
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as shuffled, so the tap switches back to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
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
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode in a
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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
			}
		}
	}

	/**
	 * Plays the tapped row. A negative position, such as RecyclerView's -1 for no position, is
	 * ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getStatusTitleForAnalytics();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609996");
	}

	/**
	 * Builds the long-press menu. The group id encodes the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info) and the item id carries the playlist position, which
	 * onContextItemSelected reads back. Nothing is added for an invalid index, and the info entry
	 * needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only when isPhoneNotIdle reports a phone radio. For example,
				// a device with PHONE_TYPE_NONE never sees it.
				if (ringtoneEnabled && isPhoneNotIdle())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio609996_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestSettingsPermissionAndSet. If writing is now allowed, the saved operation continues
	 * with the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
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
	 * Dispatches context-menu picks by group id, with the item id as playlist index. An id of -1
	 * or an unknown group goes to the superclass. Every handled group returns true even when its
	 * guards skip the work. Groups 11 to 19 are handled here but not added by onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int albumIndex = item.getItemId();
		if (albumIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 4:
			{
				Intent intent = null;

				if (shareEnabled)
				{
					String shareText;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(albumIndex);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							shareText = nowPlaying.length() == 0 ?
									getString(R.string.listening_to, AppName.get(this, appLabelResId)) : nowPlaying;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							albumIndex = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, albumIndex, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						albumIndex = R.string.error_no_playlist;
						Toast.makeText(this, albumIndex, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			// Sound groups 1 to 3 first need write-settings access. With it, they go straight to
			// the storage permission step; without it, the settings rationale dialog opens and the
			// flow resumes in onActivityResult.
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(3, albumIndex);
					}
					else
					{
						requestSettingsPermissionAndSet(3, albumIndex);
					}
				}

				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(2, albumIndex);
					}
					else
					{
						requestSettingsPermissionAndSet(2, albumIndex);
					}
				}

				break;
			}

			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(1, albumIndex);
					}
					else
					{
						requestSettingsPermissionAndSet(1, albumIndex);
					}
				}

				break;
			}

			// Stores the item and opens the progress dialog. onPrepareDialog for id 3 then starts
			// the actual metadata fetch for pendingItem.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem pendingItem1 = playlist.getItem(albumIndex);
					if (pendingItem1 != null)
					{
						this.pendingItem = pendingItem1;

						showDialog(3);
					}
				}

				break;
			}

			// Deletes the cached copy. Without a bound cache service, the same request is sent as
			// a DELETE intent carrying the track URI.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(albumIndex);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}

				break;
			}

			// Cancelling a download needs the bound cache service; there is no intent fallback.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(albumIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrackAt(albumIndex);

				getStatusTitleForAnalytics();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609996");

				break;
			}

			// Downloads the track and plays it when done. A PendingIntent to AudioService's PLAY
			// action carries the index, playlist id, manager prefix, title and a nested
			// PendingIntent that reloads the saved playlist file through the manager, so playback
			// can find this playlist later. Live streams and non-downloadable items are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(albumIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent distinct. With flags 0, an
						// existing match with the same code and an equal intent would be returned
						// with its old extras.
						int requestCode = IdGenerator.nextId();

						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						// Build the action to play the track when the download is complete
						Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", albumIndex);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
								Audio609996_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
						}

						Intent pmIntent = Audio609996_PlaylistManager.newLoadIntent(this, "Audio609996_playlist.json");
						PendingIntent pmPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), pmIntent, 0);
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							else
							{
								audioCacheService.downloadWithOptions(audioItem.uri,
										false, true, pendingIntent);
							}

							getStatusTitleForAnalytics();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio609996");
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
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(albumIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}

				break;
			}

			// Pause and stop from the menu act only when the chosen row is the current track of a
			// service playlist from the same source; other rows are ignored.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentItem = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (playlist.hasSameSource(audioServicePlaylist))
					{
						isCurrentItem = playlist.isCurrentIndex(albumIndex);
					}

					if (isCurrentItem)
					{
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
				}

				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentItem = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (playlist.hasSameSource(audioServicePlaylist))
					{
						isCurrentItem = playlist.isCurrentIndex(albumIndex);
					}

					if (isCurrentItem)
					{
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
				}

				break;
			}

			// Rewinds a track. For the current track, the service seeks to 0 and the cache's
			// stored progress resets. For any other track, only the stored progress resets, which
			// needs the cache service. Rows redraw only when something changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentItem = false;
					boolean updateAdapter = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (playlist.hasSameSource(audioServicePlaylist))
					{
						isCurrentItem = playlist.isCurrentIndex(albumIndex);
					}

					if (isCurrentItem)
					{
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getTrackUri(albumIndex), 0);
						}
						updateAdapter = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getTrackUri(albumIndex), 0);
							updateAdapter = true;
						}
					}

					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved dialog and status state, and then
	 * picks how the playlist arrives. If the manager is not busy, an expandable playlist is loaded
	 * from its file and any other playlist is built in place. If the manager is busy, only the
	 * refresh state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio609996_activity_title);

		// The music controls live in a ViewStub. The inflated
		// root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The activity layout must contain R.id.recycler; unlike the buttons, it is used without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info lookup was in progress before recreation. It forces the playlist
		// load below to use a maximum age of 0.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = pendingItem != null;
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
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;

		// When the manager is already loading, its result arrives later through
		// PlaylistManagerReceiver, so no second load is started here.
		if (!Audio609996_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609996_track_types, R.array.Audio609996_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day is 86,400,000 ms. It drops to 0 when a track-info dialog is showing or a
				// lookup was in progress.
				long maxAgeMillis = showingTrackInfo || pendingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is assembled directly from the parallel file, title,
				// description and type arrays, using the saved shuffle and repeat modes, and shown
				// at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio609996/playlist_30";
				builder = builder.addTracks(this, R.array.Audio609996_track_files, R.array.Audio609996_track_titles, R.array.Audio609996_track_descriptions, R.array.Audio609996_track_types);
				builder.sourceType = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleModeOrDefault();
				builder.repeatMode = getRepeatModeOrDefault();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, the flags are computed here because
				// there is no saved state to restore them from.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio609996_track_types, R.array.Audio609996_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio609996_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume control stream to media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, contentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply initial style
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it stops the metadata task and
	 * discards the dialog, so the next showDialog(3) builds a fresh one. Dialog 2 inflates the
	 * info layout into trackInfoView for onPrepareDialog to fill. Its OK and cancel both clear
	 * showingTrackInfo, so the dialog is not recorded as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The cleanup runs only while a task is recorded; after the task reports,
						// metadataTask is already null and cancelling does nothing here.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return pd;
			}

			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				})

				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}

				})
				.create();

				return trackInfoDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the menu, shows or removes the share item, and keeps the refresh item only when
	 * needRefreshAction is set. A progress request deferred by showRefreshAction is replayed once
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show/hide share option
		if (shareMenuEnabled)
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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			// Clearing refreshItem makes later showRefreshAction calls defer instead of touching a
			// removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, contentLayout);
	}

	/**
	 * Stops the metadata task and the blinker, and drops the service reference so late callbacks
	 * find it null.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; an item counts as handled unless its branch leaves itemHandled
	 * false, in which case the superclass also sees it. Shuffle items always pass through to the
	 * superclass, and repeat items do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The list position is saved first, because the expanded playlist replaces the
			// adapter's data and refreshPlaylistView restores the saved position.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getStatusTitleForAnalytics();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio609996");

				itemHandled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				itemHandled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			// Shares what the service is playing: its now-playing text as "listening to", plus the
			// URI when the item has a web link. If the service has no track, the local current
			// item is described instead. Text that is still empty becomes "listening to" with the
			// app name.
			case R.id.share:
			{
				String shareText = "";

				Intent intent = null;
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						if (item1.hasWebLink())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += item1.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item1);
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppName.get(this, appLabelResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				itemHandled = true;
				break;
			}

			default:
				itemHandled = false;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so onCreate or a playlist refresh can return to the
	 * same row.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		configChanging = false;
	}

	/**
	 * For dialog 2, fills the info layout from the trackInfo fields. For dialog 3, starts the
	 * lookup that will eventually fill them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream status, description) follows the same
				// rule: a null or empty value hides its heading, divider and text, and a non-empty
				// value shows all three. The title instead falls back to the track_has_no_title
				// string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView sv =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// Posted so the scroll happens after the description is laid out;
								// scrolling before layout would be limited by the old content
								// height.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Starts the metadata fetch for pendingItem. A dialog with no item is removed with a
			// toast; the removal is posted so it runs after preparation.
			case 3:
			{
				final AudioItem audioItem = this.pendingItem;
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio609996.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				else
				{
					// Live streams use StreamInfoTask. A URI equal to lastBadHtml skips the
					// network and shows the dialog with empty stream info.
					if (audioItem.type.isLiveStream())
					{
						if (isNewTrackUrl(audioItem.uri))
						{
							this.pendingItem = audioItem;

							final StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2()
							{
								@Override
								public void onInfoDownloaded(TrackInfo2 trackInfo2)
								{
									showTrackInfo(audioItem, trackInfo2);
								}

								// Only codes -3 and -1 keep the URL (TrackInfoDownloadListener.15.java).
								@Override
								public void onDownloadError(String html, int errorCode)
								{
									if ((errorCode == -3) || (errorCode == -1))
									{
										lastBadHtml = html;
									}
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);
							this.metadataTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else
					{
						// Kept in the field so onSaveInstanceState records the lookup as in
						// progress until a callback clears it.
						this.pendingItem = audioItem;

						final TrackInfoListener listener = new TrackInfoListener()
						{
							// Shows the file's tags with the item's own title and description,
							// as the screen's other callback files do.
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// Order matters: the progress dialog is discarded first, pending
								// state is cleared, the fields are filled, any dialog 2 built from
								// older fields is discarded, and the scroll is reset before
								// showDialog(2) rebuilds it.
								removeDialog(3);
								getTrackInfo();
								trackInfoTitle = audioItem.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								showTrackInfoTitleAndArtistOnButton();
								showingTrackInfo = true;
								updatePlayerStatus();
								showDialog(2);
							}
						};

						if (audioItem.isAsset())
						{
							AssetInfoTask task =
									new AssetInfoTask(listener);
							this.metadataTask = task;
							try
							{
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "tracks" and URI "a.mp3" open
								// "tracks/a.mp3".
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								metadataTask = null;
								this.pendingItem = null;
								if (handler != null)
								{
									handler.post(new ShowEmptyTrackInfoRunnable(this, audioItem));
								}
							}
						}
						else
						{
							// Anything that is neither an asset nor a live stream has its URI read
							// by RemoteInfoTask with the same listener.
							RemoteInfoTask task =
									new RemoteInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Marks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * is shown, so changes made from the buttons are reflected. Any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (shuffleMenu != null)
		{
			subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleModeOrDefault();
				MenuItem shuffleModeItem = subMenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem repeatModeItem = null;
				Playlist.RepeatMode mode = getRepeatModeOrDefault();
				switch (mode)
				{
					case ONE_TRACK:
						repeatModeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatModeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermissionAndSet and map to ringtone,
	 * notification and alarm types. A grant sets the sound for the saved index. The pending
	 * request is cleared after any result, granted or not, and after unrelated codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Coming back from the background re-syncs an expandable playlist with the manager. An
	 * EXPANDED status starts a new expansion, and a SAVED status reloads the file with a one-day
	 * maximum age. Any other status leaves the current playlist in place.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			PlaylistStatus status;

			AdManager.refresh();
			status = Audio609996_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back; the key strings, including "LastBad7Html" and
	 * "GettingTrackInfo", must match on both sides. The info scroll offset is read from the live
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start, registers the three local receivers if they are not
	 * already registered, and then refreshes the controls. onStop undoes each registration and the
	 * binding, so the two must stay paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind uses the START action with player type 0. playTrackAt rebinds with its play
			// intent instead when it finds the service unbound.
			Intent service = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
					null, this, AudioService.class);
			service.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBarAndText();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
	 * unbinds, and unregisters the receivers so no broadcast reaches a stopped screen. Cached
	 * seekBar and titleView are dropped and refresh progress is collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio609996_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch colour of -1 means no swatch is available; the controls' background is left alone,
	 * but the title colour is still applied through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(titleColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the field,
	 * take the saved modes, are merged with the service's playlist and redrawn. A missing saved
	 * playlist starts an expansion. An expansion error collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it reflects whether the service held
				// no playlist or one from the same source as the old playlist. Only then is the
				// new playlist handed to the service.
				boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist loadedPlaylist = Audio609996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The merge runs after the saved modes are applied, so the playlist handed to
					// the service carries them.
					mergeWithServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();
					// A loaded playlist is written straight back through the manager, which also
					// sets it as the manager's current playlist.
					savePlaylist();

					if (fromService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}

					updateSeekBarAndText();
					if (audioService != null && isPlayingQueue()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinker();
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist is available, so one is built again from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist loadedPlaylist = Audio609996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (fromService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusTypeString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusTypeString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus statusType = PlaylistStatus.valueOf(statusTypeString);
					switch (statusType)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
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
	 * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
	 * service is playing this screen's queue, so another screen's playback never changes this
	 * title or seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingQueue())
			{
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws
				// NullPointerException for a missing extra and IllegalArgumentException for an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause appears at once,
						// and the time and bar start from 0.
						updatePlayPauseButtons(true);
						stopBlinker();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinker();
						// A stopped track clears the title unless it already shows the no_track
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;

					case Playing:
						updateSeekBarAndText();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track string. A non-empty one is blanked while the
				// service is stopped and the title is not already no_track, which matches how the
				// Stopped state clears it.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitleText(title);
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Reconciles each track's cache record with files on disk and with the service's playback
	 * state, off the main thread. The activity field must be set before execute, since
	 * doInBackground dereferences it unchecked. The Boolean result says whether any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio609996 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled run, or one that changed nothing, leaves the rows as they are.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refreshAdapter = false;
			Playlist playlist = activity.playlist;
			// Nothing is done without both a playlist and a bound cache service; the result is
			// then false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean hasWiFi = NetworkState.hasWifi();
				boolean isOnWiFi = NetworkState.isOnWifi();
				if (activity.audioService != null)
				{
					// When the service plays a playlist from another source, currentItem is
					// AudioItem.empty() and isCurrentPlaylist is false, so no row is given a
					// playing, streaming or paused state.
					boolean isCurrentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					AudioItem currentItem =
							isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasCacheItem(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded keeps the mark only when
								// NetworkState.hasWifi() is true and the named cached file exists.
								// For example, a file deleted from disk clears the mark.
								if (cacheItem.downloaded)
								{
									boolean renewCacheState = hasWiFi &&
											(activity.audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!renewCacheState)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										refreshAdapter = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean renewCacheState = hasWiFi &&
											(activity.audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (renewCacheState)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
									}
									refreshAdapter = true;
								}

								CacheItem.CacheState currentCacheState = cacheItem.state;
								// Queued downloads start only while NetworkState.isOnWifi() is
								// true, and never for live streams or non-downloadable items.
								if (isOnWiFi && currentCacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri, false);
									}
								}
								else if (currentCacheState == CacheItem.CacheState.PLAYING ||
										currentCacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
										refreshAdapter = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused. A stopped current track is left unchanged.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
									}
									refreshAdapter = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
									refreshAdapter = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags and DOWNLOADED states
					// are reconciled; playback states are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasCacheItem(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									boolean renewCacheState = hasWiFi &&
											(activity.audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!renewCacheState)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										refreshAdapter = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean renewCacheState = hasWiFi &&
											(activity.audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (renewCacheState)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
									}
									refreshAdapter = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService =
						activity.audioCacheService;
			}

			return refreshAdapter;
		}
	}

	/**
	 * Continues a sound-setting request once write-settings access is settled. The request is
	 * stored as pending; if storage permission is missing, either a rationale dialog precedes the
	 * request or the request is made directly, with requestCode reused so
	 * onRequestPermissionsResult maps it back. With permission present, the sound is set now and
	 * the pending request cleared.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, int arg)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the pending field instead of the requestCode parameter, so
								// this uses whatever request is pending when OK is tapped.
								ActivityCompat.requestPermissions(Audio609996.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	// Playlist

	private void loadPlaylist(long maxCacheAgeMillis)
	{
		// Asks the playlist manager to load this screen's playlist file. Entries older than
		// maxCacheAgeMillis (0 or one day from the callers here) are passed as the limit, and the
		// outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.action.LOAD",
				null, this, Audio609996_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609996_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
		startService(intent);
	}

	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service, first aligning its current track with what the service
		// is playing. A service playlist from a different source ends the merge without handing
		// anything over. Callers set the field to newPlaylist before calling, so isSame compares
		// against that.
		if (audioService != null && newPlaylist != null)
		{
			Playlist aPlaylist = audioService.getPlaylist();
			if (aPlaylist != null)
			{
				Playlist.isMergeEnabled();
				if (!aPlaylist.isSame(playlist))
				{
					if (!aPlaylist.hasSameSource(newPlaylist))
					{
						return;
					}

					// Keep the service's current track if it still matches
					int index = aPlaylist.getCurrentIndex();
					// Example: the service's index 4 no longer holds its current item, "b.mp3".
					// newPlaylist is searched by item and then by URI, finds it at 2, and index 2
					// becomes current. An index not found stays -1 and leaves newPlaylist's index
					// unchanged.
					if (index == -1 || !AudioItem.isSame(aPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look for a matching track
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so saveListPosition records the service's state
				// with the playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Shows a message with OK and Cancel wired to the same click listener, which tells them apart
	 * by the button constant. Back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionRationale(
			String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the saved scroll row. A pending autoplay runs only when the service is stopped, or paused on
	 * a different source, so playback already underway is not interrupted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio609996);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.hasSameSource(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(autoPlayTrack);
				}
				// The explicit track request is consumed even when the service state prevented
				// playing it.
				autoPlayTrack = -1;
			}
			else if (needsAutoPlay)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.hasSameSource(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no autoplay pending there is nothing further, and needsAutoPlay is already
				// false.
				return;
			}
			needsAutoPlay = false;
		}
	}

	// Shuffle/repeat

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL and unknown modes show the shuffle icon in the accent tint. SHUFFLE keeps the
		// current icon and switches to the primary tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed,
	 * then updates the button and persists the mode. The service's playlist is reshuffled only
	 * when its order differs from the local one. When both are the same object, the single shuffle
	 * above already covers it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Record shuffle mode setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// commit writes synchronously, so getShuffleModeOrDefault reads the new value at
				// once. The key "PLAYLIST_MODE" must match loadSavedShuffleMode.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the accent tint. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the button, and persists it
	 * under "REPEAT_MODE", which loadSavedRepeatMode reads back. An empty or null toast text shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Record repeat mode setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	private void expandPlaylist()
	{
		// Starts the manager's EXPAND action after registering an empty playlist, with this
		// screen's name, source type, saved modes and owner class, as the manager's current
		// playlist. The track arrays go as resource ids, along with the file name and a request to
		// save after expanding. Refresh progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING
		// status or onStop hides it.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio609996_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio609996/playlist_30";
		builder.sourceType = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();
		Audio609996_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609996_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609996_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609996_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609996_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609996_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	// Shared preferences

	private SharedPreferences getPrefs()
	{
		// Mode settings use this named shared file, separate from the per-activity preferences
		// that hold the list position.
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. Because the stored lookup defaults to OFF, the playlist, service and
	 * OFF fallbacks below apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same rule as for repeat: the stored value, defaulting to SEQUENTIAL, wins whenever
	 * preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A stored name that is not a RepeatMode constant makes Enum.valueOf throw
			// IllegalArgumentException.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row along with the playlist's player state and current index
	 * in the activity's own preferences. It does nothing without a layout manager.
	 */
	private void saveListPosition()
	{
		int index;

		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// To be safe, fall back to the top of the list
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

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

	// Audio

	private void setRingtoneOrSound(int albumIndex, int type)
	{
		// Starts SetRingtoneService for the item at albumIndex with the given RingtoneManager
		// type, after checks that each end in a toast: external storage mounted, a playlist, a
		// valid index and not a live stream. A ringtone additionally needs a phone radio;
		// notification and alarm sounds do not.
		AudioItem audioItem;

		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				audioItem = null;
				if (playlist.isValidIndex(albumIndex))
				{
					audioItem = playlist.getItem(albumIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (isPhoneNotIdle() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Re-finds the seek bar and syncs the controls with the service. When the service is absent or
	 * playing another source's queue, everything resets to zero and no_track. Otherwise the bar is
	 * enabled and sized to the duration, the title is updated only when none is shown, both times
	 * are filled, and polling starts while playing.
	 */
	private void updateSeekBarAndText()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService == null || !isPlayingQueue())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinker();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}
		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			int dur = audioService.getDuration();
			seekBar.setMax(dur);
			// An existing title is kept unless none has been set yet or it shows no_track, so an
			// error or status text from a broadcast is not overwritten.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitleText(audioService.getNowPlayingText());
			}

			String timeString;

			int pos = audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				timeString = TimeFormatter.formatTime(pos);
			}
			else
			{
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);

			dur = audioService.getDuration();
			if (dur != -1)
			{
				timeString = TimeFormatter.formatTime(dur);
			}
			else
			{
				timeString = "0:00";
			}
			setTotalTimeText(timeString);

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only while the service plays this queue; the time label
		// follows the drag either way.
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingQueue())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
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
		seekBar.setOnSeekBarChangeListener(listener);

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Marks the index current locally, then, when the adapter has an item there and the service
	 * exists, hands this playlist to the service and sends a play for that index. An unbound
	 * service is bound with the same intent; a bound one gets an immediate control refresh.
	 * Without a service, only the local index changes.
	 */
	private void playTrackAt(int albumIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(albumIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(albumIndex);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setAutoResume(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", albumIndex);
			startService(service);
			// Dropped so setTrackTitleText looks the view up again for the new track.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarAndText();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
	 * handler's thread after this callback returns. The title gets the song after a blank line.
	 * For example, "Station" and "Song" give "Station", two line separators, then "Song". Status,
	 * listener counts, peak, maximum and bitrate lines come from info.
	 */
	private void showTrackInfo(AudioItem pendingItem, final TrackInfo2 info)
	{
		this.metadataTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			final AudioItem fItem = pendingItem;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastText = "";
					String updatedTitle = "";

					// info is compared by reference with TrackInfo2.empty(), so only that exact
					// object takes the title-only branch.
					if (info != null && info != TrackInfo2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							updatedTitle = fItem.title +
									lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							updatedTitle = fItem.title;
						}
						// A non-zero status reads as online and zero as offline.
						shoutcastText = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += lineSeparator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + lineSeparator;
						shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator;
						shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator;
						shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						updatedTitle = fItem.title;
					}

					trackInfoTitle = updatedTitle;
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = fItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewTrackUrl(fItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than the value held in lastBadHtml.
	 */
	private boolean isNewTrackUrl(String trackUrl)
	{
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * A titleColor of -1 asks for the toolbar theme's primary text colour. If the theme attribute
	 * resolves to 0, primaryColor keeps its previous value. The accent is the theme's secondary
	 * text colour, with primaryColor as the fallback passed in. Play, pause, previous, next and
	 * the times use the primary colour; shuffle and repeat use the accent.
	 */
	private void applyThemeColors(int titleColor)
	{
		if (titleColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, themeId));
				primaryColor = titleColor;
			}
		}
		else
		{
			primaryColor = titleColor;
		}

		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeId), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Pause shows only when playing is true and the service is on this queue; in every other case
	 * play shows. For example, a track playing from another screen's playlist leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isThisActivity = (playing && isPlayingQueue());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			int visibility = isThisActivity ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			int visibility = isThisActivity ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Describes an item as "listening to" text. A title gains a bracketed artist, album and year
	 * from whichever are present, plus the URI when the item has a web link. For example, title
	 * "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title, the URI alone is
	 * used, and a null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String artist = null;
		String album = null;
		String year = null;
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					String descriptiveText = title + " (";
					if (haveArtist)
					{
						descriptiveText += artist;
						if (haveAlbum)
						{
							descriptiveText += ", " + album;
						}
						if (haveYear)
						{
							descriptiveText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						descriptiveText += album;
						if (haveYear)
						{
							descriptiveText += ", " + year;
						}
					}
					else if (haveYear)
					{
						descriptiveText += year;
					}
					descriptiveText += ")";
					title = descriptiveText;
				}

				if (item.hasWebLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else
			{
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Reuses one Toast, replacing its text, so rapid mode taps do not stack messages; null or
	 * empty messages show nothing.
	 */
	private void showToast(String message)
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

	/**
	 * statusText is recorded before the view lookup, so comparisons and saved state stay correct
	 * even when the view is not found.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * The playlist is registered as the manager's current playlist before the SAVE intent goes
	 * out; the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent service = new Intent("com.mivorio.dev805483.app912635.Audio609996.PlaylistManager.action.SAVE", null, this, Audio609996_PlaylistManager.class);
		service.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609996_playlist.json");
		Audio609996_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	private void startBlinker()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops blinking and forces the time visible, since a stop between ticks could leave it
	 * hidden. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinker()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The central gate for service-driven UI: true only when the service exists and holds a
	 * playlist from the same source as this screen's.
	 */
	private boolean isPlayingQueue()
	{
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23, writing system settings needs no runtime grant, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;

		String storage = Environment.getExternalStorageState();
		mounted = Environment.MEDIA_MOUNTED.equals(storage);

		return mounted;
	}

	/**
	 * Stores the request as pending and explains why write-settings access is needed. OK opens the
	 * system screen for this package with request code 50, which onActivityResult resumes. Cancel,
	 * other buttons and dismissal drop the pending request.
	 */
	private void requestSettingsPermissionAndSet(final int requestCode, final int albumIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = albumIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
	}

	/**
	 * True when there is no TelephonyManager or the device reports a phone type other than NONE. A
	 * device with no phone radio returns false, which hides and blocks ringtone setting.
	 */
	private boolean isPhoneNotIdle()
	{
		boolean phoneIsOn = false;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneIsOn = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return phoneIsOn;
	}

	/**
	 * Maps the three RingtoneManager types used here to display names for toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeNameId;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view if the item exists, and always cancels a deferred request so a
	 * later menu creation does not show stale progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Analytics
	private static String getStatusTitleForAnalytics()
	{
		// Returns the lower-cased type joined with "_event", which is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// The steps the track-info callback file ShowEmptyTrackInfoRunnable takes around filling the
	// fields, under the names it calls them by.

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void getTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void showTrackInfoTitleAndArtistOnButton()
	{
		removeDialog(2);
	}

	/** The info dialog opens at its top. */
	void updatePlayerStatus()
	{
		trackInfoScrollY = 0;
	}
}
