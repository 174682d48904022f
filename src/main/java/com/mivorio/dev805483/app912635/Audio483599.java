/*
 * Shows one fixed playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with AudioCacheService handling downloads when bound. The list comes from the
 * playlist manager service: load, expand and save are sent as start intents, and the result is
 * handed back through the manager's static current-playlist slot. Local broadcasts tell
 * PlaylistManagerReceiver when to pick the list up. Receivers are registered in onStart and
 * removed in onStop, and AudioServiceReceiver keeps the controls in step with the player. Track
 * info lookups move from progress dialog 3 to info dialog 2 through task callbacks posted to
 * handler, and their fields survive recreation in the saved instance state.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Registers itself as the control buttons' click listener in onCreate and passes itself three
 * times to PlaylistAdapter; onItemClick and onCreateContextMenu(ContextMenu, int) are the entry
 * points from the rows.
 */
public class Audio483599 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener, AdLoadListener, AdStateListener {
	/**
	 * Returns "audio_event"; each analytics call site invokes it just before Analytics.trackEvent.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Dialog ids for showDialog and removeDialog. The separate track-info classes use the literal
	 * numbers 2 and 3, so these values cannot change without changing those classes too.
	 */
	private final static int DIALOG_TRACK_INFO = 2,
	DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean initialized = true;

	/**
	 * Part of PLAYLIST_KEY, so changing it changes that key.
	 */
	private final static int PLAYLIST_SIZE = 76;
	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
	 */
	private static final long PLAYLIST_STALE_MILLISECONDS = 86400000L;
	/**
	 * Passed instead of the one-day limit while a track info dialog is being restored.
	 */
	private static final long PLAYLIST_ALWAYS_MILLISECONDS = 0L;

	/**
	 * Static, so one instance serves every Audio483599; isParentReachable asks it about this
	 * activity with the "material" argument.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	/**
	 * Preference file behind getPrefs. It stores the shuffle and repeat modes as enum names under
	 * PLAYLIST_MODE_KEY and REPEAT_MODE_KEY, which getSavedShuffleMode and getSavedRepeatMode
	 * parse back with valueOf.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go to getPreferences(MODE_PRIVATE) in
	 * saveListScroll. Of the three, only LIST_INDEX_KEY is read back, by restoreListScroll.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Saves metadataError across recreation. isNewBadHtml compares that value with a live stream's
	 * URI, so a stream whose URI equals the saved value gets the empty info dialog rather than a
	 * fresh lookup.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";

	/**
	 * Holds the parcelled pendingItem while a lookup is running. Finding it on restore sets
	 * onlyShowTrackInfoOnce, which makes onCreate ask for the saved playlist with maximum age 0.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/**
	 * Instance-state keys written in onSaveInstanceState and read in onCreate only when
	 * savedInstanceState is not null. A fresh start leaves the matching fields at their defaults.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	/**
	 * Carries trackInfoComment, the multi-line stream status that fillTrackInfo builds for live
	 * streams and that onPrepareDialog shows in the shoutcast section.
	 */
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * Int extra on the launching intent naming a track to play. It is read into autoPlayTrack only
	 * on a fresh start, and is -1 when absent.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

	/**
	 * Also the analytics label, and the prefix from which the playlist key and the playlist and
	 * cache file names below are built; changing it renames all of them.
	 */
	private static final String PLAYLIST_ID = "Audio483599";
	/**
	 * For example "Audio483599/playlist_76".
	 */
	private static final String PLAYLIST_KEY = PLAYLIST_ID + '/' + "playlist_" + PLAYLIST_SIZE;
	/**
	 * Saved playlist file. The same name is sent with load, expand and save requests and with the
	 * load intent built for cache play requests, so all of them refer to one file.
	 */
	private static final String PLAYLIST_FILENAME = PLAYLIST_ID + "_playlist.json";
	/**
	 * When the cache service connects, CACHE_DEFAULT_FILENAME is selected and this playlist's own
	 * file is merged into it.
	 */
	private static final String CACHE_FILENAME = PLAYLIST_ID + "_cache.dat";
	private static final String CACHE_DEFAULT_FILENAME = "audio_cache.dat";

	/**
	 * START is the action of the intent used to bind in onStart, and PLAY is the action of play
	 * requests built for cache downloads. The other play, pause and stop actions come from the
	 * bound service's getters.
	 */
	private static final String ACTION_AUDIO_START = "com.mivorio.dev805483.app912635.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev805483.app912635.audio.action.PLAY";
	/**
	 * Local broadcasts from the audio service, all handled by AudioServiceReceiver.
	 */
	private static final String ACTION_STATE_CHANGED = "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev805483.app912635.broadcast.ERROR";
	/**
	 * Ringtone service results, registered for in onStart alongside the other receivers.
	 */
	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR";
	/**
	 * Replies from the playlist manager, matched by PlaylistManagerReceiver. LOADED and EXPANDED
	 * mean a list is waiting in the manager's static slot.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.broadcast.ERROR";
	/**
	 * Start actions sent to the playlist manager by loadPlaylistIfStale, expandPlaylist and
	 * savePlaylistFile.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev805483.app912635.Audio483599.PlaylistManager.action.SAVE";
	/**
	 * Sent as start commands to AudioCacheService only when cacheService is null. With a bound
	 * service the same work is done through direct calls.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev805483.app912635.AudioCache.action.DELETE";

	/**
	 * Extra names shared with the audio, cache, ringtone and playlist manager services; the
	 * senders here and the receiving service must use the same strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev805483.app912635.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev805483.app912635.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev805483.app912635.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev805483.app912635.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev805483.app912635.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra holding the maximum accepted age of the saved file: PLAYLIST_STALE_MILLISECONDS
	 * or PLAYLIST_ALWAYS_MILLISECONDS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Primary toolbar color from the last swatch, applied as the control bar background. It is
	 * left unset when the swatch had no primary color.
	 */
	private int toolbarColor;
	private String statusText;

