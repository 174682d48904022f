/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound AudioService that plays them. The playlist is built directly from resource arrays, or,
 * when it is expandable, loaded or expanded by Audio610128_PlaylistManager through started-service
 * intents whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * the service and registers three local receivers, and onStop unbinds and unregisters them, so
 * broadcasts update the screen only between those two calls. Shuffle and repeat modes are stored
 * in shared preferences and applied to both this screen's playlist and the service's. Context-menu
 * actions set a track as ringtone, notification or alarm sound after permission checks, share it,
 * control caching or playback, or open a track-info dialog that asynchronous lookup tasks fill in.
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

import java.io.File;
import java.io.IOException;

public class Audio610128 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.TrackMenuListener, AudioRowHolder.ClickHandler, AudioRowHolder.MenuHandler {

	/**
	 * Request codes used by applySoundChoice for the storage-permission request;
	 * onRequestPermissionsResult maps each one back to its RingtoneManager sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. It differs from codes 1 to 3, so
	 * onActivityResult can tell it apart from the sound requests that are waiting on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean showGotoCurrentTrack = true;
	/**
	 * Static, so all instances share one helper; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
	 * it, and onPrepareDialog reapplies it after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog (id 2). fillTrackInfo writes these fields, onPrepareDialog
	 * shows each section only when its string is non-empty, and onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null while a lookup runs. It is saved as a
	 * parcelable, and a restored non-null value makes onCreate treat track info as showing.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the live stream whose metadata lookup last failed; hasChangedFrom compares against
	 * it. Volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are available;
	 * onServiceConnected and refreshList play track 0 and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it has found the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheTracker cacheTracker;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppUtils.getShareTitle to build the fallback share text.
	 */
	int selectedPosition = -1;
	/**
	 * Sound request code and track index that wait on a permission or write-settings decision; -1
	 * means nothing is pending. Each outcome path, whether granted, denied or cancelled, resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next and the time labels; applyThemeColors replaces it.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for the shuffle and repeat buttons in their inactive state, derived from controlColor
	 * in applyThemeColors.
	 */
	private int indicatorColor = -536870913;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is pending. onStop
	 * resets both flags, but only when serviceBound is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switch each context-menu entry on or off; onCreateTrackMenu checks them when building the
	 * menu and onContextItemSelected checks them again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	/**
	 * Visibility that the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshList first finds both the playlist and the service plays it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService; the binder is cast to LocalBinder and the service is read from
	 * its service reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read from the binder's reference, and the steps below check
			// audioService for null before they use it.
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
			updateSeekBar();
			// If the service is paused on this playlist, the time label starts blinking to show
			// the pause.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when it is the same playlist as
				// this one, so both the screen and the service then share the service's instance
				// and current index; a different list is left as it is. An empty or missing
				// service playlist is replaced by this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Clears any pending seek and turns off resume on the service, so playback
						// does not continue from a stored position.
						audioService.pendingSeekPosition = 0;
						audioService.setResumeEnabled(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setResumeEnabled(false);
				}
				// An explicit track from the launching intent wins over autoPlayPending. Both are
				// cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it gives the service its two index file names.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.setSharedIndexFile("audio_cache.dat");
			audioCacheService.setIndexFile("Audio610128_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache tracker depends on the cache service, so it is dropped together with the
			// connection.
			cacheTracker = null;
		}
	};

	//  Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies blinkVisible and then flips it, so the ticks alternate between
				// visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the service's local broadcasts registered in onStart. Each broadcast is ignored
	 * unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist must not change this screen's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.PlaybackState name. valueOf throws for null or
				// any other string.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is loading: show its title, show the pause button, stop blinking
					// and set the position to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetProgressIndicator();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// A stop resets the bar and buttons. It blanks the title unless the title
					// already reads "no track".
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetProgressIndicator();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetProgressIndicator();
						break;

					// Paused shows the play button and starts the blinking time label; Playing and
					// Preparing stop it again through resetProgressIndicator.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// List rows show per-track playback state, so the whole list is redrawn after any
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra drives both the bar and the time label; a missing extra
					// gives 0.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Empty text means nothing is loaded, so "no track" is shown. While the service is
				// stopped, other text is replaced by an empty title when the current title is
				// something other than "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED needs no work here. An ERROR broadcast puts its message in the
				// title, and a missing message leaves the title as it is.
				String err = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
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
	 * Receives the results of the load, expand and save requests sent to
	 * Audio610128_PlaylistManager. The loaded playlist is read from the manager's static
	 * getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced. The service is handed
				// the new list only when it is connected and holds either no playlist or the same
				// one; a service playing another screen's list is left alone.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// The current repeat and shuffle modes are read before the swap and reapplied, so
				// the loaded list keeps the user's settings rather than the ones stored in the
				// file.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio610128_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// savePlaylist hands this playlist to the manager and sends a SAVE request for
					// the same JSON file.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}

					updateSeekBar();

					// After the swap the service may already be paused on this list, so blinking
					// resumes just as it does on connect.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so a new one is built by expanding the resource
				// arrays; PLAYLIST_EXPANDED then delivers it.
				expandPlaylist();

			} else if ("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, minus the save, because expandPlaylist already
				// asks the manager to save after expanding. The refresh animation stops even when
				// no playlist came back.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio610128_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}

				stopRefreshAnimation();

			} else if (!"com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with PlaylistManagerStatus.valueOf, which throws for
				// a name that is not a status. Only ERROR_EXPANDING changes the screen, by
				// stopping the refresh animation.
				String stat = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

				if (stat != null) {
					PlaylistStatus expandStatus = PlaylistManagerStatus.valueOf(stat);

					switch (expandStatus) {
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

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's current track. It returns whether any entry changed, so onPostExecute
	 * redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio610128 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// The caching settings are read once per pass, so every item is judged by the same
				// settings.
				boolean caching = StorageUtils.isCachingEnabled();
				boolean autocaching = StorageUtils.isAutoCachingEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() stands for the
					// current item, so no item of this list matches it.
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					changed = false;
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean currentTrack = item.isSameAs(nowPlaying);
							if (activity.audioCacheService.hasEntry(path)) {
								CacheItem cached = activity.audioCacheService.getEntry(path);
								// An entry marked cached is unmarked when caching is off or its
								// file is gone.
								if (cached.isCached) {
									if (!(caching && activity.isCachedFileAvailable(cached.fileName))) {
										activity.audioCacheService.setCached(path, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && activity.isCachedFileAvailable(cached.fileName)) {
										activity.audioCacheService.setCached(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cached.state;
								// Queued items start downloading while auto-caching is on, except
								// items that are not downloadable and live streams. An item still
								// marked playing or streaming that is not the service's current
								// track in this list is set to STOPPED.
								if (autocaching && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylist || !currentTrack)) {
									activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise, where
							// continue skips setting changed.
							if (isPlaylist && currentTrack) {
								CacheItem.CacheState cstate;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cstate = CacheItem.CacheState.STREAMING;
									} else {
										cstate = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cstate = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(path, cstate);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flag and the downloaded state are
					// reconciled; playback states stay as they are.
					int length = activity.playlist.size();
					changed = false;
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasEntry(path)) {
								CacheItem cached = activity.audioCacheService.getEntry(path);
								if (cached.isCached) {
									if (caching && activity.isCachedFileAvailable(cached.fileName)) {
										// The file is still there and caching is on, so nothing
										// changed for this item.
										continue;
									}
									activity.audioCacheService.setCached(path, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (caching && activity.isCachedFileAvailable(cached.fileName)) {
										activity.audioCacheService.setCached(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// doInBackground returns a Boolean. A cancelled task does not redraw, and a missing
			// list view is skipped.
			Boolean bool = (Boolean) changed;
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Copies the service position into the bar and label about once a second. It posts itself
	 * again only while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the label shows 0:00 and the bar receives
				// -1, which a ProgressBar clamps to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text "title (artist, album, year)" from the non-empty parts, adds the uri when
	 * the item has a shareable url, uses the bare uri when there is no title, and wraps the result
	 * in the listening_to string. Example: title "Song", empty artist, album "Best", year "1999"
	 * gives "Song (Best, 1999)", then "Song (Best, 1999) " plus the uri when the url is shareable.
	 */
	private String describeItem(AudioItem item) {
		String value = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// title is non-empty at this point, so the uri always follows a single space.
				value = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					value = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, passes an empty value to listening_to.
		return getString(R.string.listening_to, value);
	}

