/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback, downloads, sharing,
 * ringtone use and a track-info dialog. The list is either built right away from resource arrays
 * or produced by a playlist manager service that loads or expands it and replies with local
 * broadcasts. PlaylistManagerReceiver turns those replies into a new playlist, a sync with the
 * audio service and an adapter refresh. onStart binds an audio service and an audio cache service
 * and registers four receivers; the two ServiceConnections fill the audioService and
 * audioCacheService fields that the click, menu and receiver handlers read. onStop undoes all of
 * this, and CacheSyncTask reconciles each item's cache record with the files on disk and the
 * current playback.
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
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.Playlist.AdvanceReason;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.content.pm.PackageManager;

/**
 * Serves as its own listener: refreshAdapter passes this object three times into PlaylistAdapter2,
 * and onClick handles the play, pause, stop, prev, next, shuffle and repeat view ids.
 */
public class Podcast_1626919760_41ed7b2bd8 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter2.ActionCallbackOne, PlaylistAdapter2.ActionCallbackTwo {
	/**
	 * Passed to AppUtils.getFallbackName when a share message would otherwise be empty.
	 */
	int shareFallbackId;
	/**
	 * autoPlayTrack is the row to start from the launching intent's AutoPlayTrack extra, with -1
	 * meaning none; the audio connection or refreshAdapter, whichever runs with the service first,
	 * consumes it and resets it to -1. displayRotation stays -1 until onCreate reads the display.
	 */
	private int stateFlagA, stateFlagB, displayRotation, autoPlayTrack;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the toolbar palette unless the swatch value is -1.
	 */
	private int toolbarColor;

	/**
	 * Read from PodcastPreferences on every onStart; STREAM is only the value before the first
	 * start.
	 */
	private PlayerType playerType;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list on screen. Once the service connection adopts the service's own object, it is also
	 * the list the service plays, so index and mode changes made here reach both. CacheSyncTask
	 * reads it from a background thread.
	 */
	private Playlist playlist;
	/**
	 * Last status message, saved in onSaveInstanceState and restored in onCreate so it survives
	 * recreation.
	 */
	private String statusText;

	/**
	 * Created lazily by setRepeatMode or setShuffleMode and reused by both, so rapid changes
	 * replace the text instead of stacking toasts.
	 */
	private Toast toast;
	private SeekBar progressBar;
	private TextView trackTitleView, currentTimeView;
	/**
	 * Null until onServiceConnected fills it, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * BindRequested is set when bindService is called and Bound when the callback arrives. onStart
	 * checks both so a bind still in flight is not issued twice, and onStop clears both after
	 * unbinding.
	 */
	private boolean audioServiceBindRequested, audioServiceBound;
	/**
	 * Same pair for the cache service; onStop also nulls audioCacheService so later reads see that
	 * it is gone.
	 */
	private boolean cacheBindRequested, cacheServiceBound;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;

	// permissions stuff
	private int pendingRequestCode, pendingTrackIndex;
	private boolean ringtonePermissionPending, notificationPermissionPending, alarmPermissionPending;
	/**
	 * Holds only the most recent sync: startCacheSync replaces it, and onStop cancels whichever
	 * task it holds.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info dialog stuff
	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) should be showing. Its OK and cancel handlers clear it,
	 * and it is saved so onPrepareDialog fills the dialog again after recreation.
	 */
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the info dialog's text, captured in onSaveInstanceState and applied through
	 * a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoArtist, trackInfoAlbum, trackInfoTitle, trackInfoYear, trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; it is saved as GettingTrackInfo so
	 * onPrepareDialog of a recreated screen finds it.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written from a download-failure callback and read on the main thread by hasNewHtml, hence
	 * volatile. A live stream whose uri equals it skips the metadata fetch.
	 */
	volatile String lastBadHtml;

	private AdController cacheStatus;

	// menu stuff
	private boolean shareEnabled, shareMenuVisible;
	/**
	 * Static, so every instance of this screen shares it; it gates the download entries of the row
	 * context menu.
	 */
	private static boolean downloadMenuEnabled;
	private static MivorioActivity.ParentChecker navigationHelper;