	/**
	 * Set by the connection callbacks from the binder and null until connected. onDestroy also
	 * nulls audioService, and almost every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks the cache service binding; cleared on disconnect together with pendingTaskHandle.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background sync of cache marks. onStop cancels it and drops the reference, and its
	 * onPostExecute redraws the list only if it was not cancelled.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog's ScrollView. It is read from the live view when state is
	 * saved, applied by a post in onPrepareDialog, and reset to 0 whenever a new result is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog. Every path that shows dialog 2 sets all six first, and
	 * onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
					trackInfoComment, trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before dialog 3 is shown and read by
	 * onPrepareDialog to start the lookup. It is cleared when a result arrives, when the lookup is
	 * cancelled, or when the asset cannot be opened.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task in progress, or null; kept so that cancelling the progress dialog and onDestroy
	 * can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile makes a write from another thread visible to the main thread. It holds the last
	 * lookup error message, and isNewBadHtml compares it with a live stream's URI.
	 */
	volatile String metadataError;

	/**
	 * True when the resource arrays need the playlist manager to build the list. It gates the
	 * refresh in onRestart and the save in onStop, and is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service is bound or the list is refreshed; cleared as
	 * soon as it has been acted on.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null when the menu has not been created or the item was removed
	 * because needsRefresh is false. The spinner methods act on it only when it is set.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the list is
	 * expandable.
	 */
	private boolean needsRefresh;
	/**
	 * True while the info dialog is meant to be open. OK and cancel clear it, it is saved with the
	 * instance state, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean trackInfoShown;
	/**
	 * The list shown by the adapter. It is replaced by each loaded or expanded list, and
	 * onServiceConnected may replace it with the service's own matching instance so that both
	 * share one object.
	 */
	private Playlist playlist;
	private AdLoader pendingTaskHandle;
	/**
	 * View references looked up lazily with findViewById and then cached. onStop clears seekBar
	 * and titleView so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Resource id passed to AppUtils.getAppName when a share text ends up empty.
	 */
	int fallbackTitleRes = -1;
	/**
	 * -1 means no sound request is waiting. pendingPermissionRequest (1 ringtone, 2 notification,
	 * 3 alarm) and pendingTrackIndex are always set and cleared together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Create on demand.
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColors, which onCreate calls; the buttons and mode icons are
	 * tinted from these two values.
	 */
	private int accentColor = -536870913, mutedColor = -536870913;
	private boolean serviceBound = false, bindPending = false;
	/**
	 * Switches for the context and options menu entries. onCreateContextMenu adds an entry only
	 * when its flag is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true,
					shareAllowed = true, optionsShareAllowed = true;
	/**
	 * Toggled on each blink tick. The time view is made visible on ticks where this was true
	 * before the toggle, and invisible on the others.
	 */
	private boolean blinkState = false;
	/**
	 * Created during construction, so it uses the main thread's looper. Lookup results and
	 * fallbacks are posted here so they touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate, or -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index asked for by the start intent, or -1 for none. It is cleared once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. On connect it takes the service from the ServiceBinder,
	 * marks the binding and redraws the controls. It then reconciles the screen's and the
	 * service's playlists and runs any waiting autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The service reference can come back null. The steps below check audioService, so a
			// null only skips them while serviceBound is still set.
			audioService = (AudioService) ((ServiceBinder) arg1).service.get();
			serviceBound = true;
			updatePlaybackUi();

			// Resumes the blinking time when the service is paused on this playlist.
			if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Adopt the service's playlist if it is the same one; otherwise hand ours over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service receives our list. A service holding a matching list keeps its
				// instance, which replaces ours and is shown by the adapter. A different non-empty
				// list in the service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every hand-over to the service in this class resets startIndex to 0, and
					// most also clear the pending play flag.
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
					// The adapter may not exist yet if no list has been shown. In that case
					// refreshPlaylistView creates it later with the instance now in playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track asked for by the start intent wins over playing the first track. Both
				// flags are cleared so autoplay fires only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// The icons are redrawn from the effective modes now that the service is known.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Binding callback for AudioCacheService, using the same ServiceBinder form. While
	 * cacheService is null, the download and delete actions fall back to start commands.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
			cacheBound = true;
			// The default cache file is selected first, and then this playlist's own cache file is
			// merged into it.
			cacheService.selectFile(CACHE_DEFAULT_FILENAME);
			cacheService.loadAndMerge(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingTaskHandle = null;
		}
	};
	/**
	 * Blinks the elapsed time while playback is paused. It is started on connect, on a Paused
	 * broadcast, or after a load while paused, and stopped by stopBlinking and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time once a second. It reposts itself only while playing, so a
	 * pause or stop ends the loop. A position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The next run is posted on the seek bar, so it runs on the main thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so a tap outside any row plays nothing.
		if (position < 0) {
			return;
		}

		// playTrackAt also sets the list's current index, so the selection follows the tap even
		// without a bound service.
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", PLAYLIST_ID);
	}

	/**
	 * Group ids carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and
	 * item ids carry the track position. onContextItemSelected decodes both, so the two must stay
	 * in step.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		// A null list or an index outside it leaves the menu empty, so no action can reach
		// onContextItemSelected with that position.
		if (playlist == null || !playlist.hasIndex(position)) {
			return;
		} else {
			audioItem = playlist.itemAt(position);
			String title;

			if (audioItem != null) {
				title = audioItem.title;
				menu.setHeaderTitle(title);
				// Track info is offered only for a real item, because case 6 looks the item up
				// again and needs it to exist.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when the device reports a phone type.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483599_activity_title);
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
		// Class names of possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by ParentChecker with the "material" argument for this activity.
		return themeHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsAndSet. On return from the system
		// page the write-settings check runs again. If access was granted, the waiting sound
		// request continues to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending fields must still be set; a cancelled or declined rationale dialog
				// would have cleared them.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored; otherwise the view id picks the action.
		if (v == null) {
			return;
		}

		int buttonId = v.getId();

		if (buttonId == R.id.play) {
			if (audioService != null) {
				// The service receives our list and plays its current index, or 0 when there is no
				// list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// The play, pause and stop actions and the component class come from the bound
				// service itself, so commands go to whatever class is bound.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", PLAYLIST_ID);
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are sent without checking which playlist the service holds,
				// unlike the context menu's pause and stop.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (buttonId == R.id.prev) {
			// While the service plays this list, prev and next go to the service. Otherwise only
			// our list's position moves, and the rows redraw.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.playPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Without a list neither the service nor the rows can move, so the user gets a
				// toast.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			// Toggle to what we are not. If not sequential, then it's shuffling.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			// Cycle off -> one track -> all tracks -> off.
			switch (getEffectiveRepeatMode()) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu. -1 marks an item that is
		// not a track action, and the superclass handles it.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent;

		// Groups 1 to 3 set a system sound for the track. The pending request fields let each
		// permission step resume with the same group and position.
		switch (groupId) {
			// Setting a system sound needs write-settings access first. setSoundWithPermission
			// then checks storage permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null) {
							// The text is the title with artist, album and year in brackets,
							// already wrapped in R.string.listening_to by buildNowPlayingText.
							String shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0) {
								String appName = AppUtils.getAppName(this, fallbackTitleRes);
								shareText = getString(R.string.listening_to, appName);
							}

							// ACTION_SEND with text/plain and EXTRA_TEXT lets the user pick any
							// app that accepts shared text.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Shows the progress dialog. onPrepareDialog reads pendingItem and starts the lookup.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null) {
						// showDialog calls onPrepareDialog each time, even for a dialog built
						// earlier, so every request here starts its own lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Downloads a non-live remote track into the cache and hands the cache playIntent so
			// playback can start from it. Live streams and local files are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.streamInfo.isLive()) {
							// Every PendingIntent gets a fresh request code from IdGenerator.
							// PendingIntents with equal intents and request codes are shared,
							// extras included, so fresh codes keep each request separate.
							int playRequestCode = IdGenerator.next();
							// Local copies fix the list and title used to build the request at
							// this moment.
							Playlist itemPlaylist = playlist;
							String playItemTitle = audioItem.title;

							PendingIntent playIntent;
							Intent loadIntent;
							// The play request names AudioService directly. It carries the index,
							// player type 0, the list's owner name and the manager prefix, plus
							// the title when one exists.
							Intent playTrackIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
							playTrackIntent.putExtra(EXTRA_TRACK_INDEX, position);
							playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

							if (itemPlaylist != null) {
								playTrackIntent.putExtra(EXTRA_PLAYLIST_ID, itemPlaylist.ownerName);
							}

							playTrackIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio483599_PlaylistManager.getPrefix());

							if (playItemTitle != null && !playItemTitle.isEmpty()) {
								playTrackIntent.putExtra(EXTRA_TITLE, playItemTitle);
							}

							loadIntent = Audio483599_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
							// The play request carries a load intent so the receiving service can
							// reload this playlist from its saved file.
							playTrackIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							playIntent = PendingIntent.getService(this, playRequestCode, playTrackIntent, 0);

							if (playIntent != null) {
								if (cacheService != null) {
									// downloadWithOptions gets the URI, false, true and the play
									// intent. The start-command path below likewise asks for
									// autoplay with the same playIntent.
									cacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
								} else {
									Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
									cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", PLAYLIST_ID);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;

			// Downloads a non-live remote track into the cache without any play request;
			// EXTRA_AUTOPLAY is false on the start-command path.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.streamInfo.isLive()) {
							if (cacheService == null) {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							} else {
								cacheService.download(audioItem.uri, false);
							}
						}
					}
				}
				break;

			// Cancels a download only through a bound cache service; there is no start-command
			// path for this.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			// Both ids play the chosen track.
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", PLAYLIST_ID);
				break;

			// Pause and stop act only when the service is playing this playlist and the chosen
			// track is enabled.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(position)) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(position)) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Restarts a track from zero. On the playing list it seeks the player and clears the
			// saved cache progress; on another list it clears only the saved progress. The list
			// redraws only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isEnabled(position)) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							// uriAt gives the key whose saved cache progress is set to 0.
							cacheService.setProgress2(playlist.uriAt(position), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.uriAt(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy of the item, directly when the cache service is bound and
			// otherwise by an ACTION_CACHE_DELETE start command.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group consumes the event, even when its checks meant nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three receivers are registered with this manager in onStart and unregistered in
		// onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// saveLoaded is true after a configuration change or a restore. onlyShowTrackInfoOnce
		// becomes true when a track info lookup was in progress.
		boolean onlyShowTrackInfoOnce = false, saveLoaded = savedInstanceState != null;
		setToolbarTitle(R.string.Audio483599_activity_title);

		// The music control bar comes from a ViewStub, so its views exist only after inflate()
		// below.
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached because updatePlayPauseVisibility toggles them;
		// the other buttons only need this activity as their listener.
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

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Later code uses recyclerView without a null check, so the layout must provide
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
		// skip relayout of itself.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (saveLoaded) {
			trackInfoShown = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			// Restored so that a live stream which failed just before recreation is not looked up
			// again straight away.
			metadataError = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			if (pendingItem != null) {
				onlyShowTrackInfoOnce = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoComment = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// setTrackTitle stores statusText again, keeping the two in step after the restore.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();

		// Read only on a fresh start, so a recreated activity does not replay the track request.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the playlist manager is loading or expanding, its broadcast will deliver the
		// playlist, so no second request is sent.
		if (!Audio483599_PlaylistManager.isLoadingOrExpanding(this)) {
			// isLoadable checks the track type and file arrays. True means the list must come from
			// the playlist manager rather than straight from the arrays.
			playlistExpandable = Playlist.isLoadable(this, R.array.Audio483599_track_types, R.array.Audio483599_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// A restored track info dialog asks for a load with maximum age 0 instead of the
				// one-day limit.
				long staleAfterMilliseconds = trackInfoShown ||
								onlyShowTrackInfoOnce ? PLAYLIST_ALWAYS_MILLISECONDS : PLAYLIST_STALE_MILLISECONDS;

				loadPlaylistIfStale(staleAfterMilliseconds);
			} else {
				// A list with nothing to expand is built directly from the resource arrays with
				// the saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_KEY;
				builder = builder.withTracks(this, R.array.Audio483599_track_files, R.array.Audio483599_track_titles,
								R.array.Audio483599_track_descriptions, R.array.Audio483599_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				// The owner name is this class's name, as in expandPlaylist; cache play requests
				// carry the list's ownerName too.
				builder.ownerName = this.getClass().getName();

				// No broadcast follows for a list built here, so refreshPlaylistView installs it
				// at once.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, the flags are worked out here because no
			// saved state holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isLoadable(this, R.array.Audio483599_track_types, R.array.Audio483599_track_files);
				needsRefresh = playlistExpandable;
			}

			// Only a running expand shows the spinner; a load in progress does not.
			if (Audio483599_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The default display's rotation is stored; -1 stays when no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 derives the accent from the toolbar theme. onToolbarSwatchReady later passes the
		// swatch color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Runs only when no dialog is cached for the id. removeDialog drops that cache, which is
		// how the track-info paths force a fresh build.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// The view is inflated with no parent; the AlertDialog becomes its container.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Both ways of closing clear trackInfoShown, so the saved state no
						// longer reports the dialog as open.
						trackInfoShown = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						trackInfoShown = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, since the lookup reports no progress.
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog. The next showDialog then
				// builds a new dialog, and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only a running lookup is stopped and the dialog removed. With infoTask
						// already null, the cancel just dismisses the cached dialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The menu resource is inflated first; the share and refresh items are then kept or
		// removed according to the flags.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareAllowed) {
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

		// The refresh item exists only for an expandable list. A spinner requested before the menu
		// existed starts now.
		if (needsRefresh) {
			// Kept so the spinner methods can reach the item later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Runs the superclass's delayed ad work, then fills the content ad layout again.
		super.onDelayedAdLoad();

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running info lookup is cancelled and its references dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		// The blink timer is stopped so its runnable no longer changes the time view after the
		// activity is gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		boolean selected = true;

		if (menuItemId == R.id.refresh) {
			// The first visible row is saved before the expand. refreshPlaylistView scrolls back
			// to it when PLAYLIST_EXPANDED delivers the new list.
			saveListScroll();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", PLAYLIST_ID);
		} else if (menuItemId == R.id.goto_current_track) {
			// goto_current_track only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (menuItemId == R.id.shuffle_mode_on) {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle choices, and repeat choices made without a playlist, return false here, so
			// the superclass also sees the item.
			selected = false;
		} else if (menuItemId == R.id.shuffle_mode_off) {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			selected = false;
		} else if (menuItemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				selected = false;
			}
		} else if (menuItemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				selected = false;
			}
		} else if (menuItemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				selected = false;
			}
		} else if (menuItemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (menuItemId == R.id.share) {
			// The share text is the playing track's title unless it is the no-track placeholder,
			// plus the URI for items with a display name. Without a service track it uses the
			// list's current item, and failing both it uses the app name.
			String shareText = "";

			if (audioService != null && audioService.hasTrack()) {
				String currentTrackTitle = audioService.getTrackTitle();

				// The no_track string is the placeholder setTrackTitle shows while idle, so it is
				// never shared as a title.
				if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTrackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasDisplayName()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.currentItem());
			}

			if (shareText.length() == 0) {
				String appName = AppUtils.getAppName(this, fallbackTitleRes);
				shareText = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
		} else {
			selected = false;
		}

		// When selected is false, the superclass's answer is returned instead.
		return selected || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and play state are saved on every pause so a restart returns to them.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// trackInfoView is set only by onCreateDialog, and trackInfoShown is false after OK or
			// cancel, so a dialog prepared in either state keeps its old content.
			if (trackInfoShown && trackInfoView != null) {
				TextView textView;
				View sectionHeadingView;
				View headingView, lineView;
				TextView bodyView;

				// Each section (artist, album, year, stream info, description) is shown only when
				// its text is non-empty. The title falls back to a fixed string.
				textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				bodyView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (bodyView != null) {
						bodyView.setText(trackInfoArtist);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				sectionHeadingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				bodyView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (bodyView != null) {
						bodyView.setText(trackInfoAlbum);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				sectionHeadingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				bodyView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (bodyView != null) {
						bodyView.setText(trackInfoYear);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				sectionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				bodyView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoComment != null && trackInfoComment.length() > 0) {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (bodyView != null) {
						bodyView.setText(trackInfoComment);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				sectionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				bodyView = trackInfoView.findViewById(R.id.description_text);

				// Only the description section restores the scroll, so a dialog without a
				// description opens at the top.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (bodyView != null) {
						bodyView.setText(trackInfoDescription);
						bodyView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the dialog is laid out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (sectionHeadingView != null) {
						sectionHeadingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;

			if (audioItem != null) {
				// A live stream gets a fresh lookup only when its URI differs from metadataError.
				// Otherwise the dialog shows empty info.
				if (audioItem.streamInfo.isLive()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						// The task is kept in infoTask so cancelling the progress dialog can stop
						// it.
						StreamInfoTask streamTask = new MetadataTask(new Audio483599$TrackInfoDownloadListener(this, audioItem));
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					} else {
						// showTrackInfo posts its dialog switch, so dialog 3 is removed after this
						// prepare call returns.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = audioItem;

					TrackInfoListener callback = new Audio483599$TrackInfoLoadedListener(this, audioItem);

					// Assets are opened as a file descriptor from the app's assets; any other
					// non-live item is looked up by URI.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;

						try {
							String asset = audioItem.uri;
							// Asset tracks sit under the playlist folder when one is set. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;

							if (assetFolder != null && !"".equals(assetFolder)) {
								asset = assetFolder + "/" + asset;
							}

							// openFd fails with an IOException when the asset cannot be opened as
							// a descriptor, which sends the flow to the fallback below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								// Posted so that the progress dialog is removed after this prepare
								// call, not during it.
								handler.post(new Audio483599$TrackInfoFallbackRunnable(this, audioItem));
							}
						}
					} else {
						// The URI lookup for remote tracks reports to the same loaded-track
						// listener as asset lookups.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next message and a
				// toast says so.
				if (handler != null) {
					handler.post(new Audio483599$TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the checked sub-items follow the mode even
		// after the indicator buttons changed it.
		MenuItem settingsItem = menu.findItem(R.id.shuffle_mode);

		if (settingsItem != null) {
			SubMenu settingsMenu = settingsItem.getSubMenu();

			if (settingsMenu != null) {
				int settingItemId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subItem = settingsMenu.findItem(settingItemId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// OFF is the default pick; only ONE_TRACK and ALL_TRACKS select another item.
				int settingItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						settingItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						settingItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = repeatMenu.findItem(settingItemId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
					int[] grantResults) {
		// Request codes 1 to 3 are the ones passed by setSoundWithPermission. A denial simply
		// drops the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex is still set here; the fields are cleared only after the
					// switch.
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// The manager's status decides the refresh. EXPANDED expands again, and SAVED reloads
			// the file if it is older than a day. Other states do nothing.
			PlaylistStatus status = Audio483599_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(PLAYLIST_STALE_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the item is saved, not the task, so a later prepare of dialog 3 can look it up
		// again.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML_KEY, metadataError);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShown);

		// The scroll position is read from the live dialog only while it is shown. Otherwise no
		// scroll value is saved, and the restore defaults to 0.
		if (trackInfoShown && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}

		// The info fields are saved even with no dialog open, so the last result is still there
		// after recreation.
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoComment);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending prevents a second bind while the first connection is still pending. onStop
		// clears both flags.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			// BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver this
			// intent to onStartCommand.
			Intent startIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once here and unregistered in onStop, so only a started
		// activity reacts to broadcasts.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
			intentFilter.addAction(ACTION_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_SAVED);
			intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			intentFilter.addAction(ACTION_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// While audioService is null this shows the idle state; onServiceConnected redraws once
		// the binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, since an expand
		// saves on its own.
		if (playlistExpandable && !Audio483599_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The cache sync stops with the screen, and its onPostExecute will not redraw the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only a connected binding is released here.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so these views are looked up again after a restart.
		titleView = null;
		seekBar = null;

		// The spinner is stopped on every stop; onRestart may start a new expand.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color, and the controls keep their background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Runs for every swatch. An accent of -1 makes applyToolbarColors fall back to the toolbar
		// theme.
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Apply the accent color to the playback controls and a muted variant to the mode indicators.
	 *
	 * @param accent accent color, or -1 to derive it from the toolbar theme
	 */
	private void applyToolbarColors(int accent) {
		// When the theme attribute resolves to 0, accent stays -1 and accentColor keeps its
		// previous value.
		if (accent == -1) {
			int themeStyle = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				accent = ThemeUtils.contrastOf(ThemeUtils.themeStyleOf(this, themeStyle));
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}

		// Without a toolbar theme, the muted color equals the accent.
		mutedColor = accentColor;

		int themeStyle = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			// With a toolbar theme, the muted color is derived from that theme style and the
			// accent.
			mutedColor = ThemeUtils.blendWith(ThemeUtils.themeStyleOf(this, themeStyle), accentColor);
		}

