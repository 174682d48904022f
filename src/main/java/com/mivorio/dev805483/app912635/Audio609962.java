/*
 * An Android screen that lists a set of audio tracks, plays them through a bound player service
 * and keeps the seek bar, play/pause buttons, title line and track rows in step with that service.
 * The playlist is built directly from resource arrays, or, when the tracks are assets, is loaded
 * or expanded by the playlist manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. The player service reports state, position, title and errors through
 * broadcasts handled by AudioServiceReceiver, and these are ignored unless the service is playing
 * this screen's playlist. Shuffle and repeat modes persist in shared preferences. Long-press
 * actions set ringtones after permission checks, share, show track info through background tasks
 * and dialogs, or drive a cache service. Receivers and the player binding are set up in onStart
 * and released in onStop.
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio609962 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() { }
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Translates the player service's local broadcasts into control updates; onStart registers it
	 * for five actions and onStop unregisters it and nulls the field so the next onStart creates a
	 * fresh one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() { 
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's playlist, so
			// another screen's playback never moves these controls; isPlayingPlaylist is false
			// while the service is unbound or the local playlist is still null.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the state extra is missing,
				// so the sender must always include a valid state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Stopped:
					// onStop clears the seekBar field, so after a restart it is looked up again
					// before it can be reset to zero.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopStatusBlink();
					// A stopped player blanks the title, except when the title already shows the
					// no-track text, which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// updateSeekBarState reloads duration, position and title from the service
					// and, while playing, schedules progressUpdater to run again after 1000 ms.
					updateSeekBarState();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// The paused state pauses the blink timer; the other states call
					// stopStatusBlink, which stops it and forces the current-time view visible
					// again.
					if (blinkTimer != null) {
						blinkTimer.pause();
					}
					break;
				default:
					break;
				}
				// All rows are redrawn after each state change so each row's look follows the
				// service; recyclerView is assigned in onCreate, which runs before onStart
				// registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent and is used both as the
					// seek bar progress and, through TimeFormatter, as the current-time text.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				// Example: a non-empty text arriving while the service is Stopped and the title is
				// not the no-track text is replaced by an empty string; a null or empty text is
				// replaced by the no-track string.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Track changes are accepted by the filter but change nothing on this screen.
			if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// The error message replaces the title line; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
				return;
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() { }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives the playlist manager service's results; a loaded or expanded playlist is read from
	 * the manager's static current playlist rather than from the intent, and a failed load falls
	 * back to expanding the playlist from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() { }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistMatched is computed before the playlist field is replaced, so it says
				// whether the service held no playlist or the old local one; only in that case is
				// the service moved onto the new playlist below.
				boolean playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				// Both modes are read before the swap because getRepeatMode and getShuffleMode may
				// fall back to the current playlist's values, and the new playlist must carry the
				// user's present settings rather than the ones it was stored with.
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio609962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager; the expanded branch
					// below skips this because expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (playlistMatched) {
						// audioService cannot be null here, because playlistMatched is false
						// whenever the service is unbound.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();
					// A playlist arriving while the service is paused on it keeps the blink timer
					// paused, matching what the Paused broadcast does.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.pause();
						}
					}
				}
				return;
			} else if ("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the list is rebuilt from
				// the resource arrays; the outcome returns later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio609962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops even when getCurrentPlaylist returns null, so the expanded
				// refresh action view collapses after every expansion reply.
				stopRefreshProgress();
				return;
			} else if ("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; of
					// the error statuses only ERROR_EXPANDING is acted upon, by collapsing the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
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
	
	/**
	 * Builds the share text for one item: the title followed by the album, artist and year that
	 * are present, in that order and comma-separated inside parentheses, then the URI when the
	 * item is shareable. Example: title "Song", no album, artist "Band", year "1999", shareable
	 * URI "u" gives "Song (Band, 1999) u". Without a title the URI alone is used; the result is
	 * always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String about = title;
				if (hasAlbum || hasArtist || hasYear) {
					about += " (";
					if (hasAlbum) {
						about += album;
						if (hasArtist) {
							about += ", " + artist;
						}
						if (hasYear) {
							about += ", " + year;
						}
					} else if (hasArtist) {
						about += artist;
						if (hasYear) {
							about += ", " + year;
						}
					} else if (hasYear) {
						about += year;
					}
					about += ")";
				}
				description = about;
				if (item.isShareable()) {
					if (about.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs a set-as action once storage writing is permitted; type 1 is ringtone, 2 notification
	 * sound and 3 alarm sound. The type and index are stored first because the answer may arrive
	 * later in onRequestPermissionsResult, which uses the type as the request code and reads
	 * pendingIndex.
	 */
	private void checkPermissionThenSetAs(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the request waits for the user
			// to confirm a dialog; cancelling or the negative button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type (1 to 3), which
							// onRequestPermissionsResult maps back to the ringtone kind.
							ActivityCompat.requestPermissions(Audio609962.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// With permission already granted the action runs at once; a type outside 1 to 3 does
		// nothing, and the pending request is cleared in every case.
		switch (type) {
		case 1:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing an age limit in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.LOAD", null, Audio609962.this, Audio609962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609962_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	int appNameRes = -1;
	/**
	 * -1 means no set-as request is pending; otherwise these hold the action type (1 to 3) and the
	 * track index while a permission dialog or the system write-settings screen is open.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is created lazily and reused by showToast, which replaces its text on each call.
	 */
	private Toast toast = null;

	/**
	 * Called by the info tasks' completion listeners; the task and pending item are cleared at
	 * once, and the dialog work is posted to the handler created with the activity. The posted
	 * code closes the progress dialog, fills the trackInfo fields that onPrepareDialog reads and
	 * opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String crlf = null;
					String infoLines = "";
					// A null result or the shared empty instance (compared by reference) gives a
					// dialog with only the item title; otherwise the info text is appended after a
					// blank line and status, listener, peak, maximum and bitrate lines are built.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						crlf = System.getProperty("line.separator");
						if (info.getText().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + info.getText();
						} else {
							trackInfoTitle = item.title;
						}
						infoLines = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						infoLines += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
						infoLines += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
						infoLines += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
						infoLines += crlf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = infoLines;
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those three sections for every info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBad7Html(item.uri);
				}});
		}
	}
	
	/**
	 * SEQUENTIAL and any other mode tint the button with the inactive colour and reset its
	 * drawable; SHUFFLE only changes the tint to the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the button and stores the mode name under PLAYLIST_MODE,
	 * where loadShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when there is no local
				// playlist or its content differs from the local one.
				boolean needShuffle = this.playlist == null || !audioPlaylist.sameContent(this.playlist);
				if (needShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right after sees the new
				// value.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF tints the repeat icon inactive, ONE_TRACK switches to the single-repeat icon tinted
	 * active, and ALL_TRACKS uses the plain icon tinted active; any other value falls back to the
	 * OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, refreshes the indicator and
	 * stores the name under REPEAT_MODE for loadRepeatMode; the toast is skipped for a null or
	 * empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves both buttons, which tell themselves apart by the which
	 * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or outside touch goes to
	 * the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}
 
	/**
	 * Exactly one of play and pause is visible; pause shows only when the caller reports playing
	 * and the service is playing this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; saved in the
	 * instance state so a recreated screen rebuilds the dialog contents.
	 */
	boolean showingTrackInfo;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private Audio609962.CacheSyncTask cacheTask;
	
	/**
	 * Static, so one parent checker is shared by all instances of this screen.
	 */
	private static boolean initialized = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Both colours start equal; applyThemeColor replaces them with theme-derived values once the
	 * views exist.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so a bind already in progress is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu entries are added and whether the matching actions
	 * run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The item whose info is being fetched; saved as GettingTrackInfo so a recreated screen knows
	 * a lookup was pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's URI by isNewLastBad7Html; when they are equal, no stream task is
	 * started and empty info is shown. Saved and restored with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * Scroll offset and texts shown by the info dialog; they are kept in fields and saved in
	 * onSaveInstanceState because onPrepareDialog rebuilds the dialog from them after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfoView;
	
	/**
	 * Flipped by the blink runnable on each tick, so the current-time text alternates between
	 * invisible and visible.
	 */
	private boolean titleVisible = false;

	private String statusText;

	private final Handler handler = new Handler();
	
	/**
	 * Example: with titleVisible false the first tick hides the current-time view and sets the
	 * flag true, and the next tick shows it again; nothing happens until the view has been looked
	 * up by setCurrentTimeText.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE :  View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	private int toolbarColor;
	
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 when none; it is consumed
	 * once by whichever of onServiceConnected and refreshList first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * True when the tracks are assets according to Playlist.isInAssets; such playlists go through
	 * the manager service, are saved in onStop and re-checked in onRestart.
	 */
	private boolean playlistExpandable;

	private boolean needsRefresh;

	/**
	 * On connection the service's reference is read from the binder; if this screen already has a
	 * playlist the service either receives it (when the service playlist is null or empty) or,
	 * when both are the same, the local field switches to the service's instance so both share one
	 * current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
			audioService = binder.serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.pause();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// The service gets this playlist without autoplay, so binding alone never starts
				// playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.sameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// A pending autoplay track wins over needsRefresh; either is reset after use so a
				// later reconnection does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Indicators are refreshed after binding because the mode getters may fall back to the
			// service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * On connection the cache service is pointed at its shared data file and merges this screen's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
			cacheService = binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio609962_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adLoader = null;
		}
	};

	/**
	 * Only present when the refresh action is in the menu; refreshProgressActive remembers that
	 * progress was requested while this item did not exist yet, and onCreateOptionsMenu starts it
	 * once it does.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	
	private boolean configChanging;
	
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AdLoader adLoader;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * A value of -1 means the colour is taken from the toolbar theme; otherwise the given colour
	 * becomes the active colour. The inactive colour is the active one blended in the toolbar's
	 * themed context, used for the shuffle and repeat buttons, while controls and time texts use
	 * the active colour.
	 */
	private void applyThemeColor(int backgroundColor) {
		if (backgroundColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.themedContext(this, themeResId);
				backgroundColor = ThemeUtils.themeColor(themedContext);
				activeColor = backgroundColor;
			}
		} else {
			activeColor = backgroundColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themed = ThemeUtils.themedContext(this, themeId);
			inactiveColor = ThemeUtils.blend(themed, activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView previousButton = (ImageView)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Hands the track to SetRingtoneService with the item, the playlist folder and the ringtone
	 * type; the checks run in order, storage mounted, playlist present, valid index, not a live
	 * stream, and each failure shows its own long toast.
	 */
	private void setAsRingtone(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(track) ? playlist.itemAt(track) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(
								Audio609962.this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG
								).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio609962.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(Audio609962.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio609962.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio609962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio609962.this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG
					).show();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Marks the index as current in the local playlist, hands the playlist to the service and
	 * sends the play action with TRACK_INDEX. The item is read from the adapter, so nothing
	 * happens for an index the adapter cannot resolve or while the service is unbound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio609962.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
				
				// Starting the service as well as binding keeps it running after this screen
				// unbinds in onStop.
				startService(intent);
				
				// The title view reference is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind; otherwise the seek bar
				// is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBarState();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Copies the service position to the seek bar and time text, then reschedules itself 1000 ms
	 * later only while the service is playing, so pausing ends the loop; a position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the fixed type to produce "audio_event".
	 */
	private static String buildEventName() {
		String type = "Audio";
		return type.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609962_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates the parent check to the shared checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.check(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type; callers pass only the ringtone, notification and alarm constants.
	 */
	private String ringtoneTypeName(int type) {
		int nameResource;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameResource);
	}

	/**
	 * statusText keeps the last title set here; other methods compare it with the no-track string
	 * to decide whether a stopped or newly bound player may overwrite it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Replaces the manager's current playlist with an empty one carrying this playlist's fixed id,
	 * source, modes and owner, then asks the manager to fill it from the four resource arrays and
	 * save it to the playlist file. The result returns as PLAYLIST_EXPANDED or ERROR, and refresh
	 * progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent scanIntent = new Intent("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609962_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio609962/playlist_12";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The empty playlist is set before startService, so the manager finds it as the current
		// playlist when the expand intent runs.
		Audio609962_PlaylistManager.setCurrentPlaylist(builder.build());
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609962_track_files);
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609962_track_titles);
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609962_track_descriptions);
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609962_track_types);
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609962_playlist.json");
		scanIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(scanIntent);
		startRefreshProgress();
	}

	@Override
	public final void onPlaylistItemPlay(int index) {
		// A negative index is ignored, so no play action or analytics event is sent for it.
		if (index < 0) {
			return;
		}
		playTrack(index);
		
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609962");
	}

	/**
	 * True only for a non-null URI that differs from lastBad7Html; a null URI gives false.
	 */
	private boolean isNewLastBad7Html(String lastUri) {
		return lastUri != null && !lastUri.equals(lastBad7Html);
	}

	/**
	 * Installs the playlist in the list, creating a PlaylistAdapter on first use and otherwise
	 * swapping its playlist, restores the saved scroll position, then consumes a pending autoplay
	 * track once the service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609962));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatched = playlist.sameAs(audioService.getPlaylist());
				// A paused service on this same playlist is left alone; playback starts only when
				// the service is active or paused on another playlist, and the pending track is
				// dropped either way.
				if (audioService.isActive() || (audioService.isPaused() && !playlistMatched)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsRefresh) {
				boolean playlistMatched = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !playlistMatched)) {
					playTrack(0);
				}
			} else {
				return;	
			}
			needsRefresh = false;
		}
	}

	/**
	 * Mode settings live in a named private file; list position and player state use the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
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
			// -1 means no row is fully visible, for instance an empty list, and is stored as 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, this screen has a playlist and the service's playlist
	 * is the same one according to sameAs.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code 50 is the return from the system write-settings screen; if the grant was given,
	 * the pending set-as request resumes through the storage permission check, otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkPermissionThenSetAs(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the set-as types used by checkPermissionThenSetAs; an empty result
	 * array means the request was interrupted and nothing is set. The pending request is cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(Audio609962.this);
		} else {
			can = true;
		}
		return can;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no phone radio; when the telephony service is
	 * unavailable the device is treated as having one.
	 */
	private boolean hasTelephony() {
		boolean has;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			has = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			has = true;
		}
		return has;
	}

	/**
	 * Opens the system screen where the user grants this package the right to write settings; the
	 * reply comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.mivorio.dev805483.app912635"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * The menu item id carries the track index and the group id the action: 1 to 3 set as
	 * ringtone, notification or alarm, 4 share, 6 track info, 11 download then play, 12 download,
	 * 13 cancel a download, 14 and 15 play, 16 pause, 17 stop, 18 restart from zero, 19 delete the
	 * cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int audioItemIndex = item.getItemId();
		// An item id of -1 names no track and goes to the superclass.
		if (audioItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// Without the write-settings grant the user is first sent to the settings screen;
				// onActivityResult resumes the same request afterwards.
				if (canWriteSettings()) {
					checkPermissionThenSetAs(1, audioItemIndex);
				} else {
					requestWriteSettingsPermission(1, audioItemIndex);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionThenSetAs(2, audioItemIndex);
				} else {
					requestWriteSettingsPermission(2, audioItemIndex);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionThenSetAs(3, audioItemIndex);
				} else {
					requestWriteSettingsPermission(3, audioItemIndex);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(audioItemIndex);
					if (audioItem != null) {
						String desc = describeItem(audioItem);
						// A description that comes back empty is replaced by the listening text
						// with the app name.
						if (desc.length() == 0) {
							desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				final AudioItem audioItem = playlist.itemAt(audioItemIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					// The progress dialog's onPrepareDialog starts the lookup for pendingItem.
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				final AudioItem audioItem = playlist.itemAt(audioItemIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Builds a play intent for the player service carrying the track index,
					// playlist id, manager key prefix, title and a pending intent that reloads the
					// playlist file, then has the cache service fire it once the download
					// completes. Both PendingIntents use fresh request codes from
					// IdGenerator.next().
					int pendingRequestCode = IdGenerator.next();

					Playlist parentPlaylist = playlist;
					String listTitle = audioItem.title;
					
					Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, Audio609962.this, AudioService.class);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", audioItemIndex);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					if (parentPlaylist != null) {
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", parentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609962_PlaylistManager.getKeyPrefix());
					if (listTitle != null && !listTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", listTitle);
					}

					Intent loadPlaylistIntent = Audio609962_PlaylistManager.createLoadIntent(this, "Audio609962_playlist.json");
					PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

					PendingIntent playPendingIntent = PendingIntent.getService(this, pendingRequestCode, intent, 0);
					if (playPendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, Audio609962.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio609962");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				final AudioItem audioItem = playlist.itemAt(audioItemIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri); 
						intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false); 
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				final AudioItem audioItem = playlist.itemAt(audioItemIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(audioItemIndex);
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio609962");
			break;
		case 16:
			if (audioService != null && playlist != null) {
				boolean playlistMatched = playlist.sameAs(audioService.getPlaylist());
				boolean currentTrackMatched = playlist.isCurrentIndex(audioItemIndex);
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				if (playlistMatched && currentTrackMatched) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio609962.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean playlistMatched = playlist.sameAs(audioService.getPlaylist());
				boolean currentTrackMatched = playlist.isCurrentIndex(audioItemIndex);
				if (playlistMatched && currentTrackMatched) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio609962.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean playlistMatched = playlist.sameAs(audioService.getPlaylist());
				boolean currentTrackMatched = playlist.isCurrentIndex(audioItemIndex);
				boolean needRefresh = false;
				// For the current track of the playing playlist the player seeks to 0 and the
				// cached progress is reset; for any other row only the cached progress is reset,
				// and only when the cache service is bound.
				if (playlistMatched && currentTrackMatched) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.uriAt(audioItemIndex), 0);
					}
					needRefresh = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress2(playlist.uriAt(audioItemIndex), 0);
						needRefresh = true;
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				final AudioItem audioItem = playlist.itemAt(audioItemIndex);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri); 
						startService(intent);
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
	 * The framework creates each dialog once and reuses it, so the info view is stored in
	 * trackInfoView for onPrepareDialog to fill; confirming or cancelling the info dialog clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog creates a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * For the info dialog each section, artist, album, year, listener info and description, is
	 * shown only when its text is non-empty and otherwise hidden with its heading and divider; a
	 * missing title shows the no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// contents; restoring trackInfoScrollY earlier would have no room to
							// scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Showing the progress dialog starts the lookup for pendingItem: live streams use
		// StreamInfoTask unless their URI equals lastBad7Html, assets use AssetInfoTask on an
		// asset file descriptor, and other items use RemoteInfoTask; each reports to
		// showTrackInfo.
		case DIALOG_GET_TRACK_INFO:
			if (pendingItem != null) {
				if (pendingItem.type.isLive()) {
					final AudioItem audioItem = pendingItem;
					if (isNewLastBad7Html(audioItem.uri)) {
						pendingItem = audioItem;
						OnTrackInfoCompleteListener closure = new OnTrackInfoCompleteListener() {
							public final void onTrackInfoComplete(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}};
						trackInfoTask = new StreamInfoTask(closure);
						((StreamInfoTask)trackInfoTask).execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem audioItem = pendingItem;
					pendingItem = audioItem;
					OnTrackInfoCompleteListener closure = new OnTrackInfoCompleteListener() {
						public final void onTrackInfoComplete(TrackInfo2 info) {
							showTrackInfo(audioItem, info);
						}};
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(closure);
						try {
							String assetName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and URI "a.mp3" open the asset
							// "tracks/a.mp3"; a null or empty folder uses the URI alone.
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										if (pendingItem == audioItem) {
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									}});
							}
						}
					} else {
						trackInfoTask = new RemoteInfoTask(closure);
						((RemoteInfoTask)trackInfoTask).execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item, as after a recreation that saved none, the progress dialog
				// is closed from the handler instead of starting a task.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}});
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon when sharing is enabled and
		// removed from the menu otherwise.
		if (shareMenuEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for asset playlists; a progress request made before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Checks the submenu entries matching the current modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId;
				switch (shuffleMode) {
				case SEQUENTIAL:
					menuItemId = R.id.shuffle_mode_off;
					break;
				default:
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle entries leave handled false, so super.onOptionsItemSelected is also called
		// for them; the repeat entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String desc = "";
			// Sharing prefers the service's current title and appends the URI of a shareable
			// current item; without a service track it describes the local current item, and an
			// empty result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getTrackTitle();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.currentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				desc = describeItem(playlist.currentItem());
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshList can scroll back to it once the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio609962");
			
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio609962.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshProgressActive
	 * and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			pending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshProgressActive = pending;
	}

	private void stopRefreshProgress() {
		refreshProgressActive = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the long-press menu for a valid index, giving each entry its action as group id and
	 * the track index as item id for onContextItemSelected; track info is offered only for a
	 * non-null item and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.itemAt(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the player type, binds to the player service with a START intent unless a bind is done
	 * or pending, and registers the three receivers; broadcastManager is created in onCreate,
	 * which always runs first.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBarState();
	}

	// Brings the cache states of the playlist items in line with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio609962 activity;
		@Override
		protected Boolean doInBackground(Void... dummy) {
			boolean result = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.cacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean online = NetworkState.isConnected();
				if (activity.audioService != null) {
					Playlist audioPlaylist = activity.audioService.getPlaylist(); 
					boolean playlistMatched = activity.playlist.sameAs(audioPlaylist);
					// When the service plays another playlist, a placeholder from AudioItem.none()
					// stands in as the current item, and playlistMatched also gates the
					// current-item branches below.
					AudioItem currentItem = playlistMatched ? activity.audioService.currentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.itemAt(index);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrackMatched = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									// The file counts as present only on Wi-Fi with a non-empty
									// file name whose path exists; off Wi-Fi exists is always
									// false.
									boolean exists = onWifi && activity.cacheService != null ? cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() : false;
									if (!exists) {
										activity.cacheService.setRetained(uri, false);
										result = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = onWifi && activity.cacheService != null ? cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() : false;
										if (exists) {
											activity.cacheService.setRetained(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								
								CacheItem.CacheState status = cacheItem.state;
								if (online && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playlistMatched || !currentTrackMatched) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the item is
							// skipped without a change.
							if (playlistMatched && currentTrackMatched) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setStatus(uri, newState);
								result = true;
							}
						}
					}
				} else {
					// Without a bound player service only the retained and downloaded checks run.
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.itemAt(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									boolean exists = onWifi && activity.cacheService != null ? cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() : false;
									if (!exists) {
										activity.cacheService.setRetained(uri, false);
										result = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = onWifi && activity.cacheService != null ? cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() : false;
										if (exists) {
											activity.cacheService.setRetained(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService localCacheService = activity.cacheService;
				}
			}
			return result;
		}
		/**
		 * Rows are redrawn only when a mark changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Looks up the seek bar on every call and fills it from the service when this screen's
	 * playlist is playing: range from getDuration, position, both time texts, the title when none
	 * is shown yet, and a progressUpdater run while playing. Otherwise the bar is disabled, times
	 * read "0:00" and the title shows the no-track text.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					String duration;
					int totalLength = audioService.getDuration();
					if (totalLength != -1) {
						duration = TimeFormatter.format(totalLength);
					} else {
						duration = "0:00";
					}
					setTotalTimeText(duration);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; only user drags seek the player, and only
				// while this playlist is the service's.
				seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}});
				// audioService is known to be non-null here, checked by the enclosing condition.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager's current playlist is set before the SAVE intent starts, since the service saves
	 * that static playlist to the file named in the extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609962.PlaylistManager.action.SAVE", null, Audio609962.this, Audio609962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609962_playlist.json");
		Audio609962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the player service, keeping the service's current track selected in it.
	private void adoptPlaylist(Playlist newPlaylist) {
		// When the service's playlist is neither the old local playlist nor the same as the new
		// one, the service is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.trace();
				if (!audioPlaylist.matches((Object)playlist)) {
					if (!audioPlaylist.sameAs(newPlaylist)) {
						return;
					}
					// Example: the service's index 3 still holding its current item is kept;
					// otherwise the item is looked up in the new playlist by identity and then by
					// URI, and an index that stays -1 leaves the new playlist's current index
					// unchanged.
					int index = audioPlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.itemAt(index), audioService.currentItem())) {
						AudioItem currentItem = audioService.currentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist records the service's playback state, and the service always
				// receives it when it held a playlist matched above or none at all.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The timer is stopped and the view made visible only once currentTimeView has been looked up.
	 */
	private void stopStatusBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Asset playlists are saved unless the manager is already saving or expanding; the cache task
	 * is cancelled, the service unbound and the receivers unregistered and nulled so the next
	 * onStart registers fresh ones, and cached view references are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio609962_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Cancels a running info lookup and stops the blink timer before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved each time the screen leaves the foreground, for
		// restoreListPosition to read.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup, info dialog texts, refresh flags and title; the dialog's scroll
	 * offset is read from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager is obtained first because onStart registers the receivers with it.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio609962_activity_title);
		// The controls layout is inflated into the stub before the buttons are looked up, since
		// their views exist only after inflation.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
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

		boolean waitingToShowTrackInfo = false;
		
		// Restores the info dialog state and title; a saved pending item means a lookup was
		// interrupted and affects the playlist age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				waitingToShowTrackInfo = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Intent startingIntent = getIntent();
		// Extras are read only on first creation, so recreation never replays the autoplay
		// request.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// later delivers the playlist.
		boolean expanding = Audio609962_PlaylistManager.isLoadingOrExpanding(this);
		if (!expanding) {
			playlistExpandable = Playlist.isInAssets(this, R.array.Audio609962_track_types, R.array.Audio609962_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored info dialog or pending lookup asks for an age limit of 0; otherwise
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
				long maxAgeMilliSecs = showingTrackInfo || waitingToShowTrackInfo ? 0 : 60 * 60 * 24 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Non-asset playlists are built synchronously from the four resource arrays and
				// installed at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio609962/playlist_12";
				Playlist.PlaylistBuilder resourceBuilder = builder
					.fromResources(this, R.array.Audio609962_track_files, R.array.Audio609962_track_titles, R.array.Audio609962_track_descriptions, R.array.Audio609962_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isInAssets(this, R.array.Audio609962_track_types, R.array.Audio609962_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio609962_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// The controls start in the toolbar theme's colour; onToolbarSwatchReady may replace it
		// later.
		applyThemeColor(-1);
	}

	/**
	 * Play hands the playlist to the service and plays from its current index (0 without a
	 * playlist). Prev and next go through the service only when it plays this playlist; otherwise
	 * they move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio609962.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio609962");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio609962.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio609962.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.prev();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio609962.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
				break;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For asset playlists the manager's stored status decides what happens on return: EXPANDED
		// expands again from the resource arrays, SAVED reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio609962_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 24 * 1000);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no toolbar colour is available, so only the text colour is
		// applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsView =(LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
		
	}

}
