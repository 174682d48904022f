/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it start intents and calling it
 * directly. Loading, saving and expanding the list go through Audio483592_PlaylistManager, whose
 * results return as local broadcasts; PlaylistManagerReceiver then replaces the local playlist and
 * passes it to the service through syncServicePlaylist. Playback changes come back through
 * AudioServiceReceiver and the progressUpdater loop, which update the seek bar, the time texts,
 * the title and the play or pause buttons. Context-menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings and storage permission flow, share it, show
 * its info through a progress dialog and an info dialog, or ask AudioCacheService to download,
 * delete or reset it. onStart binds the audio service and registers the receivers and onStop
 * undoes both, so every service reference is checked for null before use.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.app.Activity;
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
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
import android.support.v7.app.AlertDialog;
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
import com.mivorio.dev805483.app912635.CacheItem.CacheState;
import com.mivorio.dev805483.app912635.Playlist.AdvanceReason;
import com.mivorio.dev805483.app912635.Playlist.PlaylistSource;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView. The ad callbacks arrive through
 * onDelayedAdLoad.
 */
public class Audio483592 extends MivorioActivity
	implements
	    View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        AdEvents.AdLoadListener,
		AdEvents.AdStateListener {
	
	/**
	 * Read from the launching intent only on a fresh start, never after a restore. It names the
	 * row index that is played once both the playlist and the service are ready.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Keys for onSaveInstanceState and onCreate. Each value must be written and read under the
	 * same key. STATE_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable, not a
	 * boolean flag.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * The bundle stores the key text, not the constant name, so changing a string here loses
	 * values saved under the old text.
	 */
	private static final String STATE_CAN_REFRESH = "NeedRefreshAction";
	private static final String STATE_CAN_EXPAND = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Dialog ids for showDialog and onCreateDialog; they must stay distinct.
	 */
	private static final int TRACK_INFO_ID = 2;
	private static final int PROGRESS_ID = 3;
	/**
	 * Keys in the getPrefs file. The values are enum names, so renaming a RepeatMode or
	 * ShuffleMode constant makes valueOf throw on a value stored under the old name.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * The same file is used for load, save and expand.
	 */
	private static final String PLAYLIST_FILE = "Audio483592_playlist.json";
	/**
	 * Name given to every playlist this screen builds, both the resource-built list in onCreate
	 * and the empty scan list in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Audio483592/playlist_72";
	/**
	 * Keys in the activity-private preferences from getPreferences. saveListPosition writes all
	 * three, and restoreListPosition reads back the list index.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_PLAYING_INDEX = "currentTrack";

	/**
	 * Codes 1 to 3 are also the permission request codes. 50 is the activity-result code for the
	 * write-settings screen, so it must not equal any of them.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the track
	 * index from the item id.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_START = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE = 19;
	
	/**
	 * The local playlist. It is null until it is built from resources in onCreate or delivered by
	 * a manager broadcast, and onServiceConnected may replace it with the service's own instance,
	 * so other code should not keep a separate reference to it.
	 */
	private Playlist playlist;
	/**
	 * Index passed to AppUtils.getShareTitle when no share text could be built from a track.
	 */
	int selectedIndex = -1;
	/**
	 * -1 means no action is waiting for a permission.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row the pending sound action targets. onRequestPermissionsResult and onActivityResult read
	 * it after the permission screens return, because by then the original call has finished.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Last vibrant swatch color from onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * activeColor tints the play, pause, skip controls and time texts, and secondaryColor tints
	 * the inactive mode indicators. Both start from a fixed value and are recomputed by
	 * applyToolbarColors.
	 */
	private int activeColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set before bindService returns, so onStart cannot bind twice. onStop clears
	 * both flags.
	 */
	private boolean serviceBound = false;
	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;

	/**
	 * Each flag controls both whether onCreateItemContextMenu adds the entry and whether
	 * onContextItemSelected acts on it. The ringtone entry also needs hasPhoneFeature.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
	 * it removes the item.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Visibility the next blinker tick applies to the current time text. Each tick flips it.
	 */
	private boolean blinkVisible = false;

	private String statusText;
	
	/**
	 * Obtained in onCreate. All three receivers register and unregister through it, so they only
	 * get broadcasts sent within this process, and those are delivered on the main thread.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so each one is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Set in onServiceConnected from the binder's serviceRef and nulled only in onDestroy.
	 * onServiceDisconnected leaves it set, so callers check it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects. The download and delete paths fall back to start
	 * intents while it is null; cancel and reset act only with it.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * where views may be touched.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource arrays describe a list the manager must expand. It decides between
	 * loading and building directly in onCreate, whether onStop saves, and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	/**
	 * When true, the refresh menu item is kept and stored in refreshItem; when false, the item is
	 * removed from the menu.
	 */
	private boolean refreshPending;
	/**
	 * Requests that track 0 plays once both the playlist and the service are ready. onCreate sets
	 * it false, and the auto-play paths clear it after use.
	 */
	private boolean autoPlayOnLoad;
	
	/**
	 * Track whose info is being looked up. It is set before showDialog(PROGRESS_ID), read by
	 * onPrepareDialog, saved across recreation, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Holds the last live-stream URL whose lookup failed (codes -3 and -1). It is written from the
	 * stream listener (Audio483592$TrackInfoDownloadListener) and read by hasNewHtml.
	 */
	volatile String lastHtml;
	
	/**
	 * Track index from the launching intent; -1 means none, and it is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Null when the refresh entry was removed or the menu has not been created yet, so both
	 * spinner methods check it first.
	 */
	private MenuItem refreshItem;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Several methods call getAdapter on it without a null check, so audio_main must contain
	 * R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up again by updateProgressUi and nulled by onStop. The progress loop and the position
	 * broadcasts do nothing while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * The play and pause buttons are cached on first lookup and looked up again whenever the field
	 * is null.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled by playTrack and onStop, so the next setTrackTitle looks it up again and
	 * updateProgressUi rewrites the title from the service.
	 */
	private TextView titleView;
	
	/**
	 * True while the info dialog should be open. Its OK and cancel listeners clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Display rotation recorded at the end of onCreate. It stays -1 when no display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader pendingTask;
	private static boolean firstResume = true;
	
	/**
	 * The track-info dialog content is kept in fields, so onPrepareDialog can fill the dialog and
	 * the values survive in saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds the share text for a track. Title Song with album A and year 1999 gives Song (A,
	 * 1999), and the item's URI is appended after a space when it has a shareable URL. An empty
	 * title falls back to the URI. The result is always wrapped in listening_to, even for a null
	 * item.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbumInfo = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of album, artist or year is present,
				// so a bare title stays unbracketed.
				if (hasAlbumInfo || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					// The order is album, then artist, then year, joined with commas. Artist B and
					// year 2001 without an album give Song (B, 2001), and year alone gives Song
					// (2001).
					if (hasAlbumInfo) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					text = title + item.uri;
				} else {
					text = title;
				}
			} else {
				// With no title, the URI alone is used. With neither a title nor a URI, the text
				// stays empty before it is wrapped.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	/**
	 * The request code and item index are stored first, because the dialog callbacks and
	 * onRequestPermissionsResult run later and read them from these fields. Write-settings access
	 * is checked by the callers; only storage permission is checked here.
	 */
	private void applyToneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Only WRITE_EXTERNAL_STORAGE is checked. The three request codes differ only in the
		// RingtoneManager type passed on to setAsSound.
		boolean grantedAll = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (grantedAll) {
			switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared once the sound has been applied, so a later permission result cannot repeat
			// it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			// The explanation dialog appears only when the system reports that the user declined
			// before; otherwise the system prompt opens at once.
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplain) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the parameter because it runs later. The
							// request code doubles as the permission request code that
							// onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Audio483592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or dismissing drops the pending action.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult under this same code, which
				// then calls setAsSound with pendingItemIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Asks the manager service to load PLAYLIST_FILE, passing maxAgeMillisecs as the max-age
	 * extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.LOAD", null, this, Audio483592_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	// The steps the track-info classes (Audio483592$TrackInfoDownloadListener...) take around filling the fields.

	/** Shows a stream's info for the item it was asked about. */
	void showStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		showTrackInfo(item, info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void onTrackInfoLookupDone() {
		infoTask = null;
		pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void applyTrackInfo() {
		removeDialog(TRACK_INFO_ID);
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Runs from the Shoutcast lookup result. The task and pending item are cleared at once, and
	 * all dialog work is posted to the main handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed, not just dismissed, so the next lookup gets a
				// fresh one from onCreateDialog.
				removeDialog(PROGRESS_ID);
				String lineSep = System.getProperty("line.separator");
				String shoutcast = "";
				// A null result and the object returned by TrackInfo2.empty() are compared by
				// identity. In either case only the track title is kept and the stream rows stay
				// empty.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
				} else {
					StringBuilder sb = new StringBuilder();
					
					// With a song title, the heading becomes the track title, a blank line, then
					// the song, for example Radio X, blank line, Song Y.
					if (info.getSongTitle().length() > 0) {
						sb.append(item.title);
						sb.append(lineSep);
						sb.append(lineSep);
						sb.append(info.getSongTitle());
						trackInfoTitle = sb.toString();
						sb.setLength(0);						
					} else {
						trackInfoTitle = item.title;
					}
					// A streamStatus of 0 shows offline; any other value shows online.
					sb.append(getString(info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
					sb.append(lineSep);
					// Current and unique listener counts share one line through the
					// metadata_current_listeners format; peak, maximum and bitrate each get a line
					// of their own.
					sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
					sb.append(lineSep);
					sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
					sb.append(lineSep);
					sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
					sb.append(lineSep);
					sb.append(getString(R.string.metadata_bitrate, info.bitrate));
					shoutcast = sb.toString();
				}
				trackInfoShoutcast = shoutcast;
				// Shoutcast info carries no artist, album or year, so these are emptied and
				// onPrepareDialog hides those rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// The description still comes from the playlist item, so a track with a
				// description shows it beside the stream figures.
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				// The flag is set before showDialog because onPrepareDialog fills the view only
				// while it is true.
				showingTrackInfo = true;
				showDialog(TRACK_INFO_ID);						
				hasNewHtml(item.uri);
			}
		});
	}

	/**
	 * SEQUENTIAL is tinted with the secondary color and SHUFFLE with the active color. SHUFFLE
	 * keeps the current drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			final int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to both the local and the service playlist. The service list is shuffled only
	 * when there is no local list, or when sharesItemsWith reports the two do not share items, so
	 * a shared list is shuffled once.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// Only a switch to SHUFFLE reorders. Setting SEQUENTIAL changes just the mode field, and
		// no reordering call is made here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesItemsWith(playlist))) servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so getShuffleMode, which prefers the stored value over the
		// playlist's, sees the new mode at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name with commit, and read back with valueOf in
				// loadSavedShuffleMode.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null, so they change the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF uses the repeat icon in the secondary color. ALL_TRACKS uses the repeat icon and
	 * ONE_TRACK the repeat-one icon, both in the active color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			final int color;
			switch (repeatMode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Same pattern as setShuffleMode: service, local list, indicator, then the stored preference.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service gets the mode through its own setter, so it applies even when the service
		// holds a different playlist instance from the local one.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a
	 * touch outside the dialog reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only while playing and the service is on this playlist. Exactly one of the two
	 * buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// isPlaying is narrowed first, so a service playing another playlist still shows the play
		// button on this screen.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False for a null URL and for the URL whose last lookup came back empty.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}
	
	/**
	 * Opens the system write-settings screen for the app named in the package URI. The answer
	 * arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which then resumes the stored
	 * action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Write-settings access has no runtime prompt and can only be granted in a system settings
		// screen, so a confirmation dialog always comes first.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					// On return, onActivityResult checks canWriteSettings again whatever result
					// code the screen sends back.
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queueing another. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}		
	}

	/**
	 * A color of -1 means derive it from the toolbar theme, using the contrast color of its
	 * background. If the theme has no toolbar style, activeColor keeps its previous value. The
	 * secondary color falls back to the active color without a toolbar theme. The shuffle and
	 * repeat tints set here are replaced by the indicator methods per mode.
	 */
	private void applyToolbarColors(int exactColor) {
		if (exactColor == -1) {
			final int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				int color = ThemeUtils.getThemeColor(this, res);
				exactColor = activeColor = ThemeUtils.getContrastColor(color);
			}
		} else {
			activeColor = exactColor;
		}
		secondaryColor = activeColor;
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			int color = ThemeUtils.getThemeColor(this, res);
			secondaryColor = ThemeUtils.getSecondaryColor(color, activeColor);
		}
		// Each view is looked up by id and tinted only if present, so a layout without some of
		// these controls still works.
		ImageView playView = (ImageView) findViewById(R.id.play);
		ImageView pauseView;
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);			
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);			
		}
		ImageView skipView = (ImageView) findViewById(R.id.prev);
		if (skipView != null) {
			skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
		skipView = (ImageView) findViewById(R.id.next);
		if (skipView != null) {
			skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		skipView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (skipView != null) {
			skipView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		skipView = (ImageView) findViewById(R.id.indicator_repeat);
		if (skipView != null) {
			skipView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);			
		}
	}

	/**
	 * Setting a sound needs mounted external storage, a playlist, a valid index and a track that
	 * is not a live stream. A ringtone also needs a phone-capable device. The work itself is done
	 * by SetRingtoneService, which gets the item, the asset folder and the sound type.
	 */
	private void setAsSound(final int itemIndex, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// Live streams are refused with a message naming the sound type, before any
					// service is started.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneFeature() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * The local current index is set first. The item is taken from the adapter at the same index.
	 * Nothing happens before the service is connected.
	 */
	private void playTrack(int index) {
		AudioItem item = null;
		if (playlist != null) playlist.setCurrentIndex(index);
		// The adapter's item only decides whether to go on. The service receives the index, not
		// the item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) item = adapter.getItem(index);
		if (item != null && audioService != null) {
			// Every play path here hands over the playlist, resets errorCount and turns off auto
			// resume before sending the play intent.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing titleView makes the next updateProgressUi rewrite the title from the
			// service.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding again makes onServiceConnected refresh the progress UI. When already
				// bound, it is refreshed here.
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private static String getAnalyticsEvent() {
		// Lower-cases the fixed prefix, which gives audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		// A row tap always plays, even while the service is on another playlist, because playTrack
		// hands this playlist to the service.
		playTrack(position);
		String event = getAnalyticsEvent();
		String label = getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483592");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483592_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int titleId = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(titleId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * statusText mirrors the title. It is saved in instance state and compared with no_track to
	 * decide when the title may be overwritten.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);		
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

	/**
	 * When write-settings access is now granted, the stored action continues through
	 * applyToneWithPermission, which may still ask for storage permission. Without access, the
	 * stored action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both pending fields must still be set. If the flow has already cleared them,
				// nothing happens here.
				if (pendingRequestCode != -1  &&  pendingItemIndex != -1) {
					applyToneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		// Play hands this playlist to the service first, so the button always switches the service
		// to this list.
		if (id == R.id.play) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = 0;
				// Playback starts at the local playlist's current index, or 0 without a playlist.
				if (playlist != null) startIndex = playlist.getCurrentIndex();
				serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", startIndex);
				// PLAYER_TYPE 0 is sent with every play and start intent built in this class.
				serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				String event = getAnalyticsEvent();
				String label = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483592");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are sent whatever playlist the service holds, unlike previous and
				// next.
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}			
		} else if (id == R.id.prev) {
			// While the service is on another playlist, previous and next only move the local
			// selection and redraw the list.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}			
		} else if (id == R.id.indicator_shuffle) {
			// getShuffleMode prefers the stored preference, so the toggle follows the last saved
			// mode rather than the playlist field.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		// Invalid indexes get no menu at all. Every entry's item id is the row index, which
		// onContextItemSelected uses to find the track.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; the sound and share entries
				// depend only on their flags and the phone check.
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);					
			}
			if (ringtoneEnabled && hasPhoneFeature()) menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// -1 cannot be a row index, so such items are passed to the superclass.
		if (itemId == -1) return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		switch (groupId) {
		// The lookup itself is started by onPrepareDialog, which reads pendingItem.
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(itemId);
				if (infoItem != null) {
					pendingItem = infoItem;
					showDialog(PROGRESS_ID);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(itemId);
					if (shareItem != null) {
						String listeningText = getNowPlayingText(shareItem);
						if (listeningText.length() == 0) listeningText = getString(R.string.listening_to, AppUtils.getShareTitle(this, selectedIndex));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Write-settings access is checked before storage permission, and each request stores the
		// action until it is granted.
		case GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applyToneWithPermission(REQUEST_CODE_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
				}
			}
			break;
		case GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applyToneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
				}
			}
			break;
		case GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applyToneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
				}
			}
			break;
		case GROUP_START:
		case GROUP_PLAY:
			// Start and play both call playTrack with the row index and then log the same play
			// event as a row tap.
			playTrack(itemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio483592");
			break;
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(itemId);
				// Only downloadable items that are not live streams are sent. Other rows are
				// ignored without a message.
				if (downloadItem != null  &&  downloadItem.isDownloadable() &&  !downloadItem.trackType.isLiveStream()) {
					Intent downloadIntent = null;
					// Without a bound cache service the request goes out as a start intent;
					// otherwise the service is called directly.
					if (cacheService == null) {
						downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.uri);
						downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(downloadItem.uri, false);
					}					
				}
			}
			break;
		case GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(itemId);
				if (downloadItem != null  &&  downloadItem.isDownloadable() &&  !downloadItem.trackType.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so an
					// existing one with older extras is not reused.
					int resultCode = IdGenerator.nextId();
					// The play intent carries the row index, the playlist id, the manager's action
					// prefix and the title, so it is complete on its own when it is fired later.
					Playlist extrasPlaylist = playlist;
					String title = downloadItem.title;
					Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					if (extrasPlaylist != null) playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", extrasPlaylist.id);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483592_PlaylistManager.getActionPrefix());
					if (title != null  &&  !title.isEmpty()) playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
					Intent loadIntent = Audio483592_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					// The nested PendingIntent reloads PLAYLIST_FILE. The outer one plays the
					// track, and the cache service is handed it to fire after the download.
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent fulfilledIntent = PendingIntent.getService(this, resultCode, playIntent, 0);
					if (fulfilledIntent != null) {
						// The bound path passes the PendingIntent in the call; the unbound path
						// sends it as the AUTOPLAY_INTENT extra together with AUTOPLAY true.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", fulfilledIntent);
							startService(intent);
						} else {
							cacheService.downloadWithOptions(downloadItem.uri, false, true, fulfilledIntent);
						}
						String event = getAnalyticsEvent();
						String label = getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio483592");
					} else {
						Toast.makeText(Audio483592.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(itemId);
				if (downloadItem != null) {
					Intent deleteIntent = null;
					if (cacheService == null) {
						deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteFile(downloadItem.uri);
					}					
				}
			}
			break;
		case GROUP_CANCEL:
			// Cancel needs the bound service. There is no intent fallback, so it does nothing
			// before the cache service connects.
			if (playlist != null && cacheService != null) {
				AudioItem downloadItem = playlist.getItem(itemId);
				if (downloadItem != null) {
					cacheService.cancelDownload(downloadItem.uri);
				}
			}
			break;
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause, stop and reset act as playback commands only when the item is the current
				// track of the playlist the service holds.
				boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelectedItem) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelectedItem) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		case GROUP_RESET:
			// Reset needs the service and a playlist. On the service's current track it seeks the
			// player to 0; on any other row it only resets the stored cache progress, which needs
			// the cache service.
			if (audioService != null && playlist != null) {
				boolean didProgress = false;
				boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelectedItem) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					final int progress = 0;
					audioService.seekTo(progress);
					didProgress = true;
					// The same 0 is written to the cache record under the row's URI, so the stored
					// position matches the rewound player.
					if (cacheService != null) cacheService.setProgress2(playlist.getUri(itemId), progress);
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(itemId), 0);
					didProgress = true;
				}
				// The list is redrawn only after something was reset, so the rows reflect the new
				// progress.
				if (didProgress) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Repeat and shuffle live in this named preferences file. List position uses getPreferences,
	 * which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Activity.MODE_PRIVATE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio483592_activity_title);
		// The controls stub is inflated before the buttons are looked up, because they are in the
		// inflated layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from the music_controls layout instead of
			// taking one from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View foundView = musicControls.inflate();
			if (foundView == null) musicControls.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size is declared independent of its content, so the frequent
		// notifyDataSetChanged calls do not resize the RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredShowingTrackInfo = false;
		// The dialog fields and flags are restored before the playlist step below, because the
		// load's max age depends on them.
		if (savedInstanceState != null) {
			showingTrackInfo = restoredShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A lookup that was running at save time counts as a dialog being restored, though
			// showingTrackInfo itself keeps its saved value.
			if (pendingItem != null) restoredShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// setTrackTitle is used so titleView is cached and statusText stays in step with the
			// text shown.
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState.getBoolean(STATE_CAN_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_CAN_EXPAND);
		}
		final Intent intent = getIntent();
		// Only a fresh launch reads the auto-play index, so recreation after a rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;
		// While the manager is not loading or expanding, an expandable playlist is loaded from
		// PLAYLIST_FILE; otherwise the list is built directly from the resource arrays.
		if (!Audio483592_PlaylistManager.isLoadingOrExpanding(this)) {
			// isExpandable inspects the track type and file arrays to decide whether the manager
			// must expand the list before it can be shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio483592_track_types, R.array.Audio483592_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A load while a track-info dialog is being restored passes a max age of 0;
				// otherwise the max age is one day.
				loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_NAME;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio483592_track_files, R.array.Audio483592_track_titles, R.array.Audio483592_track_descriptions, R.array.Audio483592_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				// A list built from resources is ready at once, so it is drawn now. Auto play
				// waits for the service in refreshPlaylistView or onServiceConnected.
				refreshPlaylistView();
			}			
		} else {
			// While the manager is busy, only a fresh start decides whether the list is
			// expandable. A restored activity keeps its saved flag.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio483592_track_types, R.array.Audio483592_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio483592_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet, showRefreshSpinner only records the request in
				// progressWhenReady, and onCreateOptionsMenu applies it.
				showRefreshSpinner();
			}
		}
		// The volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// -1 makes applyToolbarColors derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		ProgressDialog progress;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;
		switch (id) {
		case TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(Audio483592.this);
			// The view is kept in a field because onPrepareDialog fills it each time the dialog is
			// shown, not only when it is created.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			// Both OK and cancel clear showingTrackInfo, so a recreation after the dialog was
			// closed does not reopen it.
			dlg = new AlertDialog.Builder(this)
			    .setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, listener)
				.setOnCancelListener(cancelListener)
				.create();
			break;
		case PROGRESS_ID:
			progress = new ProgressDialog(this);
			dlg = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog creates it again. It does nothing once the task has
					// already finished.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_ID);
					}
				}
			});
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured only while refreshing is allowed. A spinner requested earlier
		// through progressWhenReady is applied now that the item exists.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
	    boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the background work. The pending item is dropped as well,
		// so nothing restarts the lookup.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// audioService is nulled only here; onStop has already unbound the connection.
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String listeningText = "";
			// Sharing prefers the service's now-playing text unless it reads no_track, followed by
			// the current URL when it is shareable. Otherwise the local current item is used, and
			// finally the app's share title.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUrl()) {
					if (listeningText.length() > 0) listeningText += " ";
					listeningText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				listeningText = getNowPlayingText(item2);
			}
			if (listeningText.length() == 0) listeningText = getString(R.string.listening_to, AppUtils.getShareTitle(this, selectedIndex));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			handled = true;
			break;
		// Menu shuffle and repeat choices change the mode without a toast. The shuffle cases
		// report not handled, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat choices apply only when a local playlist exists; otherwise the item falls through
		// to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Always shows no_current_track and does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so refreshPlaylistView restores it once the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			String event = getAnalyticsEvent();
			String label = getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio483592");
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the stored row current for restoreListPosition after a load,
		// an expand or a restart.
		saveListPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_ID) {
			// The fields are applied on every show, so the same dialog object can display the
			// result of a newer lookup.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				String text;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					text = (trackInfoTitle == null  ||  trackInfoTitle.length() <= 0) ?
							getString(R.string.track_has_no_title) :
								    trackInfoTitle;
					textView.setText(text);
				}
				// Each optional row has a heading, a divider line and a text. All three are shown
				// when the field is non-empty and hidden together otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, so it happens
							// once the text has been laid out.
							scrollView.post(new Runnable() {
	                            @Override
								public void run() {
									int offset = trackInfoScrollY;
									scrollView.scrollTo(0, offset);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_ID) {
			// The lookup starts when the progress dialog is prepared, so when the dialog is shown
			// again with a restored pendingItem, the lookup runs again.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live-stream URL whose earlier lookup came back empty is not fetched again.
					// The dialog opens straight away with the track title only.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						// The listener receives this activity and the item, so the result is shown
						// for the track that was asked about.
						StreamInfoTask.DownloadListener2 listener = new Audio483592$TrackInfoDownloadListener(this, item);
						ShoutcastInfoTask newTask = new ShoutcastInfoTask(listener);
						infoTask = newTask;
						newTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					// Non-stream items use a TrackInfoListener. Assets are read through a file
					// descriptor, and any other URI is passed to RemoteInfoTask as a string.
					TrackInfoListener listener = new Audio483592$TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							final String fileName = item.uri;
							final String assetFolder = playlist != null ? playlist.assetFolder : null;
							// Asset paths are prefixed with the playlist's asset folder when it is
							// set, for example folder music and file a.mp3 give music/a.mp3.
							String assetPath = fileName;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + fileName;								
							}
							// openFd throws when the asset is missing or stored compressed, which
							// leads to the catch below.
							assetInfoTask.execute(getAssets().openFd(assetPath));					
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the lookup is ended and a fallback runnable is posted, so
							// nothing is shown while the dialog is still being prepared.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio483592$TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			} else {
				// With nothing to look up, the progress dialog is removed in a posted runnable
				// rather than during prepare, and a toast says so.
				if (handler != null) {
					handler.post(new Audio483592$TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries follow getShuffleMode and getRepeatMode, which read the stored
		// preferences first.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = (mode == ShuffleMode.SEQUENTIAL) ?
						    R.id.shuffle_mode_off :
						    R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);					
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);					
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			// Only the first result is checked because one permission was requested. A denial does
			// nothing beyond clearing the pending action below.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including codes passed on to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart. After an expand the list is expanded
		// again; after a save it is reloaded with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio483592_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key scrolls to row 0.
			int index = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist state and current index, using commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.state.name());
						editor.putInt(KEY_PLAYING_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored as a Parcelable, so a recreated activity has it again for
		// onPrepareDialog.
		if (pendingItem != null) outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(STATE_LAST_BAD_7_HTML, lastHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the live view only while the dialog shows. Otherwise no offset
		// is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View foundView = trackInfoView.findViewById(R.id.scrollview);
			if (foundView != null) {
				int scrollY  = foundView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(STATE_CAN_REFRESH, refreshPending);
		outState.putBoolean(STATE_CAN_EXPAND, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * loadSavedRepeatMode defaults to OFF whenever preferences exist, so the playlist and service
	 * fallbacks apply only when getPrefs returns null. valueOf throws on an unrecognized stored
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same rule as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		return null;
	}
	
	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; the next onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action intent. BIND_AUTO_CREATE creates the service if needed, and
		// audioConnection receives it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match;
			// broadcasts with no category match either way.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// On a fresh start this runs before the service connects, so it first shows the idle
		// state. onServiceConnected calls it again once the service is known.
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding; an expand saves on its own through
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio483592_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// audioService keeps its reference after unbinding; only onDestroy nulls it.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views ends the progressUpdater chain, which stops once seekBar is
		// null, and makes onStart look the views up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// -1 means there is no vibrant color, and the controls keep their background. The muted
		// color, which may also be -1, goes to applyToolbarColors as the exact tint.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			// The cast expects the view found under music_controls to be a LinearLayout.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Below API 23 WRITE_SETTINGS needs no runtime grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result = true;
		} else {
			result = Settings.System.canWrite(this);
		}
		return result;		
	}
	
	/**
	 * A device reporting PHONE_TYPE_NONE cannot take a ringtone. A null TelephonyManager counts as
	 * a phone.
	 */
	private boolean hasPhoneFeature() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
		
	}

	/**
	 * Only the fully mounted, writable state counts; read-only or missing media fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    @Override
	protected void setContentView() {
		// Supplies the audio layout through MivorioActivity's no-argument hook.
		setContentView(R.layout.audio_main);
	}

	/**
	 * With refreshItem present the spinner is applied now. Otherwise progressWhenReady records it
	 * for onCreateOptionsMenu, and the flag is also kept in saved state.
	 */
	private void showRefreshSpinner() {
		boolean asyncShow = true;
		if (refreshItem != null) {
			asyncShow = false;
			// Expanding the refresh item's action view is what shows the spinner.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = asyncShow;		
	}
	
	/**
	 * Clearing the flag stops a later menu creation from showing the spinner again.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;		
	}

	/**
	 * True only with a service, a local playlist and the same playlist on both sides. Callers rely
	 * on it before using audioService without a null check.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The seek bar is looked up again on every call, because onStop drops it. A position or
	 * duration of -1 shows 0:00. While playing, progressUpdater is posted to run after 1000 ms.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The maximum is the duration in the same units as getPosition, so a position
					// maps straight to a seek bar progress.
					int maximum = audioService.getDuration();
					seekBar.setMax(maximum);
					// The title is taken from the service only when none is cached or it reads
					// no_track, so an error or stream title is not replaced on every refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					String timeString = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);
					maximum = audioService.getDuration();
					timeString = "0:00";
					if (maximum != -1) timeString = TimeFormatter.format(maximum);
					setTotalTimeText(timeString);
					// Only a playing service starts the one-second progressUpdater loop; paused or
					// preparing states leave the bar where it is.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);					
				}
				// A new listener replaces the previous one each time this branch runs.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service is on this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {						
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When idle or on another playlist, the controls return to the stopped look, the
				// blink stops and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkAnimation();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The adapter is created once and later only given the new playlist. The saved scroll position
	 * is restored each time.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// The adapter receives this activity as both the item-click and the context-menu
			// listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483592));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A track from the launching intent plays first and is consumed once. It plays only
			// when the service is stopped, or paused on another playlist, so playback already
			// under way is never interrupted.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// For example, a service paused on this same list stays paused, while a service
				// paused on a different list gives way to the requested track.
				boolean shouldAutoPlayTrack = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (shouldAutoPlayTrack) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the request is never retried.
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				boolean shouldAutoPlayTrack = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (shouldAutoPlayTrack) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * The empty scan playlist carries the current modes and is set before startService, so it is
	 * in place when the manager handles the intent. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483592_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist scanPlaylist = builder.build();
		Audio483592_PlaylistManager.setCurrentPlaylist(scanPlaylist);
		// The manager receives resource ids rather than arrays and reads the four arrays itself.
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483592_track_files);
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483592_track_titles);
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483592_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483592_track_types);
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner is shown last. PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
		showRefreshSpinner();		
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the save intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.action.SAVE", null, this, Audio483592_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio483592_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);		
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Both callers set the playlist field to newPlaylist before calling, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.matches(playlist)) {
					// A service busy with a different playlist is left alone. The early return
					// also skips the setPlaylist call below, so that playlist keeps playing.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service reports as current. Otherwise the current item is looked up in
					// the new list, first by item and then by URI, and becomes -1 when the service
					// has no current item.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// For example, if service index 4 no longer holds the service's current item,
					// the item is searched for in newPlaylist, say found at 2, and 2 becomes the
					// current index.
					if (serviceIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(item.uri);
						} else {
							serviceIndex = -1;
						}
					}
					// An index not found in the new list is not applied, so the new list keeps
					// whatever current index it was loaded with.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes the service's playback state, so list rows and saved state
				// show what is really playing.
				newPlaylist.state = audioService.getState();
			}
			// Reached for a matching list, a list the same as the service's, or a service that has
			// no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Leaves the time text visible, so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinkAnimation() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Each tick shows or hides the time text, then flips blinkVisible for the next tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms only while the service is playing. The chain ends on pause,
	 * or once onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						// setProgress clamps -1 to 0, so the bar and the 0:00 text agree.
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is doing. It runs off the UI thread and returns true when any record changed, so
	 * onPostExecute knows to redraw. The activity field must be set before execute, and the loop
	 * stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio483592 activity;
		
	    @Override
		protected Boolean doInBackground(Void... voids) {
	    	boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both network checks are read once per run, so a change during the loop counts
				// only on the next run.
				boolean cacheEnabled = NetworkState.isCacheAvailable();
				boolean canDownload = NetworkState.canDownload();
				if (activity.audioService != null) {
					// When the service plays another playlist, isAlreadyPlaying is false. Every
					// item then skips the playback-status step at the end of the loop, and any
					// PLAYING or STREAMING record is downgraded to STOPPED.
					boolean isAlreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = isAlreadyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					// isCancelled is checked for each item, so onStop's cancel stops the loop
					// between items.
					for (int i = 0;  i < listSize  &&  !isCancelled();  i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUrl = item.uri;
						boolean isMatch = item.isSameAs(serviceItem);
						if (activity.cacheService.isInCache(itemUrl)) {
							CacheItem cacheInfo = activity.cacheService.getCacheItem(itemUrl);
							// A retained record whose file cannot be found loses its retained
							// mark. With the cache unavailable or no file name, the file counts as
							// absent, so every retained item is un-retained.
							if (cacheInfo.retained) {
								boolean fileExists = false;
								if (cacheEnabled && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
									File file = new File(activity.cacheService.getFilePath(cacheInfo.fileName));
									if (file.exists()) fileExists = true;
								}
								if (!fileExists) {
									activity.cacheService.setRetained(itemUrl, false);
									result = true;
								}
							} else if (cacheInfo.state == CacheState.DOWNLOADED) {
								// A DOWNLOADED record whose file is present becomes retained;
								// without its file it drops to NONE. Either way the record
								// changed, so a redraw is requested.
								boolean fileExists = false;
								if (cacheEnabled && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
									File file = new File(activity.cacheService.getFilePath(cacheInfo.fileName));
									if (file.exists()) fileExists = true;
								}
								if (fileExists) {
									activity.cacheService.setRetained(itemUrl, true);
								} else {
									activity.cacheService.setStatus(itemUrl, CacheState.NONE);
								}
								result = true;
							}
							CacheState state = cacheInfo.state;
							// Queued downloads are started only when downloading is allowed, and
							// never for live streams or items that are not downloadable.
							if (canDownload  &&  state == CacheState.QUEUED) {
								if (item.isDownloadable()  &&  !item.trackType.isLiveStream()) {
									activity.cacheService.download(item.uri, false);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								if (!isAlreadyPlaying  ||  !isMatch) {
									activity.cacheService.setStatus(itemUrl, CacheState.STOPPED);
									result = true;
								}
							}
						}
						// Only the item the service is currently on gets a live status: STREAMING
						// or PLAYING while playing, PAUSED while paused. Other states leave the
						// record as it is and do not count as a change.
						if (!isAlreadyPlaying  ||  !isMatch) continue;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(itemUrl, CacheState.STREAMING);
							} else {
								activity.cacheService.setStatus(itemUrl, CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(itemUrl, CacheState.PAUSED);
						} else {
							continue;
						}
						result = true;
					}
				} else {
					// Without the service only the file checks run. Retained items whose file
					// exists, and records in other states, are skipped and not counted as changes.
					int listSize = activity.playlist.size();
					for (int i = 0;  i < listSize  &&  !isCancelled();  i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUrl = item.uri;
						if (!activity.cacheService.isInCache(itemUrl)) continue;
						CacheItem cacheInfo = activity.cacheService.getCacheItem(itemUrl);
						if (cacheInfo.retained) {
							boolean fileExists = false;
							if (cacheEnabled && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
								File file = new File(activity.cacheService.getFilePath(cacheInfo.fileName));
								if (file.exists()) fileExists = true;
							}
							if (!fileExists) {
								activity.cacheService.setRetained(itemUrl, false);
							} else {
								continue;
							}
						} else if (cacheInfo.state == CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (cacheEnabled && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
								File file = new File(activity.cacheService.getFilePath(cacheInfo.fileName));
								if (file.exists()) fileExists = true;
							}
							if (fileExists) {
								activity.cacheService.setRetained(itemUrl, true);
							} else {
								activity.cacheService.setStatus(itemUrl, CacheState.NONE);
							}
						} else {
							continue;
						}
						result = true;
					}
				}
			}
	    	return result;
	    }
	    
	    @Override
		protected void onPostExecute(Boolean result) {
	    	// Redraws only when the task finished uncancelled, something changed, and the list
	    	// view is still there.
	    	if (!isCancelled()  &&  result.booleanValue()  &&  activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();	    		
	    	}
	    }
	    
	    @Override
		protected void onCancelled() {
	    	
	    }
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, so only a service that returns that binder may
			// be bound through this connection.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			// A service paused on this list starts the blinking time text at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
			    // A service with no list, or an empty one, is given this playlist. A service on
			    // the same playlist hands its own instance to the activity, so the rows show the
			    // service's current index and state. A service on a different playlist is left as
			    // it is.
			    if (servicePlaylist == null || servicePlaylist.size() == 0) {
			    	audioService.setPlaylist(playlist);
			    	audioService.errorCount = 0;
			    	audioService.setAutoResume(false);
			    } else {
			    	boolean selectedNewPlaylist = playlist.isSamePlaylist(servicePlaylist);
			    	if (selectedNewPlaylist) {
			    		playlist = servicePlaylist;
			    		audioService.errorCount = 0;
			    		audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlist);
			    	}
			    }
				// A track requested by the launching intent is played once and then cleared.
				// Unlike refreshPlaylistView, no stopped or paused check is made here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
			// The indicators are refreshed after any playlist swap, from the stored modes first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// selectFile runs before loadAndMerge, so the shared cache file is chosen before this
			// activity's own cache file is merged.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio483592_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	
	/**
	 * Registered in onStart for five service actions. Each broadcast updates the controls on the
	 * main thread, where local broadcasts are delivered.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so playback started
			// from another screen does not change these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				final int intPlayerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name, so the service must always send
				// a PlaybackState name.
				final PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				// While preparing, the pause button already shows and the time is reset to 0:00,
				// before any audio plays.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinkAnimation();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Playing runs updateProgressUi again, which reloads the duration and restarts the
				// progress loop.
				case Playing:
					updateProgressUi();
					updatePlayPauseButtons(true);
					stopBlinkAnimation();
					break;
				// Paused keeps the last position shown and starts blinking the time text.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinkAnimation();
					// On stop the title is cleared unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change, so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Ignored until updateProgressUi has found the seek bar. A missing position
					// extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null  &&  audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Handles the manager's results. Loaded and expanded lists replace the local one, a missing
	 * file triggers an expand, and expand errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			boolean doConfig = false;
			if ("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist servicePlaylist = null;
				if (audioService != null) servicePlaylist = audioService.getPlaylist();
				// doConfig is decided before the playlist field is replaced, so it compares the
				// service's list with the previous local playlist.
				doConfig = audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				// The modes are read before the field changes, so without preferences the fallback
				// uses the old playlist, not the incoming file.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio483592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio483592.this.playlist = newPlaylist;
					// The saved repeat and shuffle preferences override whatever modes the loaded
					// file carried.
					Audio483592.this.playlist.repeatMode = repeatMode;
					Audio483592.this.playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshPlaylistView, so the list's current index and
					// state already match the service when the rows are drawn and auto play is
					// considered.
					syncServicePlaylist(Audio483592.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted list is written straight back to PLAYLIST_FILE, together with
					// the modes just applied.
					savePlaylist();
					if (doConfig) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					// Runs after the handoff, so isPlayingThisPlaylist sees the new list.
					updateProgressUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist to load, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handoff as a load, but without a save here, because expandPlaylist already
				// asks the manager to save after expanding.
				Playlist servicePlaylist = null;
				if (audioService != null) servicePlaylist = audioService.getPlaylist();
				doConfig = audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio483592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio483592.this.playlist = newPlaylist;
					Audio483592.this.playlist.repeatMode = repeatMode;
					Audio483592.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio483592.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (doConfig) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev805483.app912635.Audio483592.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
					// UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
}
