/*
 * An Android activity that lists a podcast's tracks in a RecyclerView and drives playback and
 * downloads through two bound services: AudioService plays tracks and AudioCacheService keeps
 * downloaded files and saved positions. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves state, unbinds and unregisters them, so the service fields
 * are usable only between those calls. The track list is built straight from resource arrays, or,
 * when it is expandable, is loaded and expanded by the playlist manager service, whose broadcasts
 * swap in a new Playlist and hand it to the audio service. Context menu choices become play,
 * pause, stop, rewind, download, delete, share and set-as-sound actions. A background
 * CacheStatusTask brings cache entries into line with the files on disk and the service's current
 * track. Track details are fetched behind progress dialog 3 and shown in dialog 2.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.Resources;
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

import com.mivorio.dev805483.app912635.Playlist.AdvanceReason;
import com.mivorio.dev805483.app912635.Playlist.PlaylistSource;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own view click listener and the item-click, context-menu and ad listener for
 * the PlaylistAdapter2 it builds in setupAdapter.
 */
public class Podcast_1626919749_f204ae507b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	/**
	 * Context menu group ids: onCreateContextMenu puts the track index in each item's id and the
	 * action in its group, and onContextItemSelected switches on the group. The values 1 to 3 are
	 * also passed on as the sound type and used as permission request codes.
	 */
	private static final int GROUP_RINGTONE_ITEM = 1;
	private static final int GROUP_NOTIFICATION_ITEM = 2;
	private static final int GROUP_ALARM_ITEM = 3;
	private static final int GROUP_SHARE_ITEM = 4;
	private static final int GROUP_LAUNCH_ITEM = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int GROUP_DOWNLOAD_ITEM = 12;
	private static final int GROUP_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int GROUP_STREAM_ITEM = 14;
	private static final int GROUP_PLAY_ITEM = 15;
	private static final int GROUP_PAUSE_ITEM = 16;
	private static final int GROUP_STOP_ITEM = 17;
	private static final int GROUP_REWIND_ITEM = 18;
	private static final int GROUP_DELETE_ITEM = 19;

	/**
	 * Passed to AppUtils.getDisplayName to build the share text when no track can be described.
	 */
	int sourceId = -1;
	/**
	 * When false, onCreateContextMenu offers no download entries for remote tracks that are not
	 * cached.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is set once the connection arrives. cacheBindRequested is set before bindService
	 * is called, so a second onStart before the connection arrives does not bind twice. onStop
	 * clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Holds the pending sound type (1 ringtone, 2 notification, 3 alarm) and its track across the
	 * permission dialogs and the system settings round trip. A value of -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1; 
    private View infoDialogView;
    /**
     * These fields hold the text of track info dialog 2. onSaveInstanceState saves them and
     * onCreate reads them back, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist; 
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is set up or running. It is saved as "GettingTrackInfo",
	 * and onCreate treats its presence as pending track info.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last string given to the live stream task's logHtml callback. isNewHtml compares a
	 * stream URI with it to decide whether a live stream is queried again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources. It decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean lastRotation;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a request to show the refresh spinner that came before the menu item
	 * existed. refreshPending decides whether the refresh item stays in the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * Set by showTrackInfo and cleared by the OK button or a cancel of dialog 2. onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	private AdLoader adLoader;
	
	private SeekBar seekBar;
	private TextView currentTimeView;	
	private TextView trackTitleView;
	private int positionMark = -536870913;
	private int durationMark = -536870913;
	
	private int toolbarColor;
	
	/**
	 * Uses the same pattern as the cache flags: audioBindRequested guards against double binding
	 * before the connection arrives, and onStop resets both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	
	private boolean titleBlinkOn = false;
	/**
	 * Created on the main thread with the activity, so its posts run on the UI thread. Track info
	 * callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra. Either onServiceConnected or
	 * setupAdapter plays it, whichever first sees both a playlist and a bound service, and then
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Wraps the play intent in a service PendingIntent with flag 0. PendingIntents that differ
	 * only in their extras are treated as the same one, so callers pass a fresh request code
	 * (IdGenerator.next) to keep the PendingIntents for different tracks apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, description);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, and the playlist manager prefix. It also nests a PendingIntent
	 * that starts the manager's load of this podcast's saved JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.playlistId);
		}
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919749_f204ae507b_PlaylistManager.getPrefix());
		// The title extra is left out for both a null and an empty description.
		if (description != null && !description.isEmpty()) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", description);
		}
		Intent loadIntent = Podcast_1626919749_f204ae507b_PlaylistManager.createLoadIntent(context, "Podcast_1626919749_f204ae507b_playlist.json");
		// The load PendingIntent gets its own fresh request code, so it is not matched with an
		// earlier one.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			//
			//	Get the service.
			//
			ServiceBinder binder = (ServiceBinder) service;
			// The service is reached through the binder's reference. audioService is checked for
			// null below before the playlist is handed over.
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			
			// If the service holds no list, or an empty one, it takes ours. If it holds an equal
			// list (sameAs), the activity adopts the service's instance so both sides share one
			// object, and it points the adapter at it. A different list that is playing is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					//
					//	Configure the service to use our playlist.
					//
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Cache states are reconciled again now that the service's current track can be
				// compared.
				cacheStatusTask = new CacheStatusTask();
				cacheStatusTask.execute();
				
				// A track index from the launch intent takes priority over pendingAutoPlay, which
				// starts track 0. Both are cleared afterwards, so a later reconnection does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// The menu is rebuilt so that onPrepareOptionsMenu can show goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			//
			//	Get the service.
			//
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file first and then merges this podcast's own cache file
			// into it. onStart repeats the same two calls in the same order when the service is
			// already bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919749_f204ae507b_cache.dat");
			
			// The audio service is reactivated only when it is playing this activity's list.
			if (audioService != null && playlist != null) {
				if (playlist.sameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			
			// The adapter gets the cache so its rows can show the download state and the saved
			// progress.
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.execute();
		}

		// The adapter's cache reference and the ad loader are dropped when the cache service goes
		// away.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			adLoader = null;
			
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(Podcast_1626919749_f204ae507b.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each run flips the elapsed-time view between visible and invisible. The flag flips only
	 * while the view has been found. How often it runs is set by BlinkTimer.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	//
	//	Updates the seek bar with the playback position once a second while playing.
	//
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. The bar gets -1 and the label
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable posts itself again every 1000 ms only while the service reports
					// playing, so the loop stops when playback stops and must be posted again to
					// restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up once and keeps it. If the layout has no time_current view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the title even when no view is found, so onSaveInstanceState can
		// restore it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Moves the playlist's current index first, even when the method then returns early. It
	 * returns without playing when the adapter has no item at the index or the service is not
	 * bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index); 
		}
		if (audioItem == null || audioService == null) {
			return;
		}
		
		//
		//	Play the selected item.
		//
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

		// Check for saved progress.
		if (audioCacheService != null) {
			String uri = audioItem.uri;
			int progress = audioCacheService.getProgress(uri);
			// A negative value means no saved position. 0 or more asks the service to seek there,
			// for example 90000 resumes at that saved offset.
			if (progress >= 0) {
				playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
			}
		}

		startService(playIntent);
		// The title view is looked up again by the next setTrackTitle call.
		trackTitleView = null;
		// Binds again with the same intent when the connection has been lost but a service
		// reference remains.
		if (!audioBound) {
			audioBindRequested = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

	}
	
	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone is only set on a device with telephony. Each
	 * failure shows a toast. When all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}
	
	private static String getEventName() {
		// Lower-cases the literal and appends the suffix, giving "podcast_event".
		return ("Podcast").toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919749_f204ae507b_activity_title);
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
		// Reads the parent class names from a string array resource.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Acts only while the service is bound. It restarts the current list at the playlist's current
	 * index, or at 0 without a playlist. Unlike playTrackAt, it does not mark the service active
	 * or seek to a saved position.
	 */
	private void playPlaylist() {
		if (audioService != null) {
			//
			//	Start over with the current playlist.
			//
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			startService(playIntent);

			getEventName();
			getActivityTitleForAnalytics();
			// Records a play event under the "Podcast" category.
			Analytics.track("Podcast", "Play", "Podcast_1626919749_f204ae507b");
		}
	}
	
	/**
	 * Builds the share text from title, artist, album and date followed by the URI, wrapped in the
	 * listening_to string. For example, title "Ep", artist "Ann", album "Live" and no date give
	 * "Ep (Ann, Live) " plus the URI. With no title it uses the URI alone, and with neither the
	 * template gets "".
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showDate = (date != null && date.length() > 0);
				
				// The parentheses hold the present fields in the order artist, album, date,
				// separated by commas. With only a date the date follows "(" directly.
				if (showArtist || showAlbum || showDate) {
					title += " (";
					Date dateTime;
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showDate) {
							// DateParser turns the stored date string into a Date. It is formatted
							// for the current locale with abbreviated names, showing the date
							// only.
							dateTime = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (showAlbum) {
						title += album;
						if (showDate) {
							dateTime = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (showDate) {
						dateTime = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
				description = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as mounted. A read-only mount reports a different state and is
	 * treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}
	
	/**
	 * Records the pending request and then checks WRITE_EXTERNAL_STORAGE. If it is missing, either
	 * a rationale dialog is shown whose OK asks again, or the permission is requested directly.
	 * The sound type is the request code, so the answer lands in the matching case 1 to 3 of
	 * onRequestPermissionsResult. If it is already granted, setAsSound runs at once.
	 */
	private void handleStoragePermission(int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		permissionTrackIndex = trackIndex; 
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//
				//	Explain the significance of the permission in our
				//	own dialog, then ask for it again.
				//
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							//
							//	Ask user to approve again.
							//
							ActivityCompat.requestPermissions(Podcast_1626919749_f204ae507b.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
			
						// Cancel, any other button, and dismissal (below) clear the pending
						// request, so a later permission result has no track to use.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else {
			// 1 maps to ringtone, 2 to notification and 3 to alarm. Other values fall through
			// without action, but the pending request is still cleared.
			switch (soundType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case 50:
			{
				//
				//	Returning from the "Modify system settings" screen.
				//
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						//
						//	The user granted us WRITE_SETTINGS permission. Go back and
						//	ask for WRITE_EXTERNAL_STORAGE permission because that was
						//	the next step in the permission sequence.
						//
						handleStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
			
			default:
				break;
		}
		
		super.onActivityResult(request, result, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			playPlaylist();
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Reads the playlist's mode, or getShuffleMode when there is no playlist. SEQUENTIAL
			// turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
			if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the mode saved
			// in preferences by getRepeatMode, not from the playlist's field.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * WRITE_SETTINGS needs runtime approval only from API 23 (M). Below that the method returns
	 * true.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
    
    /**
     * Records the pending request and explains the need in a dialog. OK opens the system screen
     * for changing settings for this package with request code 50, which onActivityResult picks up
     * to continue with the storage permission. The context menu takes this path when
     * canWriteSettings is false, so the chain is settings, then storage, then setAsSound.
     */
    private void handleSettingsPermission(int soundType, int trackIndex) {
    	permissionRequestCode = soundType;
    	permissionTrackIndex = trackIndex;
    	
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					//
					//	Ask user to change permission to allow writing settings.
					//
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
					startActivityForResult(intent, 50); // Must change permission and come back.
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}});
	}
    
	/**
	 * One listener serves both buttons and tells them apart by the button id. Back or a touch
	 * outside reaches only the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The LocalBroadcastManager must exist before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1626919749_f204ae507b_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// True when the info dialog was showing or a fetch was running before recreation. It makes
		// loadPlaylist pass a maximum age of 0 instead of one day.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			
			// The keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
	        
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so a recreated activity does not take
		// it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// When the manager is idle, an expandable list is requested from it with a maximum age of
		// 24*60*60*1000 = 86,400,000 ms, or 0 while track info is pending. A fixed list is built
		// from the resource arrays and shown at once.
		if (!Podcast_1626919749_f204ae507b_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919749_f204ae507b_track_types, R.array.Podcast_1626919749_f204ae507b_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				boolean fullRefresh = !showingTrackInfo && !trackInfoPending;
				loadPlaylist(fullRefresh ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same path, source, modes and item class are set on the builder in
				// refreshPlaylist.
				playlistBuilder.path = "Podcast_1626919749_f204ae507b/podcast_playlist_152";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
					.withResources(this, R.array.Podcast_1626919749_f204ae507b_track_files, R.array.Podcast_1626919749_f204ae507b_track_titles, R.array.Podcast_1626919749_f204ae507b_track_descriptions, R.array.Podcast_1626919749_f204ae507b_track_types);
				resourceBuilder.source = PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else {
			// While the manager is busy, the list arrives later through PlaylistManagerReceiver.
			// refreshPending is recomputed only on a fresh start, because after recreation it came
			// from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919749_f204ae507b_track_types, R.array.Podcast_1626919749_f204ae507b_track_files);
				refreshPending = playlistExpandable;
			}
			if (Podcast_1626919749_f204ae507b_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(Podcast_1626919749_f204ae507b.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in lastRotationValue.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotationValue = rotation;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
		{
			this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);					
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(infoDialogView)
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
			break;
		}
		
		case 3:
		{
			//
			//	Progress dialog to tell user we're getting track info.
			//
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the action bar when shareActionVisible is set, and
		// otherwise removed.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while refreshPending. If a spinner was requested before
		// the menu existed, it is shown now that the item can be found.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
    @Override
	public void onDestroy() {
		// A running info fetch is cancelled, so its result cannot reach the dialogs after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
    	super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent = null;
		boolean handled = false;
		
		int menuId = menuItem.getItemId();
		switch (menuId) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		
		case R.id.refresh:
		{
			saveListPosition();
			refreshPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.track("Podcast", "Refresh", "Podcast_1626919749_f204ae507b");
			handled = true;
			break;
		}

		case R.id.share:
		{
			String description = "";
			// Share prefers the service's current track title plus its URI. Next comes the
			// playlist's current item through describeTrack, and last the app's display name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				// The no_track placeholder text is not treated as a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getDisplayName(this, sourceId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			break;
		}
		
		// The repeat items need a playlist to be handled. The shuffle items do not, and leave
		// handled false.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
		{
			boolean showToast = true;
			// Opens the episode screen at the current index only when the service is playing this
			// list and an index is set. The list is passed through the manager's static
			// current-playlist slot. Otherwise a toast says there is no current track.
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaying && currentIndex != -1) {
					showToast = false;
					intent = new Intent(this, Podcast_1626919749_f204ae507b_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast_1626919749_f204ae507b_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (showToast){
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		}

		if (intent != null) {
			startActivity(intent);
			handled = true;
		}

		return (handled || super.onOptionsItemSelected(menuItem));
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			//
			//	Read value from playlist, or service, if present.
			//
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private RepeatMode getRepeatMode() {
		// Reads the mode name from the shared preferences file. If it is missing the mode is OFF.
		// valueOf throws IllegalArgumentException for a name that is not a RepeatMode.
		String name = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
		return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
	}
	
	/**
	 * Applies the mode to the service and the playlist, then saves it with commit, which writes
	 * synchronously, so getRepeatMode sees it right away.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null){
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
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
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty message changes the mode without a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list is changed separately only when it is a different object. When it is
		// the same instance, the change above already covered it.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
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
	
	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause, so restoreListPosition can scroll
		// back to it.
		saveListPosition();
		lastRotation = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoDialogView != null) {
				//
				//	Title.
				//
				TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				
				//
				//	Artist.
				//
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistRule = infoDialogView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				//
				//	Album.
				//
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumRule = infoDialogView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				//
				//	Year.
				//
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearRule = infoDialogView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				//
				//	Shoutcast.
				//
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				//
				//	Description.
				//
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionRule = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						//
						//	Have to give TextView time to prepare for scrolling.
						//
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Restores the scroll offset saved by onSaveInstanceState.
									// showTrackInfo resets it to 0 for a new track.
									scrollView.scrollTo(0, trackInfoScrollY);
							   }
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem playlistItem = trackInfoItem;
			if (playlistItem != null) {
				if (playlistItem.streamInfo.isLive()) {
					//
					//	Live streams are a special case.
					//
					if (!isNewHtml(playlistItem.uri)) {
						trackInfoItem = playlistItem;
						showTrackInfo(playlistItem, TrackInfo2.empty());
					}
					else {
						final TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void handleTrackInfo(final AudioItem audioItem, TrackInfo2 trackInfo) {
								// A non-empty result clears lastBadHtml, so the stream is queried
								// again next time. A null result becomes TrackInfo2.empty(). Both
								// checks compare by reference with TrackInfo2.empty().
								if (trackInfo != null) {
									if (trackInfo != TrackInfo2.empty()) {
										lastBadHtml = "";
									}
								}
								if (trackInfo == null) {
									trackInfo = TrackInfo2.empty();
								}
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void logHtml(String html) {
								lastBadHtml = html;
							}
						};

						trackInfoItem = playlistItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener, playlistItem);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(playlistItem.uri);
					}
				}
				else {
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void handleTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}

						@Override
						public void logHtml(String uri) {
						}
					};
					
					trackInfoItem = playlistItem;
					if (playlistItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener, playlistItem);
						trackInfoTask = assetInfoTask;
						try {
							String path = playlistItem.uri;
							// A non-empty playlist folder is put in front of the asset name, for
							// example folder "pod" and URI "a.mp3" open "pod/a.mp3".
							String filePath = playlist.folder;
							if (filePath != null && !"".equals(filePath)) {
								path = filePath + "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(playlistItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener, playlistItem);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(playlistItem.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaying && currentIndex != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * The fetch fields are cleared at once. The dialog work is posted to the UI thread: it removes
	 * the progress dialog, builds the title and stream status text, and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					//
					//	Dialog may have been created while we were
					//	fetching data.
					//
					removeDialog(3);
					// Stream info adds its description below the title after a blank line. It then
					// lists online status, current and total listeners, peak, maximum and bitrate,
					// one per line, using the system line separator.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getDescription();
						}
						else {
							trackInfoTitle = track.title;
						}
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	
	}
	
	/**
	 * Returns true for a non-null string that differs from lastBadHtml and false for null. For
	 * example, with lastBadHtml null, any non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (audioCacheService != null) {
			// Tracks that play without a download (not remote, local, or already cached) get
			// playback entries. Remote tracks without a cached file get download and stream
			// entries.
			if (audioItem == null || !audioItem.isRemote() || audioItem.isLocal() || audioCacheService.hasCachedFile(audioItem.uri)) {
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingAt(index);
				}
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is the one playing in the Playing state. For
				// example, a paused current track gets Play and Stop, plus Rewind when its
				// position is above 0. Pause needs Playing or Preparing.
				if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(GROUP_PLAY_ITEM, index, 0, R.string.audio_context_menu_play); 
				}
				if (isPlaying) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) { 
						menu.add(GROUP_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) { 
						menu.add(GROUP_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0) { 
					menu.add(GROUP_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
				}
				
				if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri)) {
					menu.add(GROUP_DELETE_ITEM, index, 0, R.string.audio_context_menu_delete);
				}
			}
			else {
				if (downloadEnabled) {
					CacheItem.CacheState downloadState = audioCacheService.getStatus(audioItem.uri);
					// Download is possible unless the item is queued, downloading, downloaded or
					// playing. Download-and-play is also hidden while the item is streaming.
					boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						boolean isStreaming = audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.STREAMING;
						if (!isStreaming) {
							menu.add(GROUP_DOWNLOAD_AND_PLAY_ITEM, index, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_download);
					}
				}
				
				boolean isDownloading = audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading) {
					menu.add(GROUP_CANCEL_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_cancel_download);
				}
				
				CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
				// Stream is offered unless the item is streaming, downloading, downloaded or
				// playing, so a queued item can still be streamed.
				boolean canStream = streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(GROUP_STREAM_ITEM, index, 0, R.string.audio_context_menu_stream);
				}
				
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingAt(index);
				}
				// For remote rows, Pause and Stop follow the service's live state rather than the
				// playlist's stored playbackState.
				if (isPlaying && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
				}
				if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(GROUP_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
				}
			}
		}
		
		if (shareMenuEnabled) {
			menu.add(GROUP_SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 means the item was not added with a track index, so it goes to the base
		// class.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
		case GROUP_RINGTONE_ITEM:
			if (ringtoneMenuEnabled) {
				// Sound types first ask for the system settings permission when it is missing, and
				// otherwise go straight to the storage permission.
				if (canWriteSettings()) {
					handleStoragePermission(1, index);
				}
				else {
					handleSettingsPermission(1, index);
				}
			}
			break;
			
		case GROUP_NOTIFICATION_ITEM:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(2, index);
				}
				else {
					handleSettingsPermission(2, index);
				}
			}
			break;

		case GROUP_ALARM_ITEM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(3, index);
				}
				else {
					handleSettingsPermission(3, index);
				}
			}
			break;

		case GROUP_LAUNCH_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Dialog 3's onPrepareDialog reads trackInfoItem to start the fetch, so it
					// must be set before showDialog.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case GROUP_SHARE_ITEM:
			if (shareMenuEnabled) {
				String description = "";
				Intent intent = null;
				AudioItem audioItem = null;

				if (playlist != null) {
					audioItem = playlist.getItem(index);

					if (audioItem != null) {
						description = describeTrack(audioItem);

						if (description.length() == 0) {
							description = getString(R.string.listening_to, AppUtils.getDisplayName(this, sourceId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}	    	
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent); 
				}
			}
			break;

		case GROUP_DOWNLOAD_AND_PLAY_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				// A null, local or live item is ignored but still reported as handled. Otherwise a
				// PendingIntent that plays this track is given to the bound cache service, or sent
				// with a DOWNLOAD intent with autoplay when the service is not bound.
				if (audioItem == null || !audioItem.isRemote() || audioItem.streamInfo.isLive()) {
					return true;
				}
				Intent intent;
				String description = audioItem.title;
				int requestCode = IdGenerator.next();

				PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, description, requestCode);
				if (pendingIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);

						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.track("Podcast", "Play", "Podcast_1626919749_f204ae507b");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case GROUP_DOWNLOAD_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				// Uses the same filter as download-and-play. Without a bound cache service the
				// request goes out as a DOWNLOAD intent with autoplay set to false.
				if (audioItem == null || !audioItem.isRemote() || audioItem.streamInfo.isLive()) {
					return true;
				}
				Intent intent;
				if (audioCacheService == null) {
					intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(intent);
				}
				else {
					audioCacheService.download(audioItem.uri, false);
				}
			}
			break;
			
		case GROUP_CANCEL_DOWNLOAD_ITEM:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case GROUP_PLAY_ITEM:
		// Play and Stream are both handled by playTrackAt.
		case GROUP_STREAM_ITEM:
		{
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.track("Podcast", "Play", "Podcast_1626919749_f204ae507b");
			break;
		}
			
		case GROUP_DELETE_ITEM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService == null) {
						// Without a bound cache service the delete is sent as a DELETE intent, and
						// otherwise it is done directly.
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						audioCacheService.deleteFile(audioItem.uri);
					}
				}
			}
			break;
			
		case GROUP_PAUSE_ITEM:
			// Pause and stop are forwarded only when this row is the one the service is playing
			// from this list. Other rows are ignored.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingAt(index);
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

		case GROUP_STOP_ITEM:
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingAt(index);
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		
		case GROUP_REWIND_ITEM:
			// For the row being played the service seeks to 0 and the saved position is reset. For
			// other rows only the saved position is reset. The rows are redrawn when anything
			// changed.
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingAt(index);
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					}
					needRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(index), 0);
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

		default:
			return super.onContextItemSelected(menuItem); 
		}

		return true;
	}
	
	/**
	 * The first call creates the adapter with this activity as its three listeners. Later calls
	 * swap in the playlist, and the cache when it is bound.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter2 adapter = new PlaylistAdapter2(Podcast_1626919749_f204ae507b.this, Podcast_1626919749_f204ae507b.this, Podcast_1626919749_f204ae507b.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919749_f204ae507b);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		restoreListPosition();
		
		// A pending auto-play runs only when the service is preparing, or is paused while holding
		// a different list. The flags are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Asks the manager to load this podcast's JSON file, passing the maximum age in milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.LOAD", null, this, Podcast_1626919749_f204ae507b_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919749_f204ae507b_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Places a builder-made playlist, built without withResources, in the manager's
	 * current-playlist slot. It then asks the manager to expand the resource arrays and save
	 * afterwards, and shows the spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the
	 * spinner again.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919749_f204ae507b_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Podcast_1626919749_f204ae507b/podcast_playlist_152";
		playlistBuilder.source = PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b_Episode";
		Podcast_1626919749_f204ae507b_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919749_f204ae507b_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919749_f204ae507b_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919749_f204ae507b_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919749_f204ae507b_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919749_f204ae507b_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	private void restoreListPosition() {
		// getPreferences uses a preferences file private to this activity. A missing "listIndex"
		// scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// The result is -1 when no row is fully visible, for example when one tall row fills
			// the screen, and it is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				//
				//	Saving -1 is a little strange so reset to 0.
				//
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Podcast_1626919749_f204ae507b_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		lastRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrolledView = infoDialogView.findViewById(R.id.scrollview);
			if (scrolledView != null) {
				trackInfoScrollY = scrolledView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1626919749_f204ae507b_cache.dat");
		}
		
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so each start and stop pair registers it once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast_1626919749_f204ae507b_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		} 
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		
		// The cache contents are written through the static helper before the service is unbound
		// and the field cleared.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped and looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * Shows the spinner through the refresh item's action view when the item exists. Otherwise it
	 * sets progressPending, so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private void showRefreshAction() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressPending = pending;
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/**
	 * Places this list in the manager's static current-playlist slot before sending the SAVE
	 * request for the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.action.SAVE", null, this, Podcast_1626919749_f204ae507b_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919749_f204ae507b_playlist.json");
		Podcast_1626919749_f204ae507b_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int actionColor) {
		// A primary color of -1 leaves the previous toolbar color in place.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}
	
	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as not a phone. A
	 * missing manager counts as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onItemClick(final int index) {
		// Negative indexes are ignored. Otherwise the episode screen opens for the row, with the
		// list passed through the manager's static slot, and AdManager does the launch.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(Podcast_1626919749_f204ae507b.this, Podcast_1626919749_f204ae507b_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1626919749_f204ae507b_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(Podcast_1626919749_f204ae507b.this, new IntentLauncher(Podcast_1626919749_f204ae507b.this, intent));
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the URI is in this list.
	 * LOADED for either of this screen's cache files also runs the cache reconciliation again.
	 * ERROR shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = null;
			String toastText = null;
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOf(fromUri) != -1) {
							Toast.makeText(Podcast_1626919749_f204ae507b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919749_f204ae507b_cache.dat")) {
						loadCacheStatus();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				toastText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (toastText != null && toastText.length() > 0) {
					Toast.makeText(Podcast_1626919749_f204ae507b.this, toastText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this list. A state change redraws
	 * the rows, a position change moves the seek bar and updates the time label, and an error
	 * message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int seekPosition = 0;

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * PLAYLIST_LOADED records whether the service holds no list or an equal one, and takes the
	 * manager's list with the saved repeat and shuffle modes. It then hands the list to the
	 * service, sets up the adapter and saves the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().sameAs(playlist)) {
						isPlaying = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1626919749_f204ae507b_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Breaking out of the labelled block skips the handover to the service and
					// goes straight to setupAdapter.
					handOver: if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							// A service list that neither matches nor is the same list means
							// playback of another list. The loaded list is then not pushed to the
							// service; it is still set up and saved.
							if (!servicePlaylist.matches((Object) playlist)) { 
								if (!servicePlaylist.sameAs(playlist)) {
									break handOver;
								}
								// Finds the new list's index for the service's track. The
								// service's index is reused when the service list's item there is
								// the service's current item. Otherwise the new list is searched
								// by item, then by URI. For example, if the service's current item
								// is found at 5, the new list's index becomes 5. If the result is
								// -1, the index is left as it was.
								int serviceTrackIndex = servicePlaylist.getCurrentIndex();
								int playlistTrackIndex = -1;
								boolean indexOk = false;
								if (serviceTrackIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
									//
									//	The servicePlaylist already points to the track that
									//	the audioService is playing.
									//
									indexOk = true;
								}
								if (!indexOk) {
									//
									//	AudioService may have loaded playlist from saved status.
									//
									AudioItem serviceAudioItem = audioService.getCurrentItem();
									if (serviceAudioItem != null) {
										playlistTrackIndex = playlist.indexOf(serviceAudioItem);
										if (playlistTrackIndex == -1) {
											//
											//	Loaded playlist may have different title?
											//
											playlistTrackIndex = playlist.indexOf(serviceAudioItem.uri);
										}
									}
								}
								else {
									playlistTrackIndex = serviceTrackIndex;
								}
								if (playlist.isValidIndex(playlistTrackIndex)) {
									playlist.setCurrentIndex(playlistTrackIndex);
								}
							}
							// The playback state is copied so the rows show the service's state.
							playlist.playbackState = audioService.getPlaybackState();
						}
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					setupAdapter();
					savePlaylist();
					// Uses the flag taken before the swap: when the service had no list or an
					// equal one, it gets the new list again after the adapter is set up.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().sameAs(playlist)) {
						isPlaying = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1626919749_f204ae507b_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					boolean serviceUpdated = true;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							if (!servicePlaylist.matches((Object) playlist)) { 
								if (!servicePlaylist.sameAs(playlist)) {
									// As in the LOADED branch, a foreign service list only skips
									// the service update; the adapter still gets the new list.
									serviceUpdated = false;
								}
								else {
									int serviceTrackIndex = servicePlaylist.getCurrentIndex();
									int playlistTrackIndex = -1;
									boolean indexOk = false;
									if (serviceTrackIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
										//
										//	The servicePlaylist already points to the track that
										//	the audioService is playing.
										//
										indexOk = true;
									}
									if (!indexOk) {
										//
										//	AudioService may have loaded playlist from saved status.
										//
										AudioItem serviceAudioItem = audioService.getCurrentItem();
										if (serviceAudioItem != null) {
											playlistTrackIndex = playlist.indexOf(serviceAudioItem);
											if (playlistTrackIndex == -1) {
												//
												//	Loaded playlist may have different title?
												//
												playlistTrackIndex = playlist.indexOf(serviceAudioItem.uri);
											}
										}
									}
									else {
										playlistTrackIndex = serviceTrackIndex;
									}
									if (playlist.isValidIndex(playlistTrackIndex)) {
										playlist.setCurrentIndex(playlistTrackIndex);
									}
								}
							}
							if (serviceUpdated) {
								playlist.playbackState = audioService.getPlaybackState();
							}
						}
						if (serviceUpdated) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					
					setupAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			
			else if ("com.mivorio.dev805483.app912635.Podcast_1626919749_f204ae507b.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf. Only ERROR_EXPANDING hides the spinner.
				String codeString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (codeString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(codeString);
					switch (status) {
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
	
	private void loadCacheStatus() {
		// Starts a new reconciliation run and stores it in cacheStatusTask, which onStop cancels.
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute();
		}
	}
	
	/**
	 * True only when both a playlist and a service exist and the service's list is sameAs this
	 * one. It gates the audio receiver and the prev and next buttons.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			playingPlaylist = playlist.sameAs(audioService.getPlaylist());
		}
		return playingPlaylist;
	}

	/**
	 * doInBackground walks the playlist off the UI thread and brings each cache entry into line
	 * with the files on disk and the service's playback state. It returns whether anything
	 * changed, and onPostExecute redraws the rows on the UI thread unless the task was cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The cache service is read into a local once, so the field being cleared by onStop
			// does not affect this run.
			AudioCacheService audioCacheService = Podcast_1626919749_f204ae507b.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean canDownload = NetworkState.isDownloadAllowed();
				String uri = null;
				if (audioService != null) {
					boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
					AudioItem serviceCurrentItem = null;
					if (isPlaying) {
						serviceCurrentItem = audioService.getCurrentItem();
					}
					else {
						serviceCurrentItem = AudioItem.empty();
					}
					CacheItem audioCacheItem = null;
					int size = playlist.size();
					boolean queuedItem;
					boolean currentItem;
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.uri;

						currentItem = audioItem.isSameTrack(serviceCurrentItem);

						// A retained entry whose file is missing is released. A downloaded entry
						// that is not retained becomes retained when its file exists, and is reset
						// to NONE otherwise. A null or empty fileKey counts as a missing file.
						if (audioCacheService.isInCache(uri)) {
							audioCacheItem = audioCacheService.getCacheItem(uri);
							// A retained entry stays retained only with its file present;
							// otherwise it is released.
							if (audioCacheItem.retained) {
								boolean availableIfRetained = false;
								if (audioCacheService != null && audioCacheItem.fileKey != null && audioCacheItem.fileKey.length() > 0) {
									if (new File(audioCacheService.getFilePath(audioCacheItem.fileKey)).exists()) {
										availableIfRetained = true;
									}
								}
								if (!availableIfRetained) {
									audioCacheService.setRetained(uri, false);
									changed = true;
								}
							}
							else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean availableIfRetained = false;
								if (audioCacheService != null && audioCacheItem.fileKey != null && audioCacheItem.fileKey.length() > 0) {
									if (new File(audioCacheService.getFilePath(audioCacheItem.fileKey)).exists()) {
										availableIfRetained = true;
									}
								}
								if (availableIfRetained) {
									audioCacheService.setRetained(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState audioCacheState = audioCacheItem.state;
							// Queued entries start downloading only when NetworkState allows
							// downloads and the item is remote and not live.
							queuedItem = (canDownload && audioCacheState == CacheItem.CacheState.QUEUED);
							if (queuedItem) {
								if (audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
									audioCacheService.download(audioItem.uri, false);
								}
							}
							else {
								// An entry marked PLAYING or STREAMING becomes STOPPED when the
								// service is on another list or this row is not the service's
								// current track.
								boolean isStreaming = (audioCacheState == CacheItem.CacheState.STREAMING);
								boolean isPlaying2 = (audioCacheState == CacheItem.CacheState.PLAYING);
								if (isPlaying2 || isStreaming) {
									//
									//	Items that are no longer the current track are marked stopped.
									//
									if (!isPlaying || !currentItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						
						// The service's current track is set to STREAMING or PLAYING while the
						// service plays, and to PAUSED while it is paused. Other service states
						// leave the entry unchanged.
						if (isPlaying && currentItem) {
							//
							//	Mark the current track as streaming, playing
							//	or paused to match the service.
							//
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the file checks run. Entries that are
					// retained with their file present, and entries in any state other than
					// DOWNLOADED, are skipped before changed is set.
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						uri = audioItem.uri;
						if (audioCacheService.isInCache(uri)) {
							CacheItem audioCacheItem = audioCacheService.getCacheItem(uri);
							if (audioCacheItem.retained) {
								boolean availableIfRetained = false;
								if (audioCacheService != null && audioCacheItem.fileKey != null && audioCacheItem.fileKey.length() > 0) {
									if (new File(audioCacheService.getFilePath(audioCacheItem.fileKey)).exists()) {
										availableIfRetained = true;
									}
								}
								if (availableIfRetained) {
									continue;
								}
								audioCacheService.setRetained(uri, false);
							}
							else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean availableIfRetained = false;
								if (audioCacheService != null && audioCacheItem.fileKey != null && audioCacheItem.fileKey.length() > 0) {
									if (new File(audioCacheService.getFilePath(audioCacheItem.fileKey)).exists()) {
										availableIfRetained = true;
									}
								}
								if (availableIfRetained) {
									audioCacheService.setRetained(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							changed = true;
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread, so it can redraw the list directly.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
