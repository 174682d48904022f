/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. Service events arrive as
 * local broadcasts and are mirrored onto the seek bar, time labels and title, but only while the
 * service holds the same playlist as this screen. When the track resources are expandable, the
 * playlist is built by starting Audio483645_PlaylistManager with LOAD, EXPAND or SAVE intents; its
 * broadcasts report the result, and the playlist object itself passes through the manager's static
 * current-playlist holder. Shuffle and repeat modes persist in shared preferences. A per-track
 * context menu can share a track, show its track info, start cache downloads, or set the track as
 * a ringtone, notification or alarm sound after the write-settings and storage permissions are
 * granted.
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback. Nearly all state sits in instance fields that onStart, onServiceConnected
 * and the receivers refresh from the bound service.
 */
public class Audio483645 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener, 
	PlaylistAdapter2.AdLoadListener,
	PlaylistAdapter2.AdStateListener {
	
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build the
	 * info dialog or the indeterminate progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending sound-setting action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" check passes for
	 * this activity.
	 */
	private static ParentChecker themeHelper = new ParentChecker();
	
	/**
	 * Mirrors AudioService broadcasts onto the controls. It is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Any broadcast is dropped unless the bound service holds the playlist shown here, so
        	// playback started from another list never changes this screen.
        	if (!isPlayingCurrentPlaylist()) {
        		return;
        	}
        	if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
        		String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        		intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        		// valueOf throws if the STATE extra is missing or is not the exact name of a
        		// PlaybackState constant, so the sender must put the constant name.
        		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        		switch (state) {
        		// Preparing resets the display for a new track: title from the service, seek bar
        		// and current time back to zero, pause button shown and the time label held
        		// steady.
        		case Preparing:
        			if (audioService != null) {
        				String nowPlayingText = audioService.getNowPlayingText();
        				setTrackTitle(nowPlayingText);
        			}
        			updatePlayPauseButtons(true);
        			// Despite its name, startTimeBlink stops any blinking and forces the
        			// current-time label visible.
        			startTimeBlink();
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setCurrentTime("0:00");
        			break;
        		case Playing:
        			refreshPlayerUi();
        			updatePlayPauseButtons(true);
        			startTimeBlink();
        			break;
        		// Paused makes the current-time label blink; Playing and Stopped call
        		// startTimeBlink, which ends the blinking.
        		case Paused:
        			updatePlayPauseButtons(false);
        			if (blinker != null) {
        				blinker.start();
        			}
        			break;
        		case Stopped:
        			// seekBar is nulled in onStop, so it is looked up again before being reset.
        			if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
            		setCurrentTime("0:00");
        			updatePlayPauseButtons(false);
        			startTimeBlink();
        			// The title is blanked only when it isn't already the "no track" text, so that
        			// text survives a stop.
        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle("");
        			}
        			break;
        		default:
        			break;
        		}
        		// Redraws the rows after every state change so the list reflects the new state of
        		// the current track.
        		RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        		if (recyclerAdapter != null) {
        			recyclerAdapter.notifyDataSetChanged();
        		}
        	} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			// The position is in the same units the seek bar uses, since refreshPlayerUi
        			// sets the bar's maximum from the service's getDuration.
        			int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			String time = TimeFormatter.formatTime(position);
        			setCurrentTime(time);
        		}
        	} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
        		String nowPlayingText = null;
        		// A non-empty text is shown unless the service is stopped and the title isn't
        		// already the "no track" text, in which case the title is blanked. A missing or
        		// empty text shows the "no track" string.
        		if (nowPlaying != null && nowPlaying.length() != 0) {
        			nowPlayingText = nowPlaying;
        			if (audioService != null) {
        				AudioService.PlaybackState state = audioService.getPlaybackState();
	            		if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            			nowPlayingText = "";
	            		}
        			}
        		} else {
        			nowPlayingText = getString(R.string.no_track);
        		}
        		setTrackTitle(nowPlayingText);
        	} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
        		// Errors take the title slot; a broadcast without a message leaves the title
        		// unchanged.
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
	
	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio483645_PlaylistManager. The new playlist itself is fetched from the manager's static
	 * holder, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		boolean playerTaskStarted = true;
        		// Because && binds tighter than ||, this is false only when there is no service or
        		// the service holds a different playlist. With a bound service holding nothing or
        		// the same playlist, it stays true. It is computed against the old playlist field,
        		// before the replacement below.
        		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        			playerTaskStarted = false;
        		}
    			// The modes are read before the playlist field is replaced, and are then copied
    			// onto the loaded playlist, so the stored modes win over whatever the loaded file
    			// held.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			// The manager publishes its result here; when it is null the broadcast changes
    			// nothing on screen.
    			Playlist existingPlaylist = Audio483645_PlaylistManager.getCurrentPlaylist();
    			if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Maps the service's current track into the new playlist and hands it to the
					// service before the list is redrawn.
					syncServicePlaylist(playlist);
					
    				refreshList();
    				updateShuffleIcon(getShuffleMode());
    				updateRepeatIcon(getRepeatMode());
    				// A loaded playlist is written back through the manager's SAVE action.
    				savePlaylistToDisk();
    				if (playerTaskStarted) {
    					audioService.setPlaylist(playlist);
    	                audioService.startPosition = 0;
    				}
                    refreshPlayerUi();
                    if (audioService != null) {
            			// After a load, a paused session of this playlist gets its blinking time
            			// label back, because refreshPlayerUi doesn't start blinking on its own.
            			if (isPlayingCurrentPlaylist()) {
            				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        		            	if (blinker != null) {
        		            		blinker.start();
        		            	}
                			}
                		}
                    }
    			}
        	} else if ("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// A failed load falls back to expanding the playlist from the track resources,
        		// which starts the refresh animation.
        		expandPlaylist();
        	} else if ("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same handling as PLAYLIST_LOADED except that nothing is saved here, since
        		// expandPlaylist asks the manager to save after expanding, and the refresh
        		// animation is stopped even when no playlist came back.
        		boolean playerTaskStarted = true;
        		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        			playerTaskStarted = false;
        		}
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist existingPlaylist = Audio483645_PlaylistManager.getCurrentPlaylist();
    			if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
    				refreshList();
    				updateShuffleIcon(getShuffleMode());
    				updateRepeatIcon(getRepeatMode());
    				if (playerTaskStarted) {
    					audioService.setPlaylist(playlist);
    	                audioService.startPosition = 0;
    				}
    			}
    			stopRefreshAnimation();
        	} else if ("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
        		if (statusString != null) {
        			// valueOf throws for a status string that isn't a PlaylistStatus constant
        			// name.
        			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        			switch (status) {
            		// Only an expansion failure needs handling here: it stops the refresh
            		// animation that expandPlaylist started.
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
	 * Background color set on the music controls by onToolbarSwatchReady.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the "no track" string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every use checks it for null
     * first.
     */
    private AudioService audioService;
	/**
	 * Set only when cacheConnection connects. Cache actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private CacheSyncTask cacheTask;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Obtained in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheServiceListener serviceCallback;
	private View trackInfoView;
	
	private boolean cacheBound;
	/**
	 * True when the track resources need expansion by the playlist manager. This enables the
	 * refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean startOnLoad;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
 	/**
 	 * Records a refresh animation requested before the refresh menu item existed;
 	 * onCreateOptionsMenu starts it then.
 	 */
 	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Null before the menu is built, or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The playlist shown in the list. After onServiceConnected it may be the same object the
	 * service holds.
	 */
	private Playlist playlist;
    
    /**
     * Sound-setting action kept across permission screens: 1 ringtone, 2 notification, 3 alarm, -1
     * none. pendingTrack holds the track position, -1 when unset.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Resource id passed to AppUtils.getDisplayName for the fallback share text.
     */
    int defaultArtRes = -1;
    
    /**
     * True while the info dialog is open. It is saved across recreation and makes onCreate load
     * the cached playlist with a zero age threshold.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
     * a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream URL compared by isDifferentFromLastBad; a matching URL skips the fetch and
     * shows empty info. It is volatile, so a write made on another thread is visible to readers
     * here.
     */
    volatile String lastBadHtml;
    
    /**
     * Values shown by the info dialog. onPrepareDialog reads them and onSaveInstanceState keeps
     * them; an empty or null field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so repeated shuffle or repeat toggles replace its text rather
	 * than queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB color with alpha 0xDF over white; applyThemeColors replaces it from the toolbar theme
	 * or the swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connection; serviceBinding is set when bindService is called so
	 * onStart doesn't bind again while a connection is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareOption = true;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that constructs the activity. It is used to post dialog work so it
	 * runs after onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * by onServiceConnected or refreshList, whichever finds both the playlist and the service
	 * first.
	 */
	private int pendingAutoPlay = -1;

	/**
	 * Request codes 1 to 3 are the pendingType values that showConfirmDialogWithPermission passes
	 * to requestPermissions. A grant carries out setAsSound for pendingTrack with the matching
	 * sound type. The pending fields are cleared afterwards in every case, including codes handed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}
	
	/**
	 * headerColor -1 means the accent is taken from the toolbar theme's foreground color; if the
	 * theme has no toolbar theme, accentColor keeps its previous value. The secondary color starts
	 * as the accent and is replaced when a toolbar theme is present.
	 */
	private void applyThemeColors(int headerColor) {
		if (headerColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				headerColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				accentColor = headerColor;
			}
		} else {
			accentColor = headerColor;
		}
		
		// The secondary color is derived from the toolbar theme when one is set.
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}
		
		// Play, pause, prev, next and both time labels take the accent color; the shuffle and
		// repeat indicators take the secondary color until updateShuffleIcon or updateRepeatIcon
		// tints an active mode with the accent.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
		
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Runs on return from the system write-settings screen. The outcome is judged by
	 * canWriteSettings rather than resultCode: when granted with a pending action, it moves on to
	 * the storage-permission step; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
		        	showConfirmDialogWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Builds a 'now playing' string from title, artist, and album.
	 * It also appends the source URI if available.
	 * @return The now playing string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Parts are joined as "title (album, artist, year)" with absent parts skipped; an item
		// without a title yields its uri alone.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0 ? true : false;
				boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with all three empty it is just "Song".
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;							
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// A URL item gets its uri appended after a space, e.g. "Song (Band) " followed by
				// the uri.
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The assembled text becomes the argument of the listening_to format string, which gives
		// the returned string its wording.
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	@Override
	public void onClick(View view) {
		int viewId;
		
		if (view == null) {
			return;
		}
		viewId = view.getId();
		
		// Each control is told apart by its view id; a click on any other view does nothing here.
		if (viewId == R.id.play) {
			//PLAY BUTTON
			if (audioService != null) {
				// The shown playlist is pushed to the service before play, so Play always starts
				// this screen's list at its current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio483645");
			}
		} else if (viewId == R.id.pause) {
			//PAUSE BUTTON
			if (audioService != null) {
				Intent intent;
				
				// Pause and Stop only send the service action; the UI updates when the service
				// broadcasts its new state.
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			//STOP BUTTON
			if (audioService != null) {
				Intent intent;
				
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			//PREV BUTTON
			if (isPlayingCurrentPlaylist()) {
				Intent intent;
				
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	        		if (recyclerAdapter != null) {
	        			recyclerAdapter.notifyDataSetChanged();
	        		}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			//NEXT BUTTON
			if (isPlayingCurrentPlaylist()) {
				Intent intent;
				
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
	        		RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	        		if (recyclerAdapter != null) {
	        			recyclerAdapter.notifyDataSetChanged();
	        		}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			//SHUFFLE INDICATOR
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, saves the choice and
			// shows a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			//REPEAT INDICATOR
    		Playlist.RepeatMode repeatMode = getRepeatMode();
    		// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
    		// toast naming each step.
    		switch (repeatMode) {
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
	 * Row taps play the tapped track through playTrack and log a play event.
	 */
	@Override
	public void onTrackSelected(final int position) {
		//If we're handed an invalid position, just return.
        if (position < 0) {
        	return;
        }
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio483645");
    }
	
	/**
	 * The group id of each entry encodes the action and the item id carries the track position;
	 * onContextItemSelected decodes both. The info entry needs a non-null item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
		    if (playlist.isValidIndex(position)) {
		    	AudioItem item = playlist.getItem(position);
		    	if (item != null) {
		    		menu.setHeaderTitle(item.title);
			        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    	} else {
		    		menu.setHeaderTitle(R.string.audio_context_menu_title);
		    	}
		        if (canSetRingtone && hasTelephony()) {
			        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			    }
		        if (canSetNotification) {
			        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			    }
		        if (canSetAlarm) {
		        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		        }
		        if (canShare) {
			        menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
		    }
		}
	}
	
	/**
	 * The item id is the track position and the group id picks the action. Handled groups return
	 * true even when their preconditions fail and nothing happens; unknown groups or an id of -1
	 * go to super.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
		        if (canSetRingtone) {
        			// Setting a sound first needs write-settings access (Android M and later),
        			// then the storage permission handled in showConfirmDialogWithPermission.
        			if (canWriteSettings()) {
	        			showConfirmDialogWithPermission(1, trackIndex);
	        		} else {
	        			requestWriteSettingsPermission(1, trackIndex);
	        		}
		        }
				break;
			case 2:
		        if (canSetNotification) {
        			if (canWriteSettings()) {
	        			showConfirmDialogWithPermission(2, trackIndex);
	        		} else {
	        			requestWriteSettingsPermission(2, trackIndex);
	        		}
				}
				break;
			case 3:
		        if (canSetAlarm) {
        			if (canWriteSettings()) {
	        			showConfirmDialogWithPermission(3, trackIndex);
	        		} else {
	        			requestWriteSettingsPermission(3, trackIndex);
	        		}
				}
				break;
			case 4:
		        if (canShare) {
		    		// Share sends a plain-text ACTION_SEND built from the selected track's
		    		// now-playing text.
		    		Intent intent = null;
		    		if (playlist != null) {
				        AudioItem currentItem = playlist.getItem(trackIndex);
				        if (currentItem != null) {
				    		String message = buildNowPlayingText(currentItem);
				    		if (message.length() == 0) {
				            	message = getString(R.string.listening_to, AppUtils.getDisplayName(this, defaultArtRes));
				            }
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		String shareBody = message;
				    		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
			//Menu for info
			case 6:
			    if (playlist != null) {
			        AudioItem currentItem = playlist.getItem(trackIndex);
			        if (currentItem != null) {
			        	// pendingItem is set before showDialog because onPrepareDialog for the
			        	// progress dialog reads it to start the fetch.
			        	pendingItem = currentItem;
			        	showDialog(DIALOG_TRACK_INFO_PROGRESS);
			        }
			    }
				break;
			//Download and play when done
			case 11:
				if (playlist != null) {
				    AudioItem currentItem = playlist.getItem(trackIndex);
				    // Download-and-play accepts only downloadable items that aren't live streams.
				    if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLiveStream()) {
				    	// The play intent, targeting this track, playlist id and manager prefix,
				    	// is wrapped in a PendingIntent for the cache service to fire when the
				    	// download finishes. A second PendingIntent reloads the saved playlist
				    	// file. Each takes a fresh request code from IdGenerator, so the two don't
				    	// share one PendingIntent.
				    	int playRequestId = IdGenerator.nextId();
				    	Playlist addPlaylist = playlist;
				    	String title = currentItem.title;
				    	Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
				    	playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
				    	playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				    	if (addPlaylist != null) {
				    		playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", addPlaylist.id);
				    	}
				    	playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483645_PlaylistManager.getActionPrefix());
				    	if (title != null && !title.isEmpty()) {
				    		playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
				    	}
				    	Intent loadIntent = Audio483645_PlaylistManager.createLoadIntent(this, "Audio483645_playlist.json");
				    	PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
				    	playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
				    	PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
				    	if (pendingPlayIntent != null) {
				    		// A bound cache service is called directly; otherwise
				    		// AudioCacheService is started with a DOWNLOAD intent carrying the
				    		// same uri, autoplay flag and play intent.
				    		if (audioCacheService != null) {
				    			audioCacheService.downloadWithAutoplay(currentItem.uri, false, true, pendingPlayIntent);
				    		} else {
				    			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
				    			intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
				    			intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlayIntent);
				    			startService(intent);
				    		}

				    		getAnalyticsEventName();
				    		getActivityTitleForAnalytics();
				    		Analytics.logEvent("Audio", "Play", "Audio483645");
				    	} else {
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    	}
				    }
				}
				break;
			//Download only
			case 12:
				if (playlist != null) {
				    AudioItem currentItem = playlist.getItem(trackIndex);
				    if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLiveStream()) {
				    	// Download-only follows the same bound-or-intent route without an autoplay
				    	// intent.
				    	if (audioCacheService != null) {
				    		audioCacheService.download(currentItem.uri, false);
				    	} else {
				    		Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
				    		intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
				    		startService(intent);
				    	}
				    }
				}
				break;
			case 13:
				// Removal needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null) {
				    AudioItem currentItem = playlist.getItem(trackIndex);
				    if (currentItem != null) {
				    	audioCacheService.removeItem(currentItem.uri);
				    }
				}
				break;
			case 14:
			case 15:
				{
					playTrack(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio483645");
				}
		        break;
			case 16:
				{
					// Pause acts only when the chosen row is the current track of the playlist the
					// service is playing; it also turns auto-resume off and resets startPosition.
					if (audioService != null) {
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				{
					// Stop follows the same rule as pause, sending the service's stop action
					// instead.
					if (audioService != null) {
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18:
				{
					// Resetting a track's saved position seeks the service to 0 when the row is
					// the one playing. The cache record for the row's key is set to 0 when a cache
					// service is bound. The rows redraw only if something was reset.
					if (audioService != null && playlist != null) {
						boolean refreshList = false;
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemKey(trackIndex), 0);
							refreshList = true;
						}
					
						if (refreshList) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			        		if (recyclerAdapter != null) {
			        			recyclerAdapter.notifyDataSetChanged();
			        		}
						}
					}
				}
				break;
			//Menu for deleting a cache item
			case 19:
			    if (playlist != null) {
			    	AudioItem currentItem = playlist.getItem(trackIndex);
			    	if (currentItem != null) {
			    		if (audioCacheService != null) {
			    			audioCacheService.deleteFile(currentItem.uri);
			    		} else {
			    			// Without a bound cache service, deletion is requested by starting
			    			// AudioCacheService with a DELETE intent for the item's uri.
			    			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", currentItem.uri);
			    			startService(intent);
			    		}
			    	}
			    }
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483645_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, and then picks
	 * where the playlist comes from: resources directly, the cached file, or a load already under
	 * way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio483645_activity_title);
		
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// Inflating with NO_ID lets the inflated view keep the id from its own layout.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View view = controlStub.inflate();
			if (view == null) {
				//Couldn't inflate layout. Make sure it's hidden so it doesn't take up space.
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean bufferedMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restore keys must match those written in onSaveInstanceState, including
			// "LastBad7Html" as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means an info fetch was under way when the activity was
			// destroyed.
			if (pendingItem != null) {
				bufferedMetadata = true;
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
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after rotation doesn't
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startOnLoad = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver.
        if (!Audio483645_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio483645_track_types,
                R.array.Audio483645_track_files);
	        if (playlistExpandable) {
	        	needRefresh = true;
            	// The cache is accepted if younger than 24*60*60*1000 = 86,400,000 ms; 0 is passed
            	// instead while track info is showing or being fetched.
            	long ageThreshold = showingTrackInfo || bufferedMetadata ? 0 : 24*60*60*1000; //1 day
            	loadPlaylistFromCache(ageThreshold);
            } else {
            	// Non-expandable resources are turned into a playlist right here and shown at
            	// once.
            	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            	builder.path = "Audio483645/playlist_99";
            	builder = builder.fromResources(this,
        				R.array.Audio483645_track_files,
        				R.array.Audio483645_track_titles,
        				R.array.Audio483645_track_descriptions,
        				R.array.Audio483645_track_types);
            	builder.source = Playlist.PlaylistSource.AUTOMATIC;
            	builder.shuffleMode = getShuffleMode();
            	builder.repeatMode = getRepeatMode();
            	builder.ownerClassName = getClass().getName();
            	playlist = builder.build();
            	refreshList();
            }
        } else {
        	// With a load under way, expandability is computed only on a fresh start; a restored
        	// instance already read it from the bundle.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483645_track_types,
                        R.array.Audio483645_track_files);
        	    needRefresh = playlistExpandable;
        	}
        	if (Audio483645_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
	 * OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the fetch and
	 * removes the dialog so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				});
			dialog = infoBuilder.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
		        	if (metadataTask != null) {
		        		metadataTask.cancel(true);
		        		metadataTask = null;
		        		pendingItem = null;
		        		
		        		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Share is always an action button unless showShareOption is false. Refresh is kept only when
	 * needRefresh, and a refresh animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareOption) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * The ad is loaded again into the same content layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	pendingItem = null;
		audioService = null;
		
		blinker.stop();
		super.onDestroy();
	}
	
	/**
	 * Returns handled or defers to super for items not dealt with here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		
		switch (item.getItemId()) {
		case R.id.share:
			{
				Intent intent = null;
				String message = "";
				// A prepared service supplies the text, excluding the "no track" placeholder, and
				// the current item's URL is appended after a space. Otherwise the shown playlist's
				// current item is used when one is selected, and an empty result falls back to the
				// display-name text.
				if (audioService != null && audioService.isPrepared()) {	
					String nowPlaying = audioService.getNowPlayingText();
		            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
		            	message = getString(R.string.listening_to, nowPlaying);
		            }
		            AudioItem currentItem = audioService.getCurrentItem();
		            if (currentItem != null) {
		            	if (currentItem.hasUrl()) {
		            		if (message.length() > 0) {
		            			message += " ";
		            		}
		            		message += currentItem.uri;
		            	}
		            }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	                AudioItem currentItem = playlist.getCurrentItem();
	                message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
	            	message = getString(R.string.listening_to, AppUtils.getDisplayName(this, defaultArtRes));
	            }
				intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		String shareBody = message;
	    		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
	            startActivity(intent);
	            handled = true;
			}
			break;
		case R.id.refresh:
			{
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
            	getAnalyticsEventName();
            	getActivityTitleForAnalytics();
            	Analytics.logEvent("Audio", "Refresh", "Audio483645");
            	handled = true;
            }
            break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent;
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
            break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		// The repeat mode changes only when there is a playlist; otherwise the item goes on to
		// super.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
	        }
			break;
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the scroll position, player state and current track, and marks that no instance is
	 * being retained.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional field shows its heading, divider and text only when
	 * non-empty; otherwise all three are hidden. For the progress dialog, it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text;
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (titleTextView != null) {
    				text = trackInfoTitle;
    				// A missing or empty title falls back to the "no title" string rather than
    				// hiding the row, unlike the other fields.
    				if (text == null || text.length() == 0) {
    					text = getString(R.string.track_has_no_title);
    				}
    				titleTextView.setText(text);
    			}
    			
    			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			text = trackInfoArtist;
                if (text != null && text.length() > 0) {
    				if (artistHeader != null) {
    					artistHeader.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistTextView != null) {
    					artistTextView.setText(text);
    					artistTextView.setVisibility(View.VISIBLE);
    				}
                } else {
    				if (artistHeader != null) {
    					artistHeader.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistTextView != null) {
    					artistTextView.setVisibility(View.GONE);
    				}
    			}
    			
    			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
    				if (albumHeader != null) {
    					albumHeader.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumTextView != null) {
    					albumTextView.setText(text);
    					albumTextView.setVisibility(View.VISIBLE);
    				}
                } else {
    				if (albumHeader != null) {
    					albumHeader.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumTextView != null) {
    					albumTextView.setVisibility(View.GONE);
    				}
    			}

    			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			text = trackInfoYear;
                if (text != null && text.length() > 0) {
    				if (yearHeader != null) {
    					yearHeader.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearTextView != null) {
    					yearTextView.setText(text);
    					yearTextView.setVisibility(View.VISIBLE);
    				}
                } else {
    				if (yearHeader != null) {
    					yearHeader.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearTextView != null) {
    					yearTextView.setVisibility(View.GONE);
    				}
    			}
    			
    			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
    				if (shoutcastHeader != null) {
    					shoutcastHeader.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastTextView != null) {
    					shoutcastTextView.setText(text);
    					shoutcastTextView.setVisibility(View.VISIBLE);
    				}
                } else {
    				if (shoutcastHeader != null) {
    					shoutcastHeader.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcastTextView != null) {
    					shoutcastTextView.setVisibility(View.GONE);
    				}
    			}
    			
    			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			text = trackInfoDescription;
                if (text != null && text.length() > 0) {
    				if (descriptionHeader != null) {
    					descriptionHeader.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionTextView != null) {
    					descriptionTextView.setText(text);
    					descriptionTextView.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// The scroll is posted so it runs after the dialog's layout; it
    						// restores the saved offset after rotation.
    						scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
    						});
    					}
    				}
                } else {
    				if (descriptionHeader != null) {
    					descriptionHeader.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (descriptionTextView != null) {
    					descriptionTextView.setVisibility(View.GONE);
    				}
    			}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
	            // Live streams use StreamInfoTask unless the URL equals lastBadHtml, in which case
	            // empty info is shown at once.
	            if (item.source.isLiveStream()) {
	        		if (isDifferentFromLastBad(item.uri)) {
		        		pendingItem = item;
		        		StreamInfoTask streamTask = new StreamInfoTask(new Audio483645$TrackInfoDownloadListener(this, item));
				    	metadataTask = streamTask;
		        		streamTask.execute(item.uri);
	        		} else {
	        			//We're trying to load info again for a bad URL. Just say there's no info.
	        			showTrackInfo(item, TrackInfo2.empty());
	        		}
        	    } else {
        	    	pendingItem = item;
            		
            	    TrackInfoListener callback = new Audio483645$TrackInfoLoadedListener(this, item);
            		// Asset items are opened as a file descriptor from the playlist's asset
            		// folder; other items are fetched with RemoteTrackInfoTask from their uri.
            		if (item.isAsset()) {
            			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            			metadataTask = assetTask;
	            		try {
				            String fileName = item.uri;
	    		            final String assetFolder = playlist != null ? playlist.assetFolder : null;
	    		        	if (assetFolder != null && !"".equals(assetFolder)) {
	    		        		// Example: asset folder "tracks" and uri "a.mp3" give
	    		        		// "tracks/a.mp3"; a null or empty folder leaves the uri unchanged.
	    		        		fileName = assetFolder + "/" +  fileName;
	    		        	}
	    		            AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
			    	    	// If the asset cannot be opened, the fetch state is cleared and the
			    	    	// item's own info is shown in a later pass rather than from inside
			    	    	// onPrepareDialog.
			    	    	e.printStackTrace();
			    	    	metadataTask = null;
			    	    	pendingItem = null;
							if (handler != null) {
				    			handler.post(new Audio483645$TrackInfoFallbackRunnable(this, item));
				    		}
						}
            		} else {
    	            	//Get details and let the metadataTask run async
            			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            			metadataTask = remoteTask;
	            		remoteTask.execute(item.uri);
                	}
        	    }
            } else {
    			// With no pending item there is nothing to fetch, so an error runnable is posted.
    			if (handler != null) {
        			handler.post(new Audio483645$TrackInfoErrorRunnable(this));
        		}
            }
		}
	}
	
	/**
	 * Checks the submenu entry that matches each stored mode; an unrecognized repeat mode checks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem item;
		
		//Set menu checkmarks
		Playlist.ShuffleMode shuffleMode;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode;
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;
				default:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists are refreshed here. An EXPANDED status expands again, a SAVED
	 * status reloads the cache with a 24-hour limit (24 × 3,600,000 = 86,400,000 ms), and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refreshAds();
			
			PlaylistStatus status = Audio483645_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long hours = 24;
				long millisecondsPerHour = 60 * 60 * 1000;
            	long ageThreshold = hours * millisecondsPerHour;
				loadPlaylistFromCache(ageThreshold);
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
	 * Flags that the activity instance is being retained; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll offset is written only while the info
	 * dialog is showing; otherwise the key is absent and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the AudioService with its START action, registers the three local receivers, then
	 * draws whatever is known before the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding blocks a second bindService while a connection is pending; both flags are
		// reset in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	    	Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
	    	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
        //Create receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) { 
        		localBroadcastManager.registerReceiver(audioReceiver, filter);
        	}
        }

        //Create receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) { 
        		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }

        //Create receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
	    refreshPlayerUi();
	}
	
	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is busy saving or
	 * expanding, cancels the cache task, unbinds the service and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio483645_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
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
		
	    //Unregister receiver
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }

        //Unregister receiver
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        //Unregister receiver
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Cached views are forgotten so later updates look them up again.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}

	/**
	 * Connection to AudioService; its service object is read from the ServiceBinder's reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	    	audioService = (AudioService) ((ServiceBinder)rawBinder).serviceReference.get();
	    	serviceBound = true;

            refreshPlayerUi();
            
            if (audioService != null && isPlayingCurrentPlaylist()) {
        		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                	if (blinker != null) {
                		blinker.start();
                	}
            	}
            }
        	
    		// A non-empty service playlist that is the same list is adopted, so both sides share
    		// one object and one current index. An empty or missing one is replaced by the shown
    		// playlist. A different non-empty one is left untouched.
    		if (playlist != null && audioService != null) {
    		    Playlist servicePlaylist = audioService.getPlaylist();
    		    if (servicePlaylist != null && servicePlaylist.size() != 0) {
    		    	if (playlist.isSamePlaylist(servicePlaylist)) {
                    	playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.setPlaylist(servicePlaylist);
                        }
    		    	}
    		    } else {
    		        //There's nothing loaded on the service yet, so push the playlist.
    		    	audioService.setPlaylist(playlist);
    	            audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
    		    // A pending autoplay index takes priority over startOnLoad; either one is consumed
    		    // here so it doesn't fire again from refreshList.
    		    if (pendingAutoPlay >= 0) {
    		    	playTrack(pendingAutoPlay);
    		        pendingAutoPlay = -1;
    		    	startOnLoad = false;
    		    } else if (startOnLoad) {
    		    	playTrack(0);
    		        startOnLoad = false;
    		    }
        	}

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	serviceBound = false;
	    }
	};

    /**
     * The shared cache file is selected first, then this screen's cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	    	audioCacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceReference.get();
	    	cacheBound = true;
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Audio483645_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheBound = false;
	    	serviceCallback = null;
	    }
	};
	
	/**
	 * On each tick, toggles the current-time label between visible and invisible; it does nothing
	 * until the label has been looked up.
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
	 * Runs every 1000 ms while the service is playing, updating the seek bar and current time; a
	 * position of -1 shows "0:00". It stops rescheduling once playback stops, or when the seek bar
	 * or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (audioService != null) {
    			if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
	    		    	seekBar.setProgress(position);
	                	String time = TimeFormatter.formatTime(position);
	                	setCurrentTime(time);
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

	/**
	 * With the menu item present, its action view is expanded and no deferral is needed. Without
	 * it, progressWhenReady is set so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean progress;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		} else {
			progress = true;
		}
		
       	progressWhenReady = progress;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
    
	/**
	 * The gate used by the receivers and controls: true only when a service is bound, a playlist
	 * is shown, and both are the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The seek bar is looked up on each call. With the service on this playlist, the bar is
	 * enabled, its maximum is the duration and both labels follow the service, with -1 shown as
	 * "0:00". Otherwise everything resets to the "no track" state.
	 */
	private void refreshPlayerUi() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
		    	if (audioService.isPrepared()) {
		    		seekBar.setMax(audioService.getDuration());
		    		//If we haven't set the track title yet, or it shows no track, refresh the title.
		    		if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		        		String nowPlayingText = audioService.getNowPlayingText();
		        		setTrackTitle(nowPlayingText);
		    		}
		    		String time;

		    		int position = audioService.getCurrentPosition();
		    		if (position != -1) { 
		    			seekBar.setProgress(position);
	            		time = TimeFormatter.formatTime(position);
		    		} else {
		    			seekBar.setProgress(0);
	            		time = "0:00";
		    		}
		    		setCurrentTime(time);
		    		int duration = audioService.getDuration(); 
		    		if (duration != -1) {
	            		time = TimeFormatter.formatTime(duration);
		    		} else {
	            		time = "0:00";
					}
            		setTotalTime(time);
		        	if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
		    	} else {
					seekBar.setProgress(0);
		    	}
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    			// Only drags made by the user seek, and the service seeks only while it is
		    			// playing this playlist; the time label follows the drag either way.
		    			if (fromUser) {
		    				if (audioService != null) {
				    			if (isPlayingCurrentPlaylist()) {
				    				audioService.seekTo(progress);
				    			}
			    				String time;
		                		time = TimeFormatter.formatTime(progress);
		                		setCurrentTime(time);
		    				}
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
				seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
        		setCurrentTime("0:00");
        		setTotalTime("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		startTimeBlink();
				
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        		if (recyclerAdapter != null) {
        			recyclerAdapter.notifyDataSetChanged();
        		}
			}
		}
    }

    /**
     * Stops blinking and leaves the label visible; it does nothing until setCurrentTime has looked
     * up currentTimeView.
     */
    private void startTimeBlink() {
		if (blinker != null) {
	    	if (currentTimeView != null) {
	    		blinker.stop();
				//Make sure text is visible
	    		currentTimeView.setVisibility(View.VISIBLE);
	    	}
    	}
    }

	/**
	 * Exactly one of play and pause is shown once both are found: pause only when playing is true
	 * and the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	boolean playingCurrent = playing && isPlayingCurrentPlaylist();
    	if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	if (playingCurrent) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}
    	if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	    	if (playingCurrent) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
    }

	/**
	 * The label is looked up lazily on first use and cached until onStop.
	 */
	private void setCurrentTime(String text) {
    	if (currentTimeView == null) {
	        currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if (currentTimeView != null) {
            currentTimeView.setText(text);
    	}
	}

	private void setTotalTime(String text) {
    	if (totalTimeView == null) {
	    	totalTimeView = (TextView)findViewById(R.id.time_total);
    	}

        if (totalTimeView != null) {
        	totalTimeView.setText(text);
        }
	}

	/**
	 * statusText is updated even when the title view can't be found, so saved state and the "no
	 * track" checks stay current.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
    	if (titleView == null) {
	        titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
        	titleView.setText(text);
        }
    }
    
    /**
     * The item comes from the adapter, so nothing is sent while the list has no adapter or the
     * index has no item. titleView is nulled so the next refreshPlayerUi retitles from the
     * service. If unbound, the play intent is also used to bind, and onServiceConnected refreshes
     * the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
        	playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(trackIndex) : null;
	    if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
	    	startService(intent);

	    	titleView = null;
	
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
	    }
    }

    /**
     * Stored preferences come first, defaulting to SEQUENTIAL when unset. The playlist, the
     * service and SEQUENTIAL are used only when loadShuffleMode returns null, which happens only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
	        if (playlist != null) {
	        	shuffleMode = playlist.shuffleMode;
	        } else if (audioService != null) {
	        	shuffleMode = audioService.getShuffleMode();
	        } else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
        }
        return shuffleMode;
    }
    
    /**
     * SHUFFLE tints the indicator with the accent. Any other mode resets the shuffle drawable and
     * tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		switch (shuffleMode) {
    		case SEQUENTIAL:
	    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case SHUFFLE:
        		shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
	    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
    		}
    	}
    }
    
    /**
     * Turning shuffle on reshuffles the shown playlist, sets the mode on the service's playlist
     * too, and saves the choice. A toast appears only for a non-empty message; menu selections
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			//Rebuild the playlist order
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
	        //Reshuffle the service playlist unless it matches the displayed playlist
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        		servicePlaylist.shuffle();
        	}
        }

        updateShuffleIcon(shuffleMode);
        
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode already reads the new
				// value.
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both with the
     * accent; OFF and any other value use the repeat drawable with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView repeatIndicator =	(ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
	        switch (repeatMode) {
			case OFF:
		        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		        break;
			case ONE_TRACK:
		        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		        break;
			case ALL_TRACKS:
		        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		        break;
    		default:
		        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		        break;
	        }
        }
    }
    
    /**
     * Applies the mode to the service, then to the shown playlist, updates the icon and saves the
     * choice, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Resolves like getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
	        if (playlist != null) {
	        	repeatMode = playlist.repeatMode;
	        } else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
	        	repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        return repeatMode;
    }
    
    /**
     * Modes are stored under a fixed preferences name, unlike the list position, which uses
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// valueOf throws if the stored string isn't a ShuffleMode constant name.
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
    }

    /**
     * getPreferences is private to this activity class; with no saved index the list scrolls to
     * row 0.
     */
    private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
		    //Set list position from bookmark position
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
    }

    /**
     * Saves the first fully visible row (-1, meaning no such row, becomes 0), plus the playlist's
     * player state and current index when a playlist exists.
     */
    private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			//Save position as the list preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
    }
    
    /**
     * Before Android M there is no runtime write-settings grant, so access counts as allowed.
     */
    private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    
    /**
     * Telephony is assumed when no TelephonyManager is returned; only a phone type of NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
    	boolean enabled;
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
    	if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    		enabled = false;
    	} else {
    		enabled = true; 
    	}
    	return enabled;
    }
    
    /**
     * The playlist travels through the manager's static holder rather than the intent, so it must
     * be set before the service is started.
     */
    private void savePlaylistToDisk() {
    	Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.action.SAVE", null, this, Audio483645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483645_playlist.json");
		Audio483645_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
    }

	/**
	 * The manager is given the playlist file name and the maximum cache age in milliseconds.
	 */
	private void loadPlaylistFromCache(long ageThreshold) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.action.LOAD", null, this, Audio483645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483645_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
	    startService(intent);
	}
	
	/**
	 * The playlist is built without fromResources; the track arrays go to the manager as resource
	 * ids, and SAVE_AFTER_EXPANDING asks it to save the result, which is why the EXPANDED handler
	 * doesn't save. The refresh animation starts at once.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483645_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.path = "Audio483645/playlist_99";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
		Audio483645_PlaylistManager.setCurrentPlaylist(builder.build());
    
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483645_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483645_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483645_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483645_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483645_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    startRefreshAnimation();
	}

	// Updates the service just enough that it knows what the new playlist looks like,
	// so that it can translate indices properly.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service with no playlist simply receives the new one. If the service's list doesn't
		// match the shown one and isn't the same playlist as the new one, nothing is pushed.
		// Otherwise the current index is carried over, as traced below.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused as is when it still holds the service's
					// current item, e.g. 3 stays 3. Otherwise the item is searched in the new
					// playlist, first as an item and then by uri, e.g. found at 5 gives 5; -1
					// leaves the index unchanged.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
	                    //Try to find the current track
	                    AudioItem current = audioService.getCurrentItem();
	                    if (current != null) {
	                    	newIndex = newPlaylist.indexOf(current);
	                    	if (newIndex == -1) {
	                    		newIndex = newPlaylist.indexOfUri(current.uri);
	                    	}
	                    } else {
	                    	newIndex = -1;
	                    }
					}
					if (newPlaylist.isValidIndex(newIndex)) {
	                    newPlaylist.setCurrentIndex(newIndex);
	                }
				}
                newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A null URL counts as not different, so no fetch is started for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The adapter is created once with this activity as its listeners; later calls only swap its
	 * playlist. Then the saved scroll position is restored and any pending autoplay is tried.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483645));
		} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
    	restoreListPosition();

        if (playlist != null && audioService != null) {
	    	if (pendingAutoPlay >= 0) {
			    boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		// Autoplay runs only when the service is stopped, or is paused on a different
	    		// playlist; a pending index is consumed either way. Without a playlist or service
	    		// it waits for onServiceConnected.
	    		if (audioService.isStopped() || audioService.isPaused() && !playingNewPlaylist) {
				    playTrack(pendingAutoPlay);
	        	}
	    		pendingAutoPlay = -1;
	    	} else if (startOnLoad) {
			    boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || audioService.isPaused() && !playingNewPlaylist) {
				    playTrack(0);
	        	}
		    } else {
		    	return;
	    	}
	    	startOnLoad = false;
        }
	}

	/**
	 * Empty or null messages are ignored; the single toast is reused with new text.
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
	 * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and telephony
	 * for ringtones. Each failure shows a toast naming the sound type. On success
	 * SetRingtoneService gets the item, the asset folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
		        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		        
			    if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called by the base activity to supply the audio_main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Package-level entry point that forwards to the private showTrackInfo.
	 */
	static void showTrackInfo(final Audio483645 screen, final AudioItem item, final TrackInfo2 info) {
		screen.showTrackInfo(item, info);
	}

	// The steps the track-info helpers (Audio483645$TrackInfoLoadedListener...) take around filling the fields.

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void clearLoadingState(final Audio483645 screen) {
		screen.metadataTask = null;
		screen.pendingItem = null;
	}

	/** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
	static void updateTrackInfoViews(final Audio483645 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	static void prepareTrackInfoDialog(final Audio483645 screen) {
		screen.trackInfoScrollY = 0;
	}

	/**
	 * The fetch state is cleared at once, and the dialog work is posted to the handler. The
	 * progress dialog is removed and the info fields are filled. Detail lines come only when the
	 * info isn't the TrackInfo2.empty() instance, since the check compares references.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingItem = null;
		metadataTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        		
            		String sourceInfo;
        			if (info != null && info != TrackInfo2.empty()) {
        				String lineFeed = System.getProperty("line.separator");
        				String text = info.getStreamTitle();
        				// Example: item title "Radio" and stream title "Live" give "Radio", two
        				// line separators, then "Live"; an empty stream title leaves just "Radio".
        				trackInfoTitle = text.length() > 0 ? item.title + lineFeed + lineFeed + text : item.title;

            			String info2 = "";
            			// The source block has five lines, each ending in the platform line
            			// separator except the last: online or offline, current of total
            			// listeners, peak, maximum, and bitrate.
            			text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            			info2 += text + lineFeed;
            	        text = getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
            			info2 += text + lineFeed;
            	        text = getString(R.string.metadata_peak_listeners, info.peakListeners);
            			info2 += text + lineFeed;
            	        text = getString(R.string.metadata_max_listeners, info.maxListeners);
            			info2 += text + lineFeed;
            	        text = getString(R.string.metadata_bitrate, info.bitrate);
            			info2 += text;
            	        
            	        sourceInfo = info2;
        			} else {
        				trackInfoTitle = item.title;
        				sourceInfo = "";
        			}
            		
            		trackInfoShoutcast = sourceInfo;
            		// Artist, album and year are emptied, so their rows are hidden; the
            		// description comes from the item itself.
            		trackInfoArtist = "";
    				trackInfoAlbum = "";
        			trackInfoYear = "";
            		trackInfoDescription = item.description;
            		trackInfoScrollY = 0;

            		showingTrackInfo = true;
            		showDialog(DIALOG_TRACK_INFO);
            		
            		isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	
	/**
	 * On a background thread, brings each cache record for the playlist's tracks in line with the
	 * files on disk and with the player's state. It returns whether anything changed, so
	 * onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio483645 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean anyChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage availability and auto-download permission are read once per run rather
				// than per track.
				boolean mountedVerified = NetworkState.isStorageAvailable();
				boolean canAutomaticallyDownload = NetworkState.isAutoDownloadAllowed();
				if (activity.audioService != null) {
				    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	
					// When another playlist is playing, AudioItem.empty() is used in place of the
					// service's item for the isSameAs comparison.
					AudioItem currentCacheItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem refItem = activity.playlist.getItem(i);
						if (refItem != null) {
						    String ref = refItem.uri;
						    boolean current = refItem.isSameAs(currentCacheItem);
	
						    if (activity.audioCacheService.contains(ref)) {
						        CacheItem cacheItem = activity.audioCacheService.getItem(ref);
						        // A record marked cached whose file is missing, or whose storage
						        // is unavailable, is marked not cached.
						        if (cacheItem.cached) {
						            //Make sure the cached file still exists on the file system
						        	boolean artAvailable = mountedVerified &&
							        	activity.audioCacheService != null &&
						        		cacheItem.fileName != null &&
						        		cacheItem.fileName.length() > 0 &&
						        		new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
			        				if (!artAvailable) {
			            				activity.audioCacheService.setCached(ref, false);
			            				anyChanged = true;
			            			}
						        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						        	boolean artAvailable = false;
						            artAvailable = mountedVerified &&
						            	activity.audioCacheService != null &&
						            	cacheItem.fileName != null &&
							        	cacheItem.fileName.length() > 0 &&
						        		new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
						            //If there is no file to match, then revert back to non-cached state.
						            if (artAvailable) {
						                activity.audioCacheService.setCached(ref, true);
						            } else {
						                activity.audioCacheService.setState(ref, CacheItem.CacheState.NONE);
						            }
						            anyChanged = true;
						        }
	
						        CacheItem.CacheState state = cacheItem.state;
						        // Queued downloadable, non-live items start downloading when
						        // auto-download is allowed.
						        if (canAutomaticallyDownload && state == CacheItem.CacheState.QUEUED) {
						        	boolean downloadNow = refItem.isDownloadable();
							        if (downloadNow && !refItem.source.isLiveStream()) {
							        	activity.audioCacheService.download(refItem.uri, false);
						            }
						        } else if (state == CacheItem.CacheState.PLAYING ||
			        					state == CacheItem.CacheState.STREAMING) {
						        	if (!isCurrentPlaylist || !current) {
							            activity.audioCacheService.setState(ref, CacheItem.CacheState.STOPPED);
							            anyChanged = true;
						        	}
						        }
						    }
						    // The current track's record follows the player: STREAMING or PLAYING
						    // while playing, PAUSED while paused, and unchanged otherwise.
						    if (isCurrentPlaylist && current) {
						        //This is the current item, so reflect the player state
			        			CacheItem.CacheState task = null;
						        if (activity.audioService.isPlaying()) {
						            task = activity.audioService.isStreaming() ?
						            	CacheItem.CacheState.STREAMING :
						            	CacheItem.CacheState.PLAYING;
						        } else if (activity.audioService.isPaused()) {
						            task = CacheItem.CacheState.PAUSED;
						        }
						        if (task != null) {
						            activity.audioCacheService.setState(ref, task);
						            anyChanged = true;
						        }
						    }
						}
					}
				} else {
					//If the service isn't running, just sync to the playlist items.
				    int count = activity.playlist.size();
				    for (int i = 0; i < count && !isCancelled(); i++) {
				    	AudioItem refItem = activity.playlist.getItem(i);
				    	if (refItem != null) {
						    String ref = refItem.uri;
				    		if (activity.audioCacheService.contains(ref)) {
					    		CacheItem cacheItem = activity.audioCacheService.getItem(ref);
					    		if (cacheItem.cached) {
					    			//Make sure the cached file still exists on the file system
				            		boolean artAvailable = mountedVerified &&
					            		activity.audioCacheService != null &&
				            			cacheItem.fileName != null &&
					            		cacheItem.fileName.length() > 0 &&
				            			new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
				            		if (!artAvailable) {
				            			activity.audioCacheService.setCached(ref, false);
				                		anyChanged = true;
				            		}
					    		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
					            	boolean artAvailable = mountedVerified &&
						            	activity.audioCacheService != null &&
						            	cacheItem.fileName != null &&
						            	cacheItem.fileName.length() > 0 &&
						            	new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
						            //If there is no file to match, then revert back to non-cached state.
						            if (artAvailable) {
						            	activity.audioCacheService.setCached(ref, true);
					            	} else {
					            		activity.audioCacheService.setState(ref, CacheItem.CacheState.NONE);
					            	}
				            		anyChanged = true;
					    		}
				    		}
				    	}
				    }
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return anyChanged;
		}

		@Override
		protected final void onPostExecute(Boolean anyChanged) {
			// Rows redraw only when the task wasn't cancelled and a record changed.
			if (!isCancelled() && anyChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
	        		if (recyclerAdapter != null) {
	        			recyclerAdapter.notifyDataSetChanged();
	        		}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * A swatch color of -1 leaves the controls' background alone. The accent is always passed on,
     * and applyThemeColors treats -1 as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int directionColor, int accentColor) {
		if (directionColor != -1) {
			toolbarSwatchColor = directionColor;
	    	LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
	        if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarSwatchColor);
			}
        }
		applyThemeColors(accentColor);
    }

	@Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * One listener serves both OK and Cancel, switching on the button pressed; back or
     * outside-touch goes to the cancel listener.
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
     * Stores the pending action, then asks before opening the system write-settings screen for
     * this package; the answer comes back through onActivityResult. Cancel or dismissal clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
    	pendingType = requestCode;
    	pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
	    			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
	    			intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
	    			startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
		    		break;
				case DialogInterface.BUTTON_NEGATIVE:
					//Permission denied. Clear pending info.
					pendingType = -1;
					pendingTrack = -1;
					break;
				default:
					//Permission denied. Clear pending info.
					pendingType = -1;
					pendingTrack = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//Permission denied. Clear pending info.
					pendingType = -1;
					pendingTrack = -1;
				}});
    }
    
	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * 1, 2 and 3 back to a sound type. When the system asks for a rationale, a dialog comes before
	 * the request. When already granted, the sound is set at once and the pending action cleared.
	 */
	private void showConfirmDialogWithPermission(int requestCode, int position) {
    	pendingType = requestCode;
    	pendingTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio483645.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//Permission denied. Clear pending info.
						pendingType = -1;
						pendingTrack = -1;
						break;
					default:
						//Permission denied. Clear pending info.
						pendingType = -1;
						pendingTrack = -1;
						break;
					}
				}}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							//Permission denied. Clear pending info.
							pendingType = -1;
							pendingTrack = -1;
						}});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
	    	switch (requestCode) {
			case 1:
		        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
		        break;
			case 2:
		        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
		        break;
			case 3:
		        setAsSound(position, RingtoneManager.TYPE_ALARM);
		        break;
			default:
				break;
	    	}
	    	//Permission granted. Clear pending info since we're handling it now.
	        pendingType = -1;
	    	pendingTrack = -1;
		}
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Only the three RingtoneManager types setAsSound receives are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Delegates to the shared themeHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
