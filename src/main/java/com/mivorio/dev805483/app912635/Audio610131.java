/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * per-track actions for sharing, caching downloads, showing track info and setting a track as
 * ringtone, notification or alarm sound. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved by Audio610131_PlaylistManager, which passes it through a
 * static slot and reports back with local broadcasts. Those broadcasts replace the shown playlist
 * and hand it to the player. Player state arrives through the bound service and further
 * broadcasts, and it drives the seek bar, time labels, title and play/pause buttons. onStart binds
 * and registers the receivers; onStop saves the playlist, unbinds and unregisters them.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives control-button clicks through View.OnClickListener, and row taps and long-press menus
 * through PlaylistAdapter, which refreshList builds with this activity as its listeners.
 */
public class Audio610131 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	int appNameResId = -1;
	// Ringtone types passed to the set ringtone service
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs. The first showDialog with an id calls onCreateDialog, and every
	 * show calls onPrepareDialog.
	 */
	private static final int PROGRESS_DIALOG = 3;

	// Requested sound kinds, also used as permission request codes
	private static final int PERMISSIONS_RINGTONE_REQUEST_CODE = 1;
	private static final int PERMISSIONS_NOTIFICATION_REQUEST_CODE = 2;
	private static final int PERMISSIONS_ALARM_REQUEST_CODE = 3;

	/**
	 * Request code given to startActivityForResult for the system write-settings screen;
	 * onActivityResult resumes the pending sound request only for this code.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_MARK_AS_PLAYED = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

	// Tracker category
	private static final String EVENT_CATEGORY = "Audio";
	// Save instance values
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INFO_TITLE = "TrackInfoTitle";
	private static final String INFO_ARTIST = "TrackInfoArtist";
	private static final String INFO_ALBUM = "TrackInfoAlbum";
	private static final String INFO_YEAR = "TrackInfoYear";
	private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Named preferences file that holds the shuffle and repeat modes (see getPrefs); the list
	 * position goes to the activity's own getPreferences file instead.
	 */
	private static final String PREF_FILENAME = "com.mivorio.dev805483.app912635.AudioActivity";
	// Shared preferences keys
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_TRACK_INDEX = "currentTrack";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	// Saved playlist file
	private static final String PLAYLIST_FILENAME = "Audio610131_playlist.json";
	private static boolean enabled = true;
	/**
	 * A single checker shared by all instances and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels and clears this task so a running sync stops working on a stopped activity.
	 */
	private Audio610131.CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Track info to show what the current track is about
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set by the context menu choice and stays non-null
	 * until showTrackInfo, clearTrackInfoState, the spinner's cancel or an asset error clears it.
	 * It is saved as a Parcelable, and onCreate treats a restored value as a request to see track
	 * info.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * differsFromLastHtml compares this with a stream item's url. When they match, no stream
	 * lookup is started and the dialog shows the item's own details. Declared volatile so a write
	 * on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	// Internal variables
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected, or a refreshList with a bound service, may start
	 * track 0 and then clears the flag.
	 */
	private boolean pendingPlaylistStart;
	private boolean retainingInstance;
	/**
	 * Primary swatch color from the toolbar, applied to the music controls background.
	 */
	private int swatchColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only while needRefreshAction is true. It is null before the menu
	 * exists, and in that case startRefreshProgress records the request in startProgressWhenReady
	 * instead.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be up; its OK button and cancel clear it. When it is
	 * restored as true, onCreate reloads the playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It is replaced when the manager reports a load or expansion.
	 * onServiceConnected also replaces it with the service's own object when both describe the
	 * same list.
	 */
	private Playlist playlist;
	private AdLoader adLoader;
	// Fields that receive player notifications
	private String statusText; // Album title, artist, or status message
	/**
	 * View references found lazily by their setters. onStop nulls trackTitleView and seekBar so
	 * they are looked up again, and a null trackTitleView also lets refreshPlaybackUi overwrite
	 * the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound kind and row position of a ringtone request that is waiting on a permission dialog or
	 * the settings screen; -1 in either means none. The dialogs, the permission result and a
	 * completed applySound set both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast that showToast reuses, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Foreground colors for the controls. The initial value stays until applyColors finds a
	 * toolbar theme or receives an accent color, and applyColors derives secondaryColor from
	 * primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Player service
	private AudioService audioService;
	/**
	 * serviceBindPending keeps onStart from binding again while a bind is under way. onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtoneEnabled = true; // Enable as ringtone context menu option
	private boolean notificationEnabled = true; // Enable as notification sound context menu option
	private boolean alarmEnabled = true; // Enable as alarm sound context menu option
	private boolean shareEnabled = true; // Enable as share context menu option
	private boolean shareInMenu = true; // Display share option in menu
	// Blink the current time to indicate when paused
	private boolean blinkVisible = false;
	// Posts the track info dialog updates
	private final Handler handler = new Handler();

	private int initialRotation = -1;
	/**
	 * Row to play, read from the AutoPlayTrack extra on first creation; -1 means none.
	 * onServiceConnected or refreshList consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1; // Track to play, passed in the starting intent

	// Connect to the player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs once the bound service is available. It stores the service, refreshes the controls
		// and resumes blinking if the player is paused on this playlist. It then reconciles the
		// two playlists and starts any requested track.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Called when the connection with the service is established
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();

			serviceBound = true;

			refreshPlaybackUi();

			// Start blinking the current time if the player is paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Three cases. If the service holds a non-empty list that is the same as ours, the
			// activity adopts the service's object and keeps its position. If the service holds
			// nothing or an empty list, it receives ours. If it holds a different list, that list
			// keeps playing and ours stays as it is.
			if (playlist != null && audioService != null) {
				// Get the service's playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.sameAs(currentPlaylist)) {
						// Keep this playlist so we don't have to reposition to where we are now
						playlist = currentPlaylist;
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);

						// The adapter is pointed at the adopted object, so the rows are drawn from
						// the playlist the service works on.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The playlist isn't there, so set it with the current playlist
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// A track passed in the intent wins over a pending playlist start. Both are
				// cleared so a later reconnect does not start playback again. For example,
				// AutoPlayTrack=3 plays row 3 on the first connection and resets autoPlayTrack to
				// -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistStart = false;
				} else if (pendingPlaylistStart) {
					playTrack(0);
					pendingPlaylistStart = false;
				}
			}

			// Initialize shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes here; audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called when the connection with the service is broken
			serviceBound = false;
		}
	};
	// Connect to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Keeps the cache service reference, selects the shared cache file, then merges in the
		// entries from this activity's own cache file.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();

			cacheBound = true;
			// Set up the audio cache
			cacheService.selectFile("audio_cache.dat");
			// Load any old audio cache entries
			cacheService.loadAndMerge("Audio610131_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adLoader = null;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	// Blinks the displayed time when paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getSeekPosition();
					// A position of -1 shows 0:00. The -1 still goes to setProgress, which
					// ProgressBar clamps to zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Keep updating?
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio610131");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio610131_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemId != -1) {
					applySound(pendingRingtoneType, pendingItemId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio610131");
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
				// Previous and next go to the service only when it is on this playlist. Otherwise
				// they only step this list's selection and redraw the rows, leaving the other
				// playback alone.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		// Only records the item and shows the progress dialog; the lookup itself starts in
		// onPrepareDialog for PROGRESS_DIALOG.
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					gettingTrackInfo = audioItem;
					// Show the progress spinner while we get the track info
					showDialog(PROGRESS_DIALOG);
				}
			}

			break;

		// Writing a system sound needs the write-settings permission first. Without it, the kind
		// and row are remembered and the user is sent to the settings screen, and onActivityResult
		// resumes the request. Notification and alarm follow the same pattern.
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applySound(PERMISSIONS_RINGTONE_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_RINGTONE_REQUEST_CODE, position);
				}
			}

			break;

		case CONTEXT_MENU_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySound(PERMISSIONS_NOTIFICATION_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION_REQUEST_CODE, position);
				}
			}

			break;

		case CONTEXT_MENU_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySound(PERMISSIONS_ALARM_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_ALARM_REQUEST_CODE, position);
				}
			}

			break;

		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				Intent share = null;

				// Get selected audio item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Get send intent
						String shareStr = describeItem(audioItem);
						// describeItem wraps its text in the listening_to string; the app-name
						// message is used only when that result is empty.
						if (shareStr.length() == 0) {
							shareStr = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, shareStr);
					} else {
						int text = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					int text = R.string.error_no_playlist;
					Toast.makeText(this, text, Toast.LENGTH_LONG)
							.show();
				}

				if (share != null) {
					startActivity(share);
				}
			}

			break;

		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Streams and non-downloadable items get nothing. The download comes with a
				// PendingIntent that plays this row when the cache finishes. That intent carries
				// the playlist id, the manager's action prefix, the title and a second
				// PendingIntent that reloads the saved playlist.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
					// Set the pending intent to play the selected track
					int pendingId = IdGenerator.next();

					Playlist autoPlaylist = playlist;
					String autoTitle = audioItem.title;
					Intent autoIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
					autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
					autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					if (autoPlaylist != null) {
						autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", autoPlaylist.id);
					}
					autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610131_PlaylistManager.getActionPrefix());
					if (autoTitle != null && !autoTitle.isEmpty()) {
						autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", autoTitle);
					}
					Intent loadIntent = Audio610131_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					autoIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, autoIntent, 0);

					// Download the selected track and auto-play it when finished
					if (pendingIntent != null) {
						// Without a connected cache service, the same request goes out as a
						// DOWNLOAD intent, with the PendingIntent in the AUTOPLAY_INTENT extra.
						if (cacheService != null) {
							// Queue up the download and auto-play
							cacheService.download(audioItem.url, false, true, pendingIntent);
						} else {
							// Need to create the intent
							Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							// Need to include the intent to start playing when done
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio610131");
					} else {
						Toast toastic = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toastic.show();
					}
				}
			}

			break;

		// Downloads without auto-play, through the bound cache service or, if none is connected,
		// through a DOWNLOAD intent with AUTOPLAY false.
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
					if (cacheService == null) {
						// Need to create the intent
						Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(serviceIntent);
					} else {
						cacheService.download(audioItem.url, false);
					}
				}
			}

			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the connected cache service; without one, this choice does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}

			break;

		case CONTEXT_MENU_PLAY_NOW:
		case CONTEXT_MENU_PLAY:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio610131");
			break;

		// Pause and stop act on the service's current track, not on the chosen row. The row only
		// has to be playable in the playlist the service is on.
		case CONTEXT_MENU_PAUSE:
			// Is the player on this playlist and is this track playable?
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
				audioService.queueIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_STOP:
			// Is the player on this playlist and is this track playable?
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
				audioService.queueIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case CONTEXT_MENU_MARK_AS_PLAYED:
			// Resets the track's stored cache progress to 0. If the service is on this playlist
			// and the row is playable, the player is also moved to position 0. The rows are
			// redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;
				if (playlist.sameAs(audioService.getPlaylist())
						&& playlist.isPlayable(position)) {
					// Mark as played
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						String url = playlist.getTrackUri(position);
						cacheService.setProgress2(url, 0);
					}
					needRefresh = true;
				} else if (cacheService != null) {
					// Played but not playing
					String url = playlist.getTrackUri(position);
					cacheService.setProgress2(url, 0);
					needRefresh = true;
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		case CONTEXT_MENU_DELETE_FILE:
			// Deletes the cached file through the bound cache service, or with a DELETE intent
			// when none is connected.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
						startService(deleteServiceIntent);
					} else {
						cacheService.deleteFile(audioItem.url);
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
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when a track info dialog was showing or a lookup was pending. The saved
		// playlist then loads with a maximum age of 0 instead of 24 hours.
		boolean wantsInfo = false;

		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio610131_activity_title);

		ViewStub music = (ViewStub) findViewById(R.id.music_controls);

		if (music != null) {
			music.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
			// a new one.
			int viewId = -1;
			music.setInflatedId(viewId);

			View view = music.inflate();
			if (view == null) {
				// Failed to inflate, so hide this
				music.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			// Set the image button's click handler
			int viewId = R.id.play;
			playButton = (ImageButton) findViewById(viewId);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			// Set the image button's click handler
			int viewId = R.id.pause;
			pauseButton = (ImageButton) findViewById(viewId);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		int buttonId = R.id.prev;
		ImageButton button = (ImageButton) findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(this);
		}
		buttonId = R.id.next;
		button = (ImageButton) findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(this);
		}
		buttonId = R.id.indicator_shuffle;
		button = (ImageButton) findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(this);
		}
		buttonId = R.id.indicator_repeat;
		button = (ImageButton) findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler lookup is not null-checked, so the content layout must contain
		// R.id.recycler.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (savedInstanceState != null) {
			// Both the flag and wantsInfo take the saved dialog state, and a restored pending
			// lookup also sets wantsInfo.
			this.showingTrackInfo = wantsInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			this.gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (this.gettingTrackInfo != null) {
				wantsInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(STATUS_TEXT);

			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Get the track to auto play, if one was passed in
		Intent intent = getIntent();
		// The intent is read only on first creation, so a rotation does not replay the auto-play
		// track.
		if (intent != null && savedInstanceState == null) {

			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingPlaylistStart = false;

		// Load track list from resource arrays
		if (Audio610131_PlaylistManager.isLoadingOrExpanding(this)) {
			// Restore needed state
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio610131_track_types, R.array.Audio610131_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio610131_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio610131_track_types, R.array.Audio610131_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Reload the saved playlist when older than 24 hours
				long maxAgeInMillis = 24 * 1000 * 60 * 60;
				if (showingTrackInfo || wantsInfo) {
					maxAgeInMillis = 0;
				}
				startPlaylistLoad(maxAgeInMillis);
			} else {
				// Just load the local track list (from resources)
				Playlist.Builder builder = new Playlist.Builder(this);
				// expandPlaylist uses the same name for the list it expands into.
				builder.name = "Audio610131/playlist_51";

				builder = builder.withResources(this,
						R.array.Audio610131_track_files,
						R.array.Audio610131_track_titles,
						R.array.Audio610131_track_descriptions,
						R.array.Audio610131_track_types);
				// Shuffle and repeat come from getShuffleMode and getRepeatMode, so the saved
				// preferences apply from the first display.
				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		}

		// Set the default volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.initialRotation = display.getRotation();
		}
		// -1 tells applyColors to take the foreground color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Make sure we know the dialog is gone
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Make sure we know the dialog is gone
					showingTrackInfo = false;
				}
			};

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, dialogListener).setOnCancelListener(cancelListener).create();
			break;
		}

		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner stops the lookup task and removes the dialog, so the next
			// showDialog builds a new one. With no task running, it leaves the state alone.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the running task
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu if it's there
			menu.removeItem(R.id.share);
		}

		// Control the Refresh menu handling
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfo = null;

		this.audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Identify which item was clicked
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			// This entry only shows the no-current-track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh: {
			// Force a read of the updated playlist
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Audio610131");

			handled = true;
			break;
		}

		case R.id.share:
			String shareStr = "";

			// Builds the share text from the playing track and appends its url when the item shows
			// urls; the no_track placeholder title is not shared. Without a service track, it
			// describes the playlist's current row. An empty result falls back to the app-name
			// message.
			if (audioService != null && audioService.hasTrack()) {
				// Get title
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareStr = getString(R.string.listening_to, title);
					}
				}
				// Append URL?
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.showsUrl()) {
						shareStr += (shareStr.length() > 0 ? " " : "") + audioItem.url;
					}
				}
			} else if (playlist != null && playlist.getIndex() != -1) {
				shareStr = describeItem(playlist.getCurrentItem());
			}

			if (shareStr.length() == 0) {
				shareStr = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}

			Intent actionIntent = new Intent(Intent.ACTION_SEND);
			actionIntent.setType("text/plain");
			actionIntent.putExtra(Intent.EXTRA_TEXT, shareStr);

			startActivity(actionIntent);

			handled = true;
			break;

		// The shuffle entries leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == TRACK_INFO_DIALOG) {
			// Show track information if possible
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView;
				int viewId = R.id.title_text;
				titleView = (TextView) this.trackInfoView.findViewById(viewId);

				if (titleView != null) {
					String trackTitle = this.trackInfoTitle;
					// A missing title shows the track_has_no_title string instead of an empty
					// line.
					if (trackTitle == null || trackTitle.length() <= 0) {
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleView.setText(trackTitle);
				}

				View headingView;

				View lineView;
				TextView artistView;

				// Show or hide artist info
				viewId = R.id.artist_heading;
				headingView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.artist_line;
				lineView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.artist_text;
				artistView = (TextView) this.trackInfoView.findViewById(viewId);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				// Show or hide album info
				viewId = R.id.album_heading;
				headingView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.album_line;
				lineView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.album_text;
				TextView albumView = (TextView) this.trackInfoView.findViewById(viewId);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				// Show or hide year info
				viewId = R.id.year_heading;
				headingView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.year_line;
				lineView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.year_text;
				TextView yearView = (TextView) this.trackInfoView.findViewById(viewId);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				// Show or hide shoutcast info
				viewId = R.id.shoutcast_heading;
				headingView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.shoutcast_line;
				lineView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.shoutcast_text;
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(viewId);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				// Show or hide description info
				viewId = R.id.description_heading;
				headingView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.description_line;
				lineView = this.trackInfoView.findViewById(viewId);
				viewId = R.id.description_text;
				TextView descriptionView = (TextView) this.trackInfoView.findViewById(viewId);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (dialogId == PROGRESS_DIALOG) {
			AudioItem audioItem = this.gettingTrackInfo;
			if (audioItem != null) {
				// For streams, a StreamInfoTask fetches the status unless the url equals
				// lastBadHtml. In that case the dialog shows the item with empty stream info.
				if (audioItem.kind.isStream()) {
					// Need to get the stream info
					if (differsFromLastHtml(audioItem.url)) {
						this.gettingTrackInfo = audioItem;
						// Start the task to get the stream's status
						TrackCallback streamCallback = new TrackCallback(this, audioItem);
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.url });
					} else {
						// Show what we have
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					this.gettingTrackInfo = audioItem;
					TrackInfoCallback trackCallback = new Audio610131TrackInfoCallback(this, audioItem);
					// Assets are opened from the app's assets, prefixed with the playlist folder
					// when one is set: folder "sounds" and url "a.mp3" open "sounds/a.mp3". Other
					// urls go to RemoteInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
						this.trackInfoTask = assetTask;
						try {
							String assetPath = audioItem.url;
							String pathPrefix = playlist != null ? playlist.folder : null;
							if (pathPrefix != null && !"".equals(pathPrefix)) {
								assetPath = pathPrefix + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and
							// ResetTrackInfoTask is posted to the handler.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (this.handler != null) {
								this.handler.post(new ResetTrackInfoTask(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(trackCallback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.url });
					}
				}
			} else {
				// With no pending item, ShowTrackErrorTask is posted instead of starting a lookup.
				if (this.handler != null) {
					this.handler.post(new ShowTrackErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				// Check the correct item
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = subMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				// Check the correct item
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem checkItem = subMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_RINGTONE_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingItemId, RINGTONE_TYPE_RINGTONE);
			}
			break;

		case PERMISSIONS_NOTIFICATION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingItemId, RINGTONE_TYPE_NOTIFICATION);
			}
			break;

		case PERMISSIONS_ALARM_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingItemId, RINGTONE_TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRingtoneType = -1;
		this.pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			// Refresh the ad
			AdManager.refresh();

			PlaylistManagerStatus playlistStatus = Audio610131_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
				// Expand any files in this playlist
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistManagerStatus.SAVED) {
				// Reload the saved playlist when older than 24 hours
				long maxAgeInMillis = 24 * 1000 * 60 * 60;
				startPlaylistLoad(maxAgeInMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfo != null) {
			outState.putParcelable(GETTING_TRACK_INFO, this.gettingTrackInfo);
		}

		outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(INFO_TITLE, this.trackInfoTitle);
		outState.putString(INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(INFO_ARTIST, this.trackInfoArtist);
		outState.putString(INFO_YEAR, this.trackInfoYear);
		outState.putString(INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);

		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		outState.putString(STATUS_TEXT, this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the player service if not already bound or binding
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			// Create the service intent
			Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Listen for audio service messages
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		// Listen for set ringtone service messages
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		// Listen for playlist manager service messages
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio610131_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the playlist manager's playlist
				savePlaylistToManager();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Disconnect from the player service
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}

		// Disconnect the service message handlers
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			this.swatchColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyColors(accent);
	}

	@Override
	protected void setContentView() {
		int layoutResId = R.layout.audio_main;
		setContentView(layoutResId);
	}

	/**
	 * Lower-cases the category and adds a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. With a title, whichever of album, artist and year are present go in
	 * parentheses, separated by commas: title "Song", album "A", year "1999" and no artist give
	 * "Song (A, 1999)". The url follows after a space when the item shows urls, and without a
	 * title the url is used alone. The result always goes through the listening_to format, even
	 * when empty or for a null item.
	 */
	private String describeItem(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Get display string
			if (title == null || title.length() <= 0) {
				if (audioItem.url != null && audioItem.url.length() > 0) {
					result = audioItem.url;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveArtist) {
							title += artist;
							if (haveYear) {
								title += ", " + year;
							}
						} else {
							if (haveYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// Add URL if one is needed
				if (audioItem.showsUrl()) {
					title = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				result = title;
			}
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	// Start setting the ringtone or alarm or notification sound
	private void applySound(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio610131.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		switch (type) {
		case PERMISSIONS_RINGTONE_REQUEST_CODE:
			setRingtoneFor(position, RINGTONE_TYPE_RINGTONE);
			break;

		case PERMISSIONS_NOTIFICATION_REQUEST_CODE:
			setRingtoneFor(position, RINGTONE_TYPE_NOTIFICATION);
			break;

		case PERMISSIONS_ALARM_REQUEST_CODE:
			setRingtoneFor(position, RINGTONE_TYPE_ALARM);
			break;

		default:
			break;
		}

		this.pendingRingtoneType = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Returns false for a null url or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	// Checks that a cached file exists on storage
	private boolean isCachedFilePresent(String file) {
		return this.cacheService != null && file != null && file.length() > 0
				&& new File(this.cacheService.getFilePath(file)).exists();
	}

	/**
	 * Remembers the request, then asks whether to open the system settings screen for this app's
	 * write-settings permission. OK opens it for a result; Cancel or dismissing drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingItemId = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Sets the primary and secondary foreground colors and tints the controls. An argument of -1
	 * takes the toolbar theme's foreground color if the theme attribute exists, and any other
	 * value is used as it is. Play, pause, previous, next, title and times use primary. The
	 * shuffle and repeat indicators start in secondary, the color their update methods use for an
	 * inactive mode.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeResId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.resolveTheme(this, themeResId), this.primaryColor);
		}
		int viewId = R.id.play;
		ImageView buttonView = (ImageView) findViewById(viewId);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.pause;
		buttonView = (ImageView) findViewById(viewId);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track title color
		viewId = R.id.track_title;
		TextView textView = (TextView) findViewById(viewId);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		// Set the current time color
		viewId = R.id.time_current;
		textView = (TextView) findViewById(viewId);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		viewId = R.id.prev;
		ImageView imageView = (ImageView) findViewById(viewId);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.next;
		imageView = (ImageView) findViewById(viewId);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.indicator_shuffle;
		imageView = (ImageView) findViewById(viewId);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.indicator_repeat;
		imageView = (ImageView) findViewById(viewId);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.time_total;
		textView = (TextView) findViewById(viewId);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks external storage, then the playlist, the row and the kind, before starting
	 * SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
	 * shows its own message. A ringtone needs telephony; notification and alarm sounds do not.
	 */
	private void setRingtoneFor(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.kind.isStream()) {
						String unableToSetText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast toastic = Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG);
						toastic.show();
					} else {
						if (hasTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);

							String directory = this.playlist.folder;
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", directory);

							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						} else {
							Toast toastic = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toastic.show();
						}
					}
				} else {
					int text = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				int text = R.string.error_no_playlist;
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSetText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast toastic = Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG);
			toastic.show();
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			int viewId = R.id.time_total;
			this.totalTimeView = (TextView) findViewById(viewId);

		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	// Play a track selected from the list
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.queueIndex = 0;
			this.audioService.setPlayOnLoad(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the title view makes refreshPlaybackUi look it up again and replace the
			// title with the new track's.
			this.trackTitleView = null;
			// If the player service isn't bound, bind it
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			int viewId = R.id.time_current;
			this.currentTimeView = (TextView) findViewById(viewId);

		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	// Receives status changes from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps a RINGTONE_TYPE value to its display name for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResId;

		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

	/**
	 * statusText keeps the text for saving across recreation and for the no_track comparisons in
	 * refreshPlaybackUi and the service receiver.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			int viewId = R.id.track_title;
			this.trackTitleView = (TextView) findViewById(viewId);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	// Asks the playlist manager to expand the list of tracks from the resources
	private void expandPlaylist() {
		// Create the service intent
		Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio610131_PlaylistManager.class);

		// Build an empty playlist to expand into
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio610131/playlist_51";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The manager reads the playlist from this static slot, so the slot must be set before the
		// service starts.
		Audio610131_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610131_track_files);
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610131_track_titles);
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610131_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610131_track_types);
		// Add saved playlist location
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Save after expanding
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshProgress();
	}

	// Updates the list of files based on the current playlist
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			// Display all the items in the list
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio610131));
		} else {
			// Just refresh the changed data
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (this.playlist != null && this.audioService != null) {
			// Example: autoPlayTrack 2 while the player is paused on another playlist plays row 2;
			// paused on this playlist, the value is only cleared. Without a service the value
			// survives for onServiceConnected.
			if (this.autoPlayTrack >= 0) {
				// Check if we should auto-play the track
				boolean autoPlay = false;
				boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
				if (this.audioService.isActive()) {
					autoPlay = true;
				} else if (this.audioService.isPaused()) {
					// Auto play only if a different playlist
					autoPlay = !samePlaylist;
				}

				if (autoPlay) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Start the new playlist if we were waiting for it to load
				if (!this.pendingPlaylistStart) {
					return;
				}
				boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
				boolean autoPlay = false;
				if (this.audioService.isActive()) {
					autoPlay = true;
				} else if (this.audioService.isPaused()) {
					// Auto play only if a different playlist
					autoPlay = !samePlaylist;
				}

				if (autoPlay) {
					playTrack(0);
				}
			}
			this.pendingPlaylistStart = false;
		}
	}

	// The steps the track-info helpers (ResetTrackInfoTask...) take around filling the fields.

	// Ends the lookup, so onSaveInstanceState no longer records one in progress.
	void clearTrackInfoState() {
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
	}

	// The info dialog opens at its top.
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	void updateTrackInfoDisplay() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	// Fills in the track info and shows it
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (this.handler != null) {
			Runnable showingTrackInfoAction = new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					String title;
					String shoutcastInfo;
					// Real stream info is told apart from TrackInfo.empty() by identity. With real
					// info, the title gains two line separators and the summary. The shoutcast
					// text then lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (trackInfo.getSummary().length() > 0) {
							title = audioItem.title + lineSep + lineSep + trackInfo.getSummary();
						} else {
							title = audioItem.title;
						}
						int statusResId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastInfo = getString(statusResId) + lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						title = audioItem.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those rows; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					// The track info dialog is now up to date
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastHtml(audioItem.url);
				}
			};
			this.handler.post(showingTrackInfoAction);
		}
	}

	// Uses the service's playlist state for the given playlist and hands the playlist to the service
	private void attachToServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				if (!servicePlaylist.isEqual((Object) this.playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// Set to the service's playlist playback index
					int newIndex = servicePlaylist.getIndex();
					// The service's own index is used only when it points at the item the service
					// reports as current. Otherwise that item is searched for in the new list,
					// first as an item and then by url. Example: the service plays url U, which is
					// at row 3 of the new list, so the index becomes 3. An index not found (-1)
					// leaves the new list's index alone.
					if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
						// Get the current track from the service
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							// Get the index of the current track in the new playlist
							newIndex = newPlaylist.indexOf(current);
							if (newIndex == -1) {
								// Find the index by URL
								newIndex = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setIndex(newIndex);
					}
				}

				// Store state from service in playlist
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.queueIndex = 0;
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE request starts, because the
	 * request carries only the file name.
	 */
	private void savePlaylistToManager() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.action.SAVE", null, this,
				Audio610131_PlaylistManager.class);
		// Specify save to default location
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Set the playlist to save in memory
		Audio610131_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the resource tracks instead.
	 */
	private void startPlaylistLoad(long maxAgeInMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.action.LOAD", null, this,
				Audio610131_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(serviceIntent);
	}

	/**
	 * MODE_PRIVATE limits the file to this app.
	 */
	private SharedPreferences getPrefs() {
		String name = PREF_FILENAME;
		int mode = MODE_PRIVATE;
		return getSharedPreferences(name, mode);
	}

	/**
	 * Sequential shows the shuffle icon in the dim secondary color. Shuffle keeps the current
	 * drawable and tints it with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int indicatorResId = R.id.indicator_shuffle;
		ImageButton button = (ImageButton) findViewById(indicatorResId);
		if (button != null) {
			int colorFilter;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = this.secondaryColor;
				break;

			case SHUFFLE:
				colorFilter = this.primaryColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list, reshuffling it when shuffle is turned on, and to the
	 * service's list. The service's list is shuffled only when it does not contain this activity's
	 * playlist. The choice is committed to preferences and the message is shown; menu entries pass
	 * null and show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		// Set display playlist mode
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// Set service playlist mode
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = false;
				if (this.playlist != null) {
					samePlaylist = servicePlaylist.containsPlaylist(this.playlist);
				}
				if (!samePlaylist) {
					// Shuffle the service track list
					servicePlaylist.shuffle();
				}
			}
		}

		// Update indicator
		updateShuffleIndicator(shuffleMode);

		// Update shared preferences
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				ed.commit();
			}
		}

		// Show toast message
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Off shows the repeat icon in the secondary color, one-track shows the repeat-one icon in
	 * primary, and all-tracks shows the repeat icon in primary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int indicatorResId = R.id.indicator_repeat;
		ImageView indicator = (ImageView) findViewById(indicatorResId);
		if (indicator != null) {
			int colorFilter;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = this.secondaryColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = this.primaryColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = this.primaryColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then on the local list, the indicator and the
	 * preferences, so the service gets the mode even when no playlist is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// Set audio service mode if present
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		// Set the local playlist mode if a playlist is set
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		// Update indicator
		updateRepeatIndicator(repeatMode);

		// Update shared preferences
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		// Show toast message
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Reads the saved enum name, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException. Null comes back only when no
	 * preferences object is available.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String name = sp.getString(PREF_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		return shuffleMode;
	}

	/**
	 * Same as getSavedShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String name = sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		return repeatMode;
	}

	// Gets the current shuffle mode from the preferences, the playlist or the player
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Gets the current repeat mode from the preferences, the playlist or the player
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Save the currently selected list position
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);

					if (this.playlist != null) {
						// Store current playlist state
						editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
						editor.putInt(PREF_TRACK_INDEX, this.playlist.getIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Restore the last saved list position
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int defaultIndex = 0;
			int listIndex = prefs.getInt(PREF_LIST_INDEX, defaultIndex);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Shows a confirmation dialog using the same listener for both buttons
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when the service's playlist is the same as this activity's, regardless of whether it is
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
	}

	// Updates the play and pause button based on the player state
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingCurrentPlaylist();
		}

		if (this.playButton == null) {
			int viewId = R.id.play;
			this.playButton = (ImageButton) findViewById(viewId);
		}

		if (this.playButton != null) {
			// Show the play button only when the current song is not playing
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			int viewId = R.id.pause;
			this.pauseButton = (ImageButton) findViewById(viewId);
		}

		if (this.pauseButton != null) {
			// Show the pause button only when the current song is playing
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so the answer there
	 * is true.
	 */
	private boolean canWriteSettings() {
		boolean allowed;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}

		return allowed;
	}

	/**
	 * "phone" is the TELEPHONY_SERVICE name. A missing manager counts as having telephony; only a
	 * reported PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		boolean hasIt;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasIt = true;
		} else {
			hasIt = false;
		}

		return hasIt;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Starts the refresh options menu animation, or remembers to once the menu is ready
	private void startRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	// Stops the refresh options menu animation
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	// Initializes UI based on the player service
	private void refreshPlaybackUi() {
		int viewId = R.id.seekbar;
		this.seekBar = (SeekBar) findViewById(viewId);

		// Update UI based on the player state
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				// Player not active
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Player active
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// Update the track name
					if (this.trackTitleView == null
							|| this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getTrackTitle());
					}

					// Get the track time if possible
					int currentPosition = this.audioService.getSeekPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					String totalTimeString = "0:00";
					// A duration of -1 shows 0:00.
					if (duration != -1) {
						totalTimeString = TimeFormatter.format(duration);
					}
					setTotalTime(totalTimeString);
					// Start updating the time and seek bar once per second
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Handle user seeking
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service is on this
						// playlist; setProgress calls from code arrive with fromUser false.
						if (fromUser && Audio610131.this.audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								Audio610131.this.audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};

				this.seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	// Stops blinking the current time and leaves it visible
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Receives status changes from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service if it has none or the same one
				boolean playOnLoad = true;
				// playOnLoad is decided before the playlist is replaced, so sameAs compares the
				// service's list with the one shown until now.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					playOnLoad = false;
				}
				// Keep current shuffle and repeat settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio610131_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachToServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistToManager();

					if (playOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshPlaybackUi();
					// Start blinking the current time if the player is paused
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the tracks if the playlist wasn't found
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playOnLoad = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					playOnLoad = false;
				}
				// Keep current shuffle and repeat settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio610131_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachToServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playOnLoad) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				stopRefreshProgress();
				return;
			}

			if ("com.mivorio.dev805483.app912635.Audio610131.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string must name a PlaylistManagerStatus constant, or valueOf
					// throws.
					PlaylistStatus statusEnum = PlaylistManagerStatus.valueOf(status);

					// Stop the animation if expanding failed
					switch (statusEnum) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Receives status changes from the player service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// The player isn't on this playlist, so ignore the message
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState; a missing or unknown
				// name makes valueOf throw. Preparing shows the pause button and zeroes the time.
				// Stopped shows play, zeroes the time and blanks any real title. Playing refreshes
				// everything, and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					// Initialize the seek bar and current time
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					// Reset the seek bar
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					// Start blinking the current time
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Refresh the list state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and current time
				if (seekBar != null) {
					int time = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the track name
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the player is stopped and a real title is
				// shown, the new text is replaced by an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Blank the title if not already showing 'No track'
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	// Receives status changes from the SetRingtoneService service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the stored files and the player
	final class CacheSyncTask extends AsyncTask {
		Audio610131 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean hasChanged = false;
			if (activityPlaylist != null && activity.cacheService != null) {
				boolean storageReady = CachePolicy.isStorageReady();
				boolean canDownload = CachePolicy.canDownload();
				if (activity.audioService != null) {
					boolean playingActivityPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalItemsCount = activity.playlist.size();
					// isCancelled is checked on every row, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < totalItemsCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(currentTrack);
							if (activity.cacheService.isInCache(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
								if (cacheItem.retained) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.file))) {
										activity.cacheService.setRetained(trackUrl, false);
										hasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.file)) {
										activity.cacheService.setRetained(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
										activity.cacheService.download(audioItem.url, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingActivityPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}
							// The current row takes STREAMING or PLAYING while the player plays
							// and PAUSED while it is paused; any other player state leaves the row
							// unchanged.
							if (playingActivityPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(trackUrl, newState);
								hasChanged = true;
							}
						}
					}
				} else {
					int totalItemsCount = activity.playlist.size();
					for (int i = 0; i < totalItemsCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							if (activity.cacheService.isInCache(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
								if (cacheItem.retained) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.file)) {
										continue;
									}
									activity.cacheService.setRetained(trackUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.file)) {
										activity.cacheService.setRetained(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
								}
								hasChanged = true;
							}
						}
					}
				}
			}
			return hasChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