	/**
	 * Captured from the options menu only while refreshPending is true. While it is null,
	 * showRefreshIndicator only records progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startPlaybackPending starts row 0 once the service is known; refreshPending keeps the
	 * refresh action in the menu; progressPending defers the refresh spinner until the menu
	 * exists; titleBlinkOn is the next visibility the blinker applies.
	 */
	private boolean startPlaybackPending, refreshPending, progressPending, titleBlinkOn;
	/**
	 * playlistExpandable means the list comes from the playlist manager rather than from resources
	 * alone; it drives saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable, retainingInstance;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which for an
	 * activity is the main thread, so runnables posted to it run there.
	 */
	private final Handler mainHandler;
	private BlinkTimer titleBlinker;
	/**
	 * Polls the service position. It reposts itself every second only while the service is
	 * playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater;

	static {
		downloadMenuEnabled = true;
		navigationHelper = new MivorioActivity.ParentChecker();
	}

	/**
	 * The -1 values mean none: no pending permission request, no pending row, no rotation read yet
	 * and no autoplay track.
	 */
	public Podcast_1626919760_41ed7b2bd8() {
		this.shareFallbackId = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.stateFlagA = 0xdfffffff;
		this.stateFlagB = 0xdfffffff;
		this.audioServiceBound = false;
		this.audioServiceBindRequested = false;
		this.ringtonePermissionPending = false;
		this.notificationPermissionPending = false;
		this.alarmPermissionPending = false;
		this.shareEnabled = true;
		this.shareMenuVisible = true;
		this.titleBlinkOn = false;
		this.mainHandler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override // android.content.ServiceConnection
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder carries a reference to the service object, so this screen calls the
				// service directly as well as through intents.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				audioServiceBound = true;
				// If the service already holds a non-empty list of the same playlist, it keeps
				// playing and this screen adopts that object. An empty or missing service list
				// receives this screen's list instead, and a different non-empty list is left
				// alone.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
					}
					// Runs after the service is known so the sync can mark the playing item's
					// cache state.
					startCacheSync();
					// An index from the launching intent takes priority over startPlaybackPending,
					// and both are cleared so playback starts only once.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						playTrackAt(0);
						startPlaybackPending = false;
					}
				}
				// The goto-current-track item depends on the service's list, so the menu is
				// rebuilt.
				supportInvalidateOptionsMenu();
			}

			@Override // android.content.ServiceConnection
			public void onServiceDisconnected(ComponentName name) {
				audioServiceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override // android.content.ServiceConnection
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheServiceBound = true;
				// The shared cache file is selected before this screen's own cache file is merged
				// into it; a later LOADED broadcast for either name triggers another sync.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919760_41ed7b2bd8_cache.dat");
				// Re-enables autoplay on the service when it is playing this same playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
				PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService(audioCacheService);
				}
				startCacheSync();
			}

			@Override // android.content.ServiceConnection
			public void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				// The adapter drops its cache reference so rows stop reading a service that has
				// gone away.
				cacheStatus = null;
				PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService((AdController) null);
				}
			}
		};
		// Each tick flips the time view between visible and invisible, so repeated ticks make it
		// blink. Nothing happens until the time view has been looked up.
		this.titleBlinker = new BlinkTimer(new Runnable() {
			@Override // java.lang.Runnable
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override // java.lang.Runnable
			public void run() {
				if (audioService != null) {
					if (progressBar != null) {
						int seekPos = audioService.getPosition();
						// A position of -1 shows 0:00 instead of a formatted time.
						if (seekPos != -1) {
							progressBar.setProgress(seekPos);
							setCurrentTimeText(TimeFormatter.format(seekPos));
						} else {
							progressBar.setProgress(seekPos);
							setCurrentTimeText("0:00");
						}
						// Posting on the bar ties the next tick to that view, and nothing reposts
						// once the service stops playing.
						if (audioService.isPlaying()) {
							progressBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text from the title, then in parentheses whichever of artist, album and date
	 * exist, then the uri. For the title Ep 1, the artist Ann, no album and a date, it gives Ep 1
	 * (Ann, formatted date) followed by a space and the uri. Without a title only the uri is used,
	 * and a null item gives an empty description. The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = description + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							// DateParser turns the stored text into a Date, and DateUtils formats
							// it as a date with abbreviated names.
							long dateMillis = DateParser.parse(date).getTime();
							details = details + ", " + DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							long dateMillis = DateParser.parse(date).getTime();
							details = details + ", " + DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						long dateMillis = DateParser.parse(date).getTime();
						details = details + DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					description = details + ")";
				}
				if (description.length() > 0) {
					description = description + " ";
				}
				description = description + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Remembers the request so the rationale dialog, the system prompt or onActivityResult can
	 * resume it. If the permission is already granted, it acts at once and clears the pending
	 * pair. Request codes 1, 2 and 3 become ringtone types 1, 2 and 4.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the app's own dialog explains
			// first, and only its OK button asks the system.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override // android.content.DialogInterface.OnClickListener
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Any answer except positive drops the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast_1626919760_41ed7b2bd8.this, new
														String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override // android.content.DialogInterface.OnCancelListener
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Asks directly; onRequestPermissionsResult receives the same code and finishes the
			// job.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtoneFromItem(trackIndex, 1);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, 2);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, 4);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAge is the age limit
	 * in milliseconds sent with the request.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.LOAD", null, this,
				Podcast_1626919760_41ed7b2bd8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919760_41ed7b2bd8_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream and swaps the progress dialog (3) for the info
	 * dialog (2). The fields change inside a runnable posted to the main handler, so they change
	 * on the same thread as the dialogs.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		this.trackInfoTask = null;
		this.pendingAudioItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override // java.lang.Runnable
				public void run() {
					removeDialog(3);
					// A missing result or the empty result shows only the item's title and no
					// stream section.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						// A non-empty stream title is appended after a blank line: the item title,
						// two line separators, then the stream title.
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle += newLine + newLine + result.getStreamTitle();
						}
						// The stream section has five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R
								.string.metadata_status_offline);
						trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, result
								.currentListeners, result.uniqueListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, result
								.peakListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, result
								.maxListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	// The steps the track-info file TrackInfoShowRunnable takes around filling the fields, under
	// the names it calls.

	// The task and the pending item are cleared, so a later save or rotation does not restart the
	// fetch.
	void clearTrackInfoRequest() {
		this.trackInfoTask = null;
		this.pendingAudioItem = null;
	}

	// The info dialog opens at its top.
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	void prepareTrackInfoDescription() {
		removeDialog(2);
	}

	/**
	 * Applies the mode to the service and to this list, stores it, and shows the message only when
	 * one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Saved under REPEAT_MODE as the constant's name, such as ONE_TRACK; commit writes before
		// returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635" +
				".SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			// A single Toast is reused, so quick repeated taps replace its text instead of queuing
			// a toast per tap.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty toastMessage changes the mode without a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service's list is changed separately only when it is a different object, so an
		// adopted shared list is not shuffled twice.
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null && servicePlaylist != this.playlist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener
			onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * False for a missing service or an empty path; otherwise the path is resolved through the
	 * cache service before the file is checked.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * The view is looked up lazily and cached; playTrackAt and onStop clear the cache so the next
	 * call finds the current view.
	 */
	private void setStatusText(String message) {
		this.statusText = message;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(message);
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service's
	 * list differs from this screen's list and is not the same playlist as newPlaylist, the
	 * service keeps its own list and nothing changes. A service without a list simply receives
	 * newPlaylist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list matches this screen's list, no index needs to be carried
				// over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item there is still the
					// service's current item. Otherwise that item is looked up in the new list,
					// first as an item and then by uri. For example, if the service plays uri X
					// and X sits at row 5 of the new list, row 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows show playing or paused
				// correctly.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Starts playback of one row through the service: marks the row current, gives the service
	 * this list, and sends the play action with the index. Nothing happens until both the adapter
	 * and the service exist.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex)
				: null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setAutoPlay(true);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				// A stored position of 0 or more from the cache service is sent as the seek point;
				// a negative value sends no seek.
				int seekTo = this.audioCacheService.getProgress(audioItem.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			this.trackTitleView = null;
			// Binding with the play intent makes onServiceConnected run, which adopts the list and
			// handles any pending autoplay.
			if (!this.audioServiceBound) {
				this.audioServiceBindRequested = true;
				bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, then telephony for ringtones only, and each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the audio folder and the type, and its replies go to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		AudioItem audioItem;
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (hasPhoneService() || type != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Types 1, 2 and 4 name ringtone, notification and alarm; any other value throws, so callers
	 * pass only those three.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Returns podcast_event.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays; the manager saves it
	 * afterwards and answers with PLAYLIST_EXPANDED or ERROR. The seed playlist carries the same
	 * id, modes and item class as the one onCreate builds, and it is published through the static
	 * setter before the service starts.
	 */
	private void expandPlaylist() {
		Intent openIntent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast_1626919760_41ed7b2bd8_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast_1626919760_41ed7b2bd8" + "/" + "podcast_playlist_155";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8_Episode";
		Playlist seedPlaylist = expander.build();
		Podcast_1626919760_41ed7b2bd8_PlaylistManager.setCurrentPlaylist(seedPlaylist);
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919760_41ed7b2bd8_track_files);
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919760_41ed7b2bd8_track_titles);
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919760_41ed7b2bd8_track_descriptions);
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919760_41ed7b2bd8_track_types);
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919760_41ed7b2bd8_playlist.json");
		openIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(openIntent);
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and rebinds it afterwards, restores the scroll position,
	 * then consumes any pending autoplay.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this
						.audioCacheService, R.layout.podcast_list_row_podcast_1626919760_41ed7b2bd8));
			} else {
				PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.audioCacheService != null) {
						adapter.setCacheService(this.audioCacheService);
					}
				}
			}
			// Runs on every refresh, so a reloaded list jumps back to the saved row.
			restoreListPosition();
			if (this.playlist == null || this.audioService == null) {
				return;
			}
			// Autoplay starts only if the service reports being active or is paused on another
			// playlist; a service paused on this same list stays paused. The pending index or flag
			// is cleared either way, so it is not retried later.
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.startPlaybackPending = false;
			} else if (this.startPlaybackPending) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				this.startPlaybackPending = false;
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			return ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads the activity's private preferences (MODE_PRIVATE); with nothing saved it
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. The list's
	 * playback state name and current index go into the activity's private preferences with it.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is playing the same playlist as this screen; prev, next and
	 * AudioServiceReceiver use it to decide whether service commands apply.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * From API 23, writing system settings needs a grant the user gives in Settings; earlier
	 * versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Makes a new task on each call because an AsyncTask runs only once; an older task that is
	 * still running is not cancelled here.
	 */
	private void startCacheSync() {
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * A phone type of 0 means no phone radio; a null manager is treated as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * True only for the plain mounted state, so read-only storage does not count.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	/**
	 * Before the options menu exists, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
			return;
		}
		this.progressPending = true;
	}

	private void hideRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml.
	 */
	private boolean hasNewHtml(String uri) {
		if (uri != null) {
			return !uri.equals(this.lastBadHtml);
		}
		return false;
	}

	/**
	 * Uses the same pending pair as requestStoragePermission. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles; any other
	 * answer drops the request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface
				.OnClickListener() {
			@Override // android.content.DialogInterface.OnClickListener
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override // android.content.DialogInterface.OnCancelListener
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Each caller passes its own request code, so PendingIntents for different tracks stay
	 * separate instead of being merged, because the system ignores extras when comparing them.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String
			title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex,
				title), 0);
	}

	/**
	 * Builds the play action for AudioService with the track index, player type 2, playlist id and
	 * manager prefix, plus a PendingIntent that asks the playlist manager to load the saved file.
	 * The title is added only when it is non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919760_41ed7b2bd8_PlaylistManager.getPreferencesName());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1626919760_41ed7b2bd8_PlaylistManager.createLoadIntent(context,
				"Podcast_1626919760_41ed7b2bd8_playlist.json");
		// A fresh id keeps this load PendingIntent separate from earlier ones.
		PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pi);
		return intent;
	}

	/**
	 * Opens the episode screen for a row. Negative positions, such as RecyclerView.NO_POSITION,
	 * are ignored. The playlist is handed over through the static setPlaylist before launch.
	 * An episode screen already on the stack is reused
	 * rather than stacked again.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1626919760_41ed7b2bd8_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1626919760_41ed7b2bd8_PlaylistManager.setCurrentPlaylist(this.playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds a row's context menu. Group ids carry the action (11 download and play, 12 download,
	 * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share), and item
	 * ids carry the row, which onContextItemSelected reads back. Only share is offered while the
	 * cache service is unbound.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.audioCacheService != null) {
				// Remote items that can be downloaded and are not yet cached get the
				// download-oriented entries; every other item goes to the play-oriented branch
				// below.
				if (audioItem != null && audioItem.canDownload() && !audioItem.isLocal() &&
						!this.audioCacheService.hasCachedFile(audioItem.uri)) {
					if (downloadMenuEnabled) {
						String uri = audioItem.uri;
						CacheItem.CacheState state;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; Download and play is also left out while the item streams.
						boolean showDownload = this.audioCacheService != null &&
								(state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (showDownload) {
							if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState
									.STREAMING) {
								menu.add(11, position, 0, R.string
										.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only during an active download.
					String cancelUri = audioItem.uri;
					boolean showCancel = this.audioCacheService != null && this.audioCacheService
							.getStatus(cancelUri) == CacheItem.CacheState.DOWNLOADING;
					if (showCancel) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					String streamUri = audioItem.uri;
					CacheItem.CacheState streamState;
					boolean showStream = this.audioCacheService != null &&
							(streamState = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (showStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause, stop and service rewind apply only when the row is the current row of
					// the list the service is playing.
					boolean isAudioServicePlaylist = (this.audioService != null && this.playlist
							.isSamePlaylist(this
									.audioService.getPlaylist()) ? true : false) && this.playlist
							.isCurrent(position);
					if (isAudioServicePlaylist && this.audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isAudioServicePlaylist && (this.audioService.isPlaying() ||
							(this.audioService.isPaused()))) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isAudioServicePlaylist = (this.audioService != null && this.playlist
							.isSamePlaylist(this
									.audioService.getPlaylist()) ? true : false) && this.playlist
							.isCurrent(position);
					// Here the list's own playback state decides: play unless this row is already
					// playing, pause while playing or preparing, and stop unless stopped.
					PlaybackState playbackState = this.playlist.playbackState;
					if (!isAudioServicePlaylist || playbackState != PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isAudioServicePlaylist) {
						if ((playbackState == PlaybackState.Playing) || playbackState ==
								PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when a cached file exists.
					if (audioItem != null && this.audioCacheService.hasCachedFile(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added whatever the cache state.
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919760_41ed7b2bd8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant is now present, the remembered
	 * request continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as intents. Prev and next do the same when the
	 * service plays this list; otherwise they only move this list's current row and redraw it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1626919760_41ed7b2bd8");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					startService(previousIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; turning shuffle on reshuffles.
				ShuffleMode shuffleMode = this.playlist != null ? this.playlist.shuffleMode : getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
				// counts as OFF.
				RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R
								.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R
								.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
			}
		}
	}

	/**
	 * Item ids hold the row position and group ids the action, as set in onCreateTrackMenu. A
	 * result of true consumes the selection, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 is not a row, so the item belongs to another menu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 then
		// starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(position);
				if (infoItem != null) {
					this.pendingAudioItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Groups 1 to 3 (ringtone, notification, alarm) act only when their pending flag
				// is set. With the write-settings grant they go straight to the storage step;
				// without it, the user is first sent to grant it.
				if (this.ringtonePermissionPending) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
						break;
					} else {
						requestWriteSettings(1, position);
						break;
					}
				}
				break;
			case 2:
				if (this.notificationPermissionPending) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
						break;
					} else {
						requestWriteSettings(2, position);
						break;
					}
				}
				break;
			case 3:
				if (this.alarmPermissionPending) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
						break;
					} else {
						requestWriteSettings(3, position);
						break;
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							// An empty description falls back to the app's fallback name in the
							// same listening_to format.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getFallbackName(this,
										this.shareFallbackId));
							}
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						break;
					}
				}
				break;
			default:
				switch (groupId) {
					// Download and play: the PendingIntent built here goes with the download along
					// with the autoplay request. A bound cache service is called directly;
					// otherwise the same request is sent as a DOWNLOAD intent that also starts the
					// service. Live streams and items that cannot be downloaded are skipped.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
								// A fresh request code keeps this PendingIntent from replacing one
								// made for another track.
								int requestCode = IdGenerator.nextId();
								PendingIntent pi = createPlayPendingIntent(this, this.playlist, position, audioItem
										.title, requestCode);
								if (pi != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, pi);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast_1626919760_41ed7b2bd8");
									break;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									break;
								}
							}
						}
						break;
					// Download only: the same two routes as above, with autoplay off.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
								if (this.audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
									startService(downloadIntent);
									break;
								} else {
									this.audioCacheService.download(audioItem.uri, false);
									break;
								}
							}
						}
						break;
					case 13:
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
								break;
							}
						}
						break;
					// Stream and play both start the row through playTrackAt.
					case 14:
					case 15:
						playTrackAt(position);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast_1626919760_41ed7b2bd8");
						break;
					// Pause and stop apply only when the row is the current row of the list the
					// service plays; for other rows they do nothing.
					case 16:
						if (this.audioService != null && this.playlist != null &&
								(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
										this.playlist.isCurrent(position))) {
							this.audioService.playerType = 2;
							this.audioService.setAutoPlay(true);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
									this, this.audioService.getClass());
							startService(pauseIntent);
							break;
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null &&
								(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
										this.playlist.isCurrent(position))) {
							this.audioService.playerType = 2;
							this.audioService.setAutoPlay(true);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
									this, this.audioService.getClass());
							startService(stopIntent);
							break;
						}
						break;
					// Rewind seeks to 0 and clears the stored position for the row the service is
					// playing; for any other row it only clears the stored position. The list
					// redraws when something changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean refreshAdapter = false;
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
									this.playlist.isCurrent(position)) {
								this.audioService.playerType = 2;
								this.audioService.setAutoPlay(true);
								this.audioService.seekTo(0);
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUriAt(position), 0);
								}
								refreshAdapter = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUriAt(position), 0);
								refreshAdapter = true;
							}
							if (refreshAdapter) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Delete goes to the bound cache service, or is sent as a DELETE intent when
					// the service is unbound; DELETED arrives later in AudioCacheServiceReceiver.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								if (this.audioCacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
									break;
								} else {
									this.audioCacheService.deleteFile(audioItem.uri);
									break;
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
		}
		return true;
	}

	/**
	 * Sets up the list and restores saved state, then picks the playlist source. It either waits
	 * for a load or expansion already under way, asks the manager to load the saved file, or
	 * builds the list from resource arrays right here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1626919760_41ed7b2bd8_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// item content changes do not change the list's size
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean gettingTrackInfo = false;
		boolean recreated = savedInstanceState != null;
		// Keys match those written in onSaveInstanceState; a pending item means a track-info fetch
		// was running.
		if (recreated) {
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null) {
				gettingTrackInfo = true;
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
				setStatusText(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a recreated screen does not start
		// playback again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so nothing new is requested.
		boolean hasSavedPlaylist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.isLoadingOrExpanding(this);
		if (!hasSavedPlaylist) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919760_41ed7b2bd8_track_types, R
					.array.Podcast_1626919760_41ed7b2bd8_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// The age limit is 0 while the info dialog is showing or a fetch is pending, and
				// otherwise 86400000 ms, which is 24 hours.
				long maxAge = this.trackInfoShowing ? 0L : !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast_1626919760_41ed7b2bd8" + "/" + "podcast_playlist_155";
				expander = expander.fromResources(this, R.array.Podcast_1626919760_41ed7b2bd8_track_files, R
						.array.Podcast_1626919760_41ed7b2bd8_track_titles, R.array
						.Podcast_1626919760_41ed7b2bd8_track_descriptions, R.array
						.Podcast_1626919760_41ed7b2bd8_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8_Episode";
				this.playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// A recreated screen keeps refreshPending from the bundle; a fresh one derives it from
			// the arrays.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1626919760_41ed7b2bd8_track_types,
						R.array.Podcast_1626919760_41ed7b2bd8_track_files);
				this.refreshPending = this.playlistExpandable;
			}
			if (Podcast_1626919760_41ed7b2bd8_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Each id is built once and reused; onPrepareDialog fills it every time it is shown, and
	 * removeDialog forces a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				return builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override // android.content.DialogInterface.OnClickListener
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override // android.content.DialogInterface.OnCancelListener
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
			// Shows indeterminate progress while track info loads. When a task is running,
			// cancelling the dialog cancels the task and removes the dialog, so the next show
			// builds a fresh one.
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override // android.content.DialogInterface.OnCancelListener
					public void onCancel(DialogInterface cancelledDialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an action with its icon, or removed. Refresh is kept only while
	 * refreshPending, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshPending) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				showRefreshIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingAudioItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; the shuffle items, and the repeat items when there is no list,
	 * return false so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.stop:
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				result = true;
				break;
			case R.id.share:
				String message = "";
				// The share text is the service's current title, unless it is empty or the
				// no_track text, plus its item uri. Without a service track, the list's current
				// row goes through describeTrack; otherwise the fallback name is used.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string
							.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = describeTrack(this.playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getFallbackName(this,
							this.shareFallbackId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleModeOn = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleModeOn, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			// Opens the episode screen for the playing row; with no such row, a toast says there
			// is no current track.
			case R.id.goto_current_track:
				if (this.playlist != null && this.audioService != null) {
					boolean isAudioServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					int currentIndex = this.playlist.getCurrentIndex();
					if (isAudioServicePlaylist && currentIndex != -1) {
						Intent episodeIntent = new Intent(this, Podcast_1626919760_41ed7b2bd8_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1626919760_41ed7b2bd8_PlaylistManager.setCurrentPlaylist(this.playlist);
						startActivity(episodeIntent);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves the scroll row first because the expanded list arrives later and
			// refreshAdapter restores that row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919760_41ed7b2bd8");
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the list position and playback index even if the process ends after the
	 * pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section; an empty value hides its heading, divider and text together.
	 * Dialog 3 chooses the track-info fetch: metadata for live streams, asset
	 * info for assets, a plain fetch otherwise. With no pending item, the progress dialog is
	 * dismissed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.trackInfoShowing && this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					// A missing or empty title shows track_has_no_title.
					if (titleText != null) {
						titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length()
								> 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
							return;
						}
						return;
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, once the text height is
						// known and the saved offset can be reached.
						final ScrollView scrollView2 = (ScrollView) this.trackInfoView.findViewById(R.id
								.scrollview);
						if (scrollView2 != null) {
							scrollView2.post(new Runnable() {
								@Override // java.lang.Runnable
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
							return;
						}
						return;
					}
					return;
				}
				return;
			case 3: {
				final AudioItem audioItem = this.pendingAudioItem;
				if (audioItem != null) {
					// Live streams fetch stream metadata unless the uri matches lastBadHtml, in
					// which case the empty result is shown at once.
					if (audioItem.source.isLive()) {
						if (hasNewHtml(audioItem.uri)) {
							this.pendingAudioItem = audioItem;
							MetadataTask metadataTask = new MetadataTask(new StreamInfoTask.DownloadListener2() {
								@Override
								public void onDownloadResult(DownloadResult result) {
									showTrackInfo(audioItem, result);
								}

								// Only codes -3 and -1 keep the uri (TrackInfoDownloadListener.28.java).
								@Override
								public void onDownloadFailed(String reason, int responseCode) {
									if (responseCode == -3 || responseCode == -1) {
										lastBadHtml = reason;
									}
								}
							});
							// Kept so the dialog's cancel listener and onDestroy can cancel it.
							this.trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
							return;
						}
						showTrackInfo(audioItem, DownloadResult.empty());
						return;
					}
					// The same listener serves asset and fetched info: it fills the tag fields and
					// swaps the progress dialog for a freshly built info dialog.
					this.pendingAudioItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						// The item's title with the file's tags (TrackInfoLoadedListener.10.java).
						@Override
						public void onTrackInfoLoaded(TrackInfo trackInfo) {
							removeDialog(3);
							clearTrackInfoRequest();
							trackInfoTitle = audioItem.title;
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							prepareTrackInfoDescription();
							trackInfoShowing = true;
							prepareTrackInfoDialog();
							showDialog(2);
						}
					};
					// Assets are opened as a file descriptor from the app's assets, with the audio
					// folder prefixed when set; for example, uri ep1.mp3 in folder audio opens
					// audio/ep1.mp3.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfoTask;
						try {
							String assetFilename = audioItem.uri;
							String audioFolder = this.playlist.audioFolder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFilename = audioFolder + "/" + assetFilename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingAudioItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new TrackInfoShowRunnable(this, audioItem));
								return;
							}
							return;
						}
					}
					// Items that are neither live nor assets go through FetchTask with the same
					// listener.
					FetchTask fetchTask = new FetchTask(listener);
					this.trackInfoTask = fetchTask;
					fetchTask.execute(new String[]{audioItem.uri});
					return;
				}
				// Posted, so the dialog is removed, with a toast, only after it has finished
				// showing.
				if (this.mainHandler != null) {
					this.mainHandler.post(new Runnable() {
						@Override // java.lang.Runnable
						public void run() {
							removeDialog(3);
							Toast.makeText(Podcast_1626919760_41ed7b2bd8.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				return;
			}
			default:
		}
	}

	/**
	 * Goto-current-track is visible only while the service plays this list and a row is current.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean showItem = false;
			if (this.playlist != null && this.audioService != null) {
				boolean isAudioServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				showItem = isAudioServicePlaylist && currentIndex != -1;
			}
			gotoItem.setVisible(showItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission; a grant sets the stored row as ringtone,
	 * notification or alarm (types 1, 2 and 4). An empty result array counts as a refusal, and the
	 * pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, 1);
					break;
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, 2);
					break;
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingTrackIndex, 4);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Returning to a stopped screen refreshes an expandable list: an expanded one is expanded
	 * again, and a saved one is reloaded with the 24 hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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

	/**
	 * Marks that a configuration change is in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state and the menu flags that onCreate reads back; the keys must match
	 * exactly, including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the key is not written and onCreate reads 0.
		if (this.trackInfoShowing && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio and cache services and registers four local receivers. Each step is guarded
	 * by a flag or a null check, so a repeated onStart without an onStop between does not
	 * duplicate them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.audioServiceBound && !this.audioServiceBindRequested) {
			this.audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after unbinding, and
		// BIND_IMPORTANT raises its priority while bound. If it is still bound, the cache files
		// are reloaded instead.
		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.audioCacheService != null) {
			this.audioCacheService.selectFile("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast_1626919760_41ed7b2bd8_cache.dat");
		}
		// Registered with the local broadcast manager, so only broadcasts sent within the app
		// reach these receivers.
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves and releases in order: the playlist, unless a save or expansion is already running;
	 * the sync task; the audio binding; the adapter's cache reference; the cache contents while
	 * the service reference is still set; the cache binding; then all four receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Podcast_1626919760_41ed7b2bd8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioServiceBound) {
			unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBindRequested = false;
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((AdController) null);
		}
		// Must run before audioCacheService is set to null below.
		AudioCacheService.saveCache(this, this.audioCacheService);
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so later lookups find fresh ones; hiding the spinner also
		// clears progressPending.
		this.trackTitleView = null;
		this.progressBar = null;
		hideRefreshIndicator();
	}

	/**
	 * A value of -1 leaves the stored color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback. It returns whether any record changed, and onPostExecute
	 * redraws only then. Without an audio service, only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override // android.os.AsyncTask
		protected final Object doInBackground(Object... params) {
			boolean cacheChanged = false;
			// onStop clears the field on the main thread, so this pass keeps its own reference.
			final AudioCacheService cacheService = Podcast_1626919760_41ed7b2bd8.this.audioCacheService;
			if (Podcast_1626919760_41ed7b2bd8.this.playlist != null && cacheService != null) {
				// Read once per pass, so a change in storage settings takes effect on the next
				// sync.
				boolean isCacheEnabled = StorageUtils.isCacheEnabled();
				boolean isDownloadSupported = StorageUtils.isDownloadAllowed();
				if (Podcast_1626919760_41ed7b2bd8.this.audioService != null) {
					boolean isAudioServicePlaylist = Podcast_1626919760_41ed7b2bd8.this.playlist
							.isSamePlaylist(Podcast_1626919760_41ed7b2bd8.this.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used as the
					// current track, so no row matches it.
					AudioItem currentTrack = isAudioServicePlaylist ? Podcast_1626919760_41ed7b2bd8.this
							.audioService
												.getCurrentItem() : AudioItem.empty();
					int itemCount = Podcast_1626919760_41ed7b2bd8.this.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = Podcast_1626919760_41ed7b2bd8.this.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);
							if (cacheService.isInCache(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								// A retained record loses retention when caching is off or its
								// file is gone. A downloaded record that is not retained becomes
								// retained if its file exists, or is reset to NONE if not.
								if (cacheItem.retained) {
									if (!(isCacheEnabled && cachedFileExists(cacheService, cacheItem.filePath))) {
										cacheService.setRetained(itemUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && cachedFileExists(cacheService, cacheItem.filePath)) {
										cacheService.setRetained(itemUri, true);
									} else {
										cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading when downloads are allowed; items
								// still marked playing or streaming that are not the service's
								// current track become STOPPED.
								if (isDownloadSupported && itemState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.canDownload() && !playlistItem.source.isLive()) {
										cacheService.download(playlistItem.uri, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState
										.STREAMING) && (!isAudioServicePlaylist || !isCurrentTrack)) {
									cacheService.setStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track takes the service's state: STREAMING for a live
							// stream or PLAYING while playing, and PAUSED while paused; any other
							// state leaves the record alone.
							if (isAudioServicePlaylist && isCurrentTrack) {
								if (Podcast_1626919760_41ed7b2bd8.this.audioService.isPlaying()) {
									cacheService.setStatus(itemUri,
											(Podcast_1626919760_41ed7b2bd8.this.audioService.isLive() ?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING));
									cacheChanged = true;
								} else if (Podcast_1626919760_41ed7b2bd8.this.audioService.isPaused()) {
									cacheService.setStatus(itemUri,
											CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					int itemCount = Podcast_1626919760_41ed7b2bd8.this.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = Podcast_1626919760_41ed7b2bd8.this.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							if (cacheService.isInCache(itemUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(itemUri);
								if (cacheItem.retained) {
									if (!(isCacheEnabled && cachedFileExists(cacheService, cacheItem.filePath))) {
										cacheService.setRetained(itemUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && cachedFileExists(cacheService, cacheItem.filePath)) {
										cacheService.setRetained(itemUri, true);
									} else {
										cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skips the redraw after cancellation or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean bool = (Boolean) result;
			if (!isCancelled() && bool.booleanValue() && Podcast_1626919760_41ed7b2bd8.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast_1626919760_41ed7b2bd8.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns playlist manager replies into the list shown on this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: the service counts as playing this list if
				// it has no list or has the same playlist as the old one.
				boolean isAudioServicePlaylist = (Podcast_1626919760_41ed7b2bd8.this.audioService
						!= null && (Podcast_1626919760_41ed7b2bd8.this
						.audioService.getPlaylist() == null || Podcast_1626919760_41ed7b2bd8.this.audioService
						.getPlaylist().isSamePlaylist(Podcast_1626919760_41ed7b2bd8.this.playlist)));
				// A loaded list has repeat reset to OFF and shuffle set from getShuffleMode, then
				// goes to the service, the adapter and back to storage.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = Podcast_1626919760_41ed7b2bd8.this.getShuffleMode();
				Playlist loadedPlaylist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Podcast_1626919760_41ed7b2bd8.this.playlist = loadedPlaylist;
					Podcast_1626919760_41ed7b2bd8.this.playlist.repeatMode = repeatMode;
					Podcast_1626919760_41ed7b2bd8.this.playlist.shuffleMode = shuffleMode;
					Podcast_1626919760_41ed7b2bd8.this.syncPlaylistWithService(Podcast_1626919760_41ed7b2bd8.this.playlist);
					Podcast_1626919760_41ed7b2bd8.this.refreshAdapter();
					Podcast_1626919760_41ed7b2bd8.this.savePlaylist();
					// Handed over again when the service had no list or the same playlist, even if
					// syncPlaylistWithService left the service alone.
					if (isAudioServicePlaylist) {
						Podcast_1626919760_41ed7b2bd8.this.audioService.setPlaylist(Podcast_1626919760_41ed7b2bd8.this
								.playlist);
						Podcast_1626919760_41ed7b2bd8.this.audioService.playerType = 2;
					}
					Podcast_1626919760_41ed7b2bd8.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast_1626919760_41ed7b2bd8.this.expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isAudioServicePlaylist = (Podcast_1626919760_41ed7b2bd8.this
						.audioService != null && (Podcast_1626919760_41ed7b2bd8.this
						.audioService.getPlaylist() == null || Podcast_1626919760_41ed7b2bd8.this.audioService
						.getPlaylist().isSamePlaylist(Podcast_1626919760_41ed7b2bd8.this.playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = Podcast_1626919760_41ed7b2bd8.this.getShuffleMode();
				Playlist loadedPlaylist = Podcast_1626919760_41ed7b2bd8_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Podcast_1626919760_41ed7b2bd8.this.playlist = loadedPlaylist;
					Podcast_1626919760_41ed7b2bd8.this.playlist.repeatMode = repeatMode;
					Podcast_1626919760_41ed7b2bd8.this.playlist.shuffleMode = shuffleMode;
					Podcast_1626919760_41ed7b2bd8.this.syncPlaylistWithService(Podcast_1626919760_41ed7b2bd8.this.playlist);
					Podcast_1626919760_41ed7b2bd8.this.refreshAdapter();
					if (isAudioServicePlaylist) {
						Podcast_1626919760_41ed7b2bd8.this.audioService.setPlaylist(Podcast_1626919760_41ed7b2bd8.this
								.playlist);
						Podcast_1626919760_41ed7b2bd8.this.audioService.playerType = 2;
					}
					Podcast_1626919760_41ed7b2bd8.this.supportInvalidateOptionsMenu();
				}
				Podcast_1626919760_41ed7b2bd8.this.hideRefreshIndicator();
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Podcast_1626919760_41ed7b2bd8.this.hideRefreshIndicator();
							return;
						default:
							return;
					}
				}
			}
		}
	}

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
	 * Redraws the list on cache status changes, reruns the sync when either cache file loads, and
	 * shows toasts for deletions of items in this list and for cache errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast_1626919760_41ed7b2bd8.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && Podcast_1626919760_41ed7b2bd8.this.playlist != null) {
					Podcast_1626919760_41ed7b2bd8.this.playlist.indexOf(uri);
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && Podcast_1626919760_41ed7b2bd8.this.playlist != null && Podcast_1626919760_41ed7b2bd8
						.this.playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast_1626919760_41ed7b2bd8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals
							("Podcast_1626919760_41ed7b2bd8_cache.dat")) {
						Podcast_1626919760_41ed7b2bd8.this.startCacheSync();
						RecyclerView.Adapter adapter = Podcast_1626919760_41ed7b2bd8.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1626919760_41ed7b2bd8.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Publishes this list through the static setter before asking the manager to write it to the
	 * JSON file; a PLAYLIST_SAVED reply changes nothing on screen.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919760_41ed7b2bd8.PlaylistManager.action.SAVE", null, this,
				Podcast_1626919760_41ed7b2bd8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919760_41ed7b2bd8_playlist.json");
		Podcast_1626919760_41ed7b2bd8_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Ignores broadcasts unless the service plays this screen's playlist. State changes redraw
	 * rows, position changes move the bar and time text, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isAudioServicePlaylist = Podcast_1626919760_41ed7b2bd8.this.isPlayingCurrentPlaylist();
			if (isAudioServicePlaylist) {
				if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
					intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast_1626919760_41ed7b2bd8.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
					if (Podcast_1626919760_41ed7b2bd8.this.progressBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
						Podcast_1626919760_41ed7b2bd8.this.progressBar.setProgress(position);
						Podcast_1626919760_41ed7b2bd8.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (message != null) {
						Podcast_1626919760_41ed7b2bd8.this.setStatusText(message);
					}
				}
			}
		}
	}
}