		// SRC_IN keeps each icon's shape and paints every opaque pixel in the filter color.
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		imgView = (ImageView) findViewById(R.id.prev);

		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.next);

		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imgView != null) {
			imgView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)", and an item with a display name gets its URI appended after a space. With no title
	 * the URI alone is used; with neither, the inner text is empty. The result is always wrapped
	 * in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String itemTitle = audioItem.title;

			if (itemTitle == null || itemTitle.length() <= 0) {
				String itemUri = audioItem.uri;

				if (itemUri != null && itemUri.length() > 0) {
					result = audioItem.uri;
				}
			} else {
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0,
								hasAlbum = itemAlbum != null && itemAlbum.length() > 0,
								hasYear = itemYear != null && itemYear.length() > 0;

				// Separators go only between the parts present. For example, album "B" and year
				// "1999" without an artist give "Song (B, 1999)", and a year alone gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";

					if (hasArtist) {
						itemTitle += itemArtist;

						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else {
						if (hasYear) {
							itemTitle += itemYear;
						}
					}

					itemTitle += ")";
				}

				if (audioItem.hasDisplayName()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}

					itemTitle += audioItem.uri;
				}

				result = itemTitle;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets the sound once external storage may be written, asking for the permission first if needed.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex  index of the track in the playlist
	 */
	private void setSoundWithPermission(int requestCode, final int trackIndex) {
		// Stored first so the rationale listener and onRequestPermissionsResult can recover the
		// sound type and the track.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial, so the rationale dialog explains the request before
			// asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// pendingPermissionRequest is used as the request code so
							// onRequestPermissionsResult can map the grant back to the sound type.
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio483599.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				showRationaleDialog(getString(R.string.file_save_permission_request),
								clickListener,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
									}
								});
			} else {
				// requestCode doubles as the permission request code, so cases 1 to 3 in
				// onRequestPermissionsResult map back to the sound type.
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// With the permission already held, the request runs at once and the pending fields
			// are cleared.
			switch (requestCode) {
				case 1:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Fills the dialog fields from a stream lookup. For example, title "Station" and stream title
	 * "Song" give "Station", a blank line, then "Song". Artist, album and year are emptied so
	 * onPrepareDialog hides their sections, and the stream details go in the stream section.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		String details;

		// TrackInfo2.empty() is compared by reference. A null or empty result leaves only the
		// item's title and description.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			// Two separators leave a blank line between the item title and the stream title.
			String lineSeparator = System.getProperty("line.separator");
			// An empty stream title keeps just the item title.
			trackInfoTitle = trackInfo.getStreamTitle().length() > 0
							? audioItem.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle()
							: audioItem.title;
			// Five lines: online status, current and unique listeners, peak listeners, maximum
			// listeners and bitrate. online is an int, and any non-zero value reads as online.
			details = new StringBuilder()
							.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
											: R.string.metadata_status_offline)).append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners,
											trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			details = "";
		}

		trackInfoComment = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// The steps the track-info classes (Audio483599$TrackInfoDownloadListener...) take around filling the fields.

	/** Shows a stream's info for the item it was asked about. */
	static void showTrackInfo(Audio483599 screen, AudioItem audioItem, TrackInfo2 trackInfo) {
		// The listener classes are separate classes, so they go through this package-level method
		// to reach the private overload.
		screen.showTrackInfo(audioItem, trackInfo);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio483599 screen) {
		screen.infoTask = null;
		screen.pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void dropTrackInfoDialog(Audio483599 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio483599 screen) {
		screen.trackInfoScrollY = 0;
	}

	/**
	 * Can be reached from a lookup task's callback, so the dialog work is posted to handler, which
	 * is created along with the activity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// Cleared at once so onDestroy and the cancel listener see no running lookup.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 first makes the info dialog replace it rather than stack
					// over it.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					trackInfoShown = true;
					// Unlike the loaded-track listener, this path keeps any cached dialog 2; the
					// onPrepareDialog refill shows the new fields in it.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle drawable in the muted color. SHUFFLE keeps the current
	 * drawable and only tints it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mutedColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable, muted for OFF and accent for ALL_TRACKS.
	 * ONE_TRACK switches to the repeat-one drawable in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			int color;

			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mutedColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	/**
	 * Applies the mode to the service, our playlist, the icon and the saved preference so all four
	 * agree. commit writes synchronously.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		// getEffectiveRepeatMode reads the preference first, so writing it makes the choice stick
		// over the playlist and service values.
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Applies the shuffle mode to our list, the service's list, the icon and the saved preference.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Switching to SHUFFLE reshuffles our list at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list is changed in place; after onServiceConnected it can be the same
		// object as playlist.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Only reshuffle the service's playlist if it isn't already the same as ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so access counts as held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True only when the service is bound, a list exists and the service's list matches it; most
	 * control updates and broadcasts depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		// Counts as having telephony unless the manager reports PHONE_TYPE_NONE. A missing manager
		// also counts as having it.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param staleAfterMilliseconds maximum age of the saved playlist that will be accepted
	 */
	private void loadPlaylistIfStale(long staleAfterMilliseconds) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio483599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, staleAfterMilliseconds);

		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		startService(intent);
	}

	/**
	 * MEDIA_MOUNTED means the storage is present with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A null URI is never new. Any other value is new unless it equals metadataError.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(metadataError);
	}

	/**
	 * False when the cache service is unbound or the path is empty. Otherwise the cache path is
	 * checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
						&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service on the same track after the list is reloaded or expanded. Does nothing
		// until the service is bound.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// The index is carried over only when the service holds a different instance that
				// still matches the new playlist. A service playlist that does not match returns
				// early, and the service keeps its own list.
				if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Prefer the service playlist's own index while its item is still the one
					// playing. Otherwise search the new list for the playing item, first by item
					// and then by URI. An index of -1 leaves the new playlist's current index
					// unchanged.
					int index = servicePlaylist.currentIndex();

					// For example, if index 3 of the service's list no longer holds the current
					// item, that item is searched for in the new list. If it is found at 5, index
					// 5 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the player's state so the rows can show it.
				newPlaylist.playbackState = audioService.getState();
			}

			// The hand-over also happens when the service had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * When the menu does not exist yet, progressWhenReady records the request, and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean progressWhenReady;

		if (refreshMenuItem != null) {
			// expandActionView shows the item's action view, which is the spinner.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}

		this.progressWhenReady = progressWhenReady;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// With no track, only the progress is reset; the title, the times and the updater
				// are left alone.
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					// The maximum is the duration, so positions from the service map straight onto
					// the bar.
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces ours only when none is shown or the no-track
					// placeholder is showing, so an error or status text stays.
					if (titleView == null || statusText == null) {
						// A null titleView means the view has not been looked up yet, or was
						// cleared by onStop or playTrackAt, so the service's title is shown.
						setTrackTitle(audioService.getTrackTitle());
					} else if (statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					// -1 means the position or duration is unknown and shows 0:00.
					int progress = audioService.getPosition();
					String currentTime = "0:00";

					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTimeText(currentTime);

					progress = audioService.getDuration();
					String maxTime = "0:00";

					if (progress != -1) {
						maxTime = TimeFormatter.format(progress);
					}

					setTotalTimeText(maxTime);

					if (audioService.isPlaying()) {
						// The updater reposts itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}

				// Only user drags seek, and only on the playlist the service is playing. The time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}

							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the player's actual state.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Not playing this playlist, so the controls are reset and the list redrawn to
				// drop any play state it showed.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause shows only while this playlist is the one playing; otherwise play shows.
		boolean shouldShow = isPlaying && isPlayingCurrentPlaylist();

		// Both buttons are looked up here if onCreate did not find them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Installs playlist into the adapter, creating the adapter on first use. It then restores the
	 * saved scroll and handles any waiting autoplay request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter gets this activity as context and listeners, the list, and this playlist's
		// row layout.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483599));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// A requested track plays only if the service is active, or paused on another playlist,
		// and the request is dropped either way. Without a request, the first track plays under
		// the same rule, and only when autoPlayFirst is set.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());

				// For example, if isActive is false and the service is paused on this same list,
				// nothing plays. If it is paused on another list, the requested track plays. The
				// request is dropped in both cases.
				if (audioService.isActive() || (audioService.isPaused() && !playThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}

				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !playThisPlaylist)) {
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// 0 when nothing was saved, so a first visit starts at the top.
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			// These go to the activity's own preferences, a different file from getPrefs, which
			// holds the play modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Resets the bar and the time to zero, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The view is cached after the first lookup; onStop does not clear it.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * A named file shared by all instances. The getPreferences file used by saveListScroll and
	 * restoreListScroll is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// The saved value defaults to SEQUENTIAL, so the playlist and service fallbacks apply only
		// when getPrefs returns null.
		Playlist.ShuffleMode result = getSavedShuffleMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * A missing value reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			// valueOf throws if the stored text is not a ShuffleMode name.
			result = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// The saved value defaults to OFF, so the playlist and service fallbacks apply only when
		// getPrefs returns null.
		Playlist.RepeatMode result = getSavedRepeatMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			// valueOf throws if the stored text is not a RepeatMode name.
			result = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		return result;
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on our list even when nothing ends up playing.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing plays when the adapter has no item at the index or the service is not bound.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			// The service gets our list before the play command, so the index refers to it.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPendingPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;

			// If the connection has dropped, the activity binds again with the play intent, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Asks the playlist manager to build the list from the resource arrays.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(ACTION_PLAYLIST_EXPAND, null,
						getApplicationContext(), Audio483599_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerName = getClass().getName();

		// The manager reads the starting playlist from this static slot. It carries only key,
		// source, modes and owner; the tracks come from the resource arrays in the extras.
		Audio483599_PlaylistManager.setCurrentPlaylist(builder.build());

		// The arrays are sent as resource ids, and the manager reads them itself.
		expandPlaylistIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio483599_track_files);
		expandPlaylistIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio483599_track_titles);
		expandPlaylistIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio483599_track_descriptions);
		expandPlaylistIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio483599_track_types);
		expandPlaylistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The manager saves the file after expanding, which is why PLAYLIST_EXPANDED does not save
		// again.
		expandPlaylistIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

		startService(expandPlaylistIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to write the current list to PLAYLIST_FILENAME.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio483599_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// Handed over through the static slot before the service starts, so the manager saves this
		// list.
		Audio483599_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Checks the storage, the item and the sound type, then hands the item to SetRingtoneService.
	 * Each failure ends with a toast instead.
	 */
	private void startSetSoundService(int trackIndex, int soundType) {
		Intent startIntent;

		// Needs mounted external storage. Live streams are refused.
		if (!isExternalStorageMounted()) {
			String soundTypeName = getSoundTypeName(soundType);
			String toastText = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				// An index outside the list gives null and the could-not-get-item toast.
				AudioItem item = playlist.hasIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;

				if (item != null) {
					if (item.streamInfo.isLive()) {
						String soundTypeName = getSoundTypeName(soundType);
						String toastText = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					} else {
						// Ringtones need telephony, while notification and alarm sounds can be set
						// on any device.
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
							startIntent = new Intent(this, SetRingtoneService.class);
							startIntent.putExtra(EXTRA_AUDIO_ITEM, item);
							// The playlist's folder travels with the item; onPrepareDialog uses
							// the same folder as the asset path prefix.
							startIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							startIntent.putExtra(EXTRA_RINGTONE_TYPE, soundType);

							startService(startIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts.
	 */
	private String getSoundTypeName(int soundType) {
		int typeNameRes = 0;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameRes = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameRes = R.string.notification_sound;
				break;

			default:
				// Only the three RingtoneManager types used here are accepted.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(typeNameRes);
	}

	/**
	 * Explains why the write settings permission is needed and opens the system page to grant it.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex  index of the track in the playlist
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		// Stored first so onActivityResult can resume this request when the settings page returns.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showRationaleDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// ACTION_MANAGE_WRITE_SETTINGS opens the system screen
										// where the user grants write access to system settings.
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										// The package URI opens this app's own write-settings
										// page, and 50 links the result to onActivityResult.
										intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
										startActivityForResult(intent, 50);
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
	}

	private void showRationaleDialog(String message,
	                                 DialogInterface.OnClickListener clickListener,
	                                 DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create().show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused so quick mode changes replace the text instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String titleString) {
		// statusText mirrors the shown title. It is saved with the instance state and compared
		// against the no-track placeholder elsewhere.
		statusText = titleString;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(titleString);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// Leaves the time visible in case the timer stopped during the hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared too, so a menu created later does not start the spinner.
		progressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's list with
	 * the saved modes, NOT_LOADED starts an expand, and an ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				Playlist currentPlaylist;
				// Computed before playlist is replaced below, so it tells whether the service held
				// the old list or no list at all.
				boolean updateMediaService = audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				// The saved modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// The list is read from the manager's static slot, not from the intent.
				currentPlaylist = Audio483599_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter refresh, so the carried-over
					// current index is in place when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The freshly loaded list is written back through the manager.
					savePlaylistFile();

					if (updateMediaService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are redrawn because the service may now hold this list.
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
									&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				Playlist currentPlaylist;
				boolean updateMediaService = audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				currentPlaylist = Audio483599_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// No save here, because expandPlaylist already asks the manager to save after
					// expanding.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (updateMediaService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped even when no playlist came back, so the spinner never stays on.
				stopRefreshAnimation();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);

				if (status != null) {
					// The status extra holds a PlaylistStatus name, and valueOf throws on any
					// other text.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

					switch (statusValue) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows the audio service's broadcasts for this playlist and updates the title, the times,
	 * the buttons, the blink and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so another list
			// cannot overwrite these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (ACTION_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must be a PlaybackState name. A missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the pause button and a zeroed time, together with the
					// service's title.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and the time and shows the play button.
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();

						// A stopped track clears the title, but the no-track placeholder stays.
						if (statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing redraws through updatePlaybackUi, which also posts the progress
					// updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row can reflect the player's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position arrives as an int extra, 0 when missing.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

				// Empty text shows the placeholder. While the player is stopped, any other text is
				// blanked unless the placeholder is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if (ACTION_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_AUDIO_ERROR.equals(action)) {
				String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				// A missing message leaves the current title in place.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * All reads and writes go through this reference to the activity's fields.
		 */
		Audio483599 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Retention depends on isWifiAllowed, while starting queued downloads depends on
				// isOnline.
				boolean networkAccess = NetworkState.isWifiAllowed(),
								online = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), and
					// isSameAs is checked against that.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop runs over the whole list and stops early once the task is
					// cancelled.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.itemAt(i);

						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);

							if (activity.cacheService.isInCache(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);

								// A retained entry stays retained only while network access is
								// allowed and its cached file is still on disk. If either is
								// missing, the retention is dropped.
								if (cacheItem.retained) {
									if (!(networkAccess && activity.cachedFileExists(cacheItem.path))) {
										activity.cacheService.setRetained(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAccess && activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setRetained(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only while online, and only for remote
								// tracks that are not live streams.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
										activity.cacheService.download(audioItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
												&& (!playingThisPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark on any other track, or on any
									// track while another list plays, becomes STOPPED.
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's mark comes from the player itself: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the mark as it is.
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the retention pass runs, and play marks
					// are left untouched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.itemAt(i);

						if (audioItem != null) {
							String trackUri = audioItem.uri;

							if (activity.cacheService.isInCache(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);

								if (cacheItem.retained) {
									if (!(networkAccess && activity.cachedFileExists(cacheItem.path))) {
										activity.cacheService.setRetained(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAccess && activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setRetained(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService tempCacheService = activity.cacheService;
			}

			// The boolean is boxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled task never touches the list, and an unchanged result skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