	/**
	 * Entry point for setting a track as a system sound. It stores the request and asks for
	 * external-storage write permission when that is missing, showing a rationale dialog first
	 * when the system says to. With the permission held it calls setSoundTarget at once. Request
	 * codes 1 to 3 map to the ringtone, notification and alarm types.
	 */
	private void applySoundChoice(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request reuses pendingRequestCode, so
								// onRequestPermissionsResult gets the same code and reads
								// pendingItemId for the track.
								ActivityCompat.requestPermissions(Audio610128.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;

							default:
								// The negative button, like the cancel listener below, drops the
								// pending request.
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
				// Returns without clearing the pending fields, because the dialog or the
				// permission result still needs them and clears them itself.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode) {
			case REQUEST_RINGTONE:
				setSoundTarget(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setSoundTarget(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setSoundTarget(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after a direct call, so a later permission result cannot act on this request
		// again.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks Audio610128_PlaylistManager to load the saved JSON playlist, passing maxAge in
	 * milliseconds. onCreate passes 24 * 60 * 60 * 1000 = 86,400,000, or 0 while track info is
	 * showing or being fetched. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.action.LOAD", null,
				this, Audio610128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610128_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item. When a lookup result is present it adds the stream
	 * title under the item title and a block of server status and listener counts. Artist, album
	 * and year are set empty, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// DownloadResult.empty() marks "no metadata" and is compared by reference.
		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: title "News" with stream title "Live" gives "News", a blank line, then
			// "Live"; an empty stream title leaves just "News".
			trackInfoTitle = result.getStreamTitle().length() > 0
					? item.title + newline + newline + result.getStreamTitle() : item.title;
			// A serverStatus of 0 shows as offline, and any other value as online.
			shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes or is skipped. It clears the in-progress state, then on the
	 * main thread replaces the progress dialog (3) with the info dialog (2), filled with the new
	 * fields and scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds a new one.
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedFrom(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE uses the control colour and SEQUENTIAL the dimmer indicator colour. The icon stays
	 * the same, so only the tint shows the mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and the service's, then updates the button,
	 * stores the mode under PLAYLIST_MODE and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled too, unless isSameOrder reports that it already matches
			// this screen's list, which was just shuffled above. With no screen list it is
			// shuffled anyway.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the indicator colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the control colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through audioService.setRepeatMode rather than by
	 * editing the service's playlist. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. A back
	 * press or a tap outside the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One of play and pause is shown and the other hidden. Pause shows only while playing and
	 * while the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the name is empty, so reconciliation treats
	 * the file as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null url counts as changed.
	 */
	private boolean hasChangedFrom(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * From Android M on, changing system sounds needs a write-settings grant made on a system
	 * screen. After confirmation this opens that screen, and onActivityResult continues with
	 * applySoundChoice.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: uri opens the settings entry for this app only.
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	//  Makes the service use the given playlist, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentService = audioService.getPlaylist();
			if (currentService != null) {
				Playlist.getMode();
				// If the service list already matches this screen's list, only the player state is
				// copied. Otherwise the new list is used only when it is the same playlist as the
				// service's, and the service's current track is then located in it.
				if (!currentService.matches(playlist)) {
					if (!currentService.isSamePlaylist(newPlaylist)) {
						// A service that plays a different playlist is not touched, and
						// setPlaylist below is skipped.
						return;
					}
					int index = currentService.getCurrentIndex();
					// The service list's index is used only when its item is the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri.
					if (index == -1 || !AudioItem.areSame(currentService.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied in every case where the service has a list, so
				// saveListPosition can record it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeekPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the control colour comes from the toolbar theme's primary text colour, and with no
	 * toolbar theme the earlier controlColor stays. Any other value is used directly. The
	 * indicator colour is then the theme's secondary colour derived from the control colour, or
	 * the control colour itself when there is no toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		indicatorColor = controlColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
	}

	/**
	 * Checks each condition and then hands the item, folder and sound type to SetRingtoneService.
	 * It needs mounted external storage, a playlist, a valid index, an item that is not a live
	 * stream and, for a ringtone, a phone radio; each failure shows its own toast.
	 */
	private void setSoundTarget(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index the current track, hands the playlist to the service and sends it the play
	 * action. Nothing happens when the adapter has no item at index or no service reference is
	 * held.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
			startService(intent);
			// titleView is dropped, so setTrackTitle looks the view up again.
			titleView = null;
			// serviceBound is false after onServiceDisconnected even though audioService still
			// holds the old reference. Binding with the same play intent restores the connection,
			// and onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio" + "_event" = "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, ringtone or notification.
	 */
	private String getSoundTypeName(int type) {
		int stringRes;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(stringRes);
	}

	/**
	 * statusText is recorded even when the view is missing, so later comparisons and
	 * onSaveInstanceState use the intended title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Stores a playlist built with this screen's path, modes and owner class in the manager, then
	 * asks it to expand the playlist from the four resource arrays and save the result to the JSON
	 * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio610128_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio610128/playlist_48";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio610128_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio610128_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio610128_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio610128_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio610128_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610128_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise gives it the new playlist, then restores
	 * the scroll position and handles pending auto-play. Auto-play starts only when the service is
	 * stopped, or paused on a different playlist, so a session playing on any list, or paused on
	 * this one, is not interrupted. The request is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610128));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !same).
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The file name is not specific to Audio610128.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first. The fallbacks to the playlist, the service and OFF apply
	 * only when getSavedRepeatMode returns null, which happens only when getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With nothing stored the default name "OFF" is parsed. A stored name that is not a RepeatMode
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Uses this activity's own preferences from getPreferences, separate from the shared audio
	 * file; with nothing saved the list scrolls to position 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
	 * playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only while a service reference is held and it has the same playlist as this screen;
	 * most control updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M apps have no separate write-settings grant to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE counts as
	 * no phone radio, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If the menu has not been built
	 * yet, the request waits in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Resyncs the controls from the service. When the service holds this playlist, the bar is
	 * enabled with max set to the duration, the position, both times and a title are shown, and
	 * the progress loop starts while playing. Otherwise everything resets to a stopped, "no track"
	 * state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title is shown or it
					// reads "no track", so a message the receiver has set stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek. setProgress calls made in code report fromUser as
				// false, so position updates from the service do not call seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetProgressIndicator();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setPlaylist before the SAVE request,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.action.SAVE", null,
				this, Audio610128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610128_playlist.json");
		Audio610128_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stops blinking and leaves the label visible. Nothing happens before currentTimeView has been
	 * looked up.
	 */
	private void resetProgressIndicator() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio610128");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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
		return getString(R.string.Audio610128_activity_title);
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
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending sound
	 * choice, which may still ask for storage permission; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					applySoundChoice(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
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
					// Play hands this playlist to the service and starts at its current index, or
					// 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio610128");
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
				// Previous and next go through the service while it holds this list. Otherwise
				// only the playlist's current index moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode smode = getShuffleMode();
				if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode rmode = getRepeatMode();
				// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (rmode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int trackId = item.getItemId();
		if (trackId != -1) {
			switch (item.getGroupId()) {

				case 1:
					if (ringtoneAllowed) {
						// The write-settings grant is settled first; applySoundChoice then checks
						// the storage permission.
						if (canWriteSettings()) {
							applySoundChoice(REQUEST_RINGTONE, trackId);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, trackId);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applySoundChoice(REQUEST_NOTIFICATION_SOUND, trackId);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION_SOUND, trackId);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applySoundChoice(REQUEST_ALARM_SOUND, trackId);
						} else {
							requestWriteSettings(REQUEST_ALARM_SOUND, trackId);
						}
					}
					break;

				case 4:
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} else {
							AudioItem audioItem = playlist.getItem(trackId);
							if (audioItem == null) {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								String value = describeItem(audioItem);
								// The share text falls back to AppUtils.getShareTitle when
								// describeItem gives an empty string.
								if (value.length() == 0) {
									value = getString(R.string.listening_to, AppUtils.getShareTitle(this, selectedPosition));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, value);
							}
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							// pendingItem tells onPrepareDialog which item dialog 3 should look
							// up.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator,
							// because a PendingIntent with an equal intent and the same request
							// code would be the same one.
							int requestCode = IdGenerator.next();
							Playlist pl = playlist;
							String title = audioItem.title;

							Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackId);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

							if (pl != null) {
								intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", pl.id);
							}

							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
									Audio610128_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
							}

							// The play intent also carries a PendingIntent for the manager's load
							// intent for this screen's playlist file.
							Intent loadIntent = Audio610128_PlaylistManager.createLoadIntent(this, "Audio610128_playlist.json");
							intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// The whole play intent is wrapped as the auto-play action handed to
							// the cache download.
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (autoPlayIntent != null) {
								// A connected cache service is called directly; otherwise the same
								// download, with auto-play, is sent as a started-service intent.
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio610128");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download without auto-play, either sent as a started-service intent
							// or made as a direct call, depending on whether the cache service is
							// connected.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(audioItem.uri, false);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(trackId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio610128");
					break;

				case 16:
					// Pause and stop act only when the track is the service's current one in this
					// playlist. Any pending seek is cleared and resume turned off first.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
						audioService.pendingSeekPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
						audioService.pendingSeekPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean refreshNeeded = false;
						// The service's current track seeks to zero. For any track the cache's
						// stored playback position is reset when the cache service is connected,
						// and the list redraws so rows show it.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
							audioService.pendingSeekPosition = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getItemKey(trackId), 0);
							}
							refreshNeeded = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemKey(trackId), 0);
							refreshNeeded = true;
						}
						if (refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio610128_activity_title);

		// Setting the inflated id to View.NO_ID lets the inflated layout keep its own id. If
		// inflation returns nothing, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton button_1 = (ImageButton) findViewById(R.id.next);
		if (button_1 != null) {
			button_1.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo;
		if (savedInstanceState != null) {
			// showingInfo becomes true when the info dialog was open or a lookup was in progress.
			// It makes the playlist load below use a max age of 0.
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read from the intent only on a fresh start, so recreation does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio610128_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio610128_track_types, R.array.Audio610128_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day max age, 86,400,000 ms, normally; 0 while track info is showing.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio610128/playlist_48";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio610128_track_files,
						R.array.Audio610128_track_titles, R.array.Audio610128_track_descriptions,
						R.array.Audio610128_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			// While the manager is busy, only the flags are set; the list arrives through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio610128_track_types,
						R.array.Audio610128_track_files);
			}
			if (Audio610128_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the control colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing the dialog clears showingTrackInfo, so state saving and
						// onPrepareDialog no longer treat it as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the task and removing the dialog means the next showDialog(3)
						// builds a new one and starts a new lookup.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionAllowed) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink timer's runnable changes this activity's views, so it is stopped before the
		// activity goes away.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so restoreListPosition in refreshList
				// returns to it once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio610128");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat items need a playlist; without one the item goes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				String value = "";
				// When the service has a track from any playlist, it shares listening_to with the
				// now-playing text, unless that text is "no track", plus the item's uri when
				// shareable. Otherwise it describes this playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						value = getString(R.string.listening_to, name);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (value.length() > 0) {
							value += " ";
						}
						value += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					value = describeItem(playlist.getCurrentItem());
				}

				if (value.length() == 0) {
					value = getString(R.string.listening_to, AppUtils.getShareTitle(this, selectedPosition));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				//  Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				//  Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				//  Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the new description text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams get a metadata fetch, asset items are read through an
			// AssetFileDescriptor, and other items are fetched by uri. Each task reports to a
			// listener built with this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched again only if it is not the stream whose metadata
					// last failed. A failure with code -3 or -1 records its uri in lastBadHtml.
					if (hasChangedFrom(item.uri)) {
						pendingItem = item;
						//  Fetch the stream metadata asynchronously
						MetadataTask task = new MetadataTask(new Audio610128$TrackInfoDownloadListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					// The stream whose lookup failed last time opens the dialog without metadata.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new Audio610128$TrackInfoLoadedListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is abandoned and a fallback
						// runnable for the item is posted.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio610128$TrackInfoFallbackRunnable(this, item));
						}
					}
					return;
				}
				//  Fetch the playlist asynchronously and then the metadata
				FetchTask fetchTask = new FetchTask(listener);
				infoTask = fetchTask;
				fetchTask.execute(new String[] { item.uri });
				return;
			}
			// Without a pending item, the error runnable is posted.
			if (handler != null) {
				handler.post(new Audio610128$TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case REQUEST_RINGTONE:
				// An empty grantResults array, which the system delivers when the request is
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundTarget(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundTarget(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundTarget(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistManagerStatus expandStatus = Audio610128_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expandStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Only register for the broadcasts in onStart (not onCreate)
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio610128.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If no service reference is held yet, this shows the stopped state until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio610128_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The steps the track-info callback files (Audio610128$TrackInfoDownloadListener...) take around filling the fields.

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	void clearTrackInfoProgress() {
		infoTask = null;
		pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
}
