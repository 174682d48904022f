/*
 * Runs the podcast playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and turns button taps and menu picks into intents for AudioService,
 * AudioCacheService, the playlist manager service and SetRingtoneService. onStart binds the audio
 * and cache services and registers four local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so the service references must be null-checked. Loading is asynchronous: the
 * manager service broadcasts LOADED, NOT_LOADED or EXPANDED, and PlaylistManagerReceiver swaps in
 * the new list and syncs it with the audio service. CacheSyncTask reconciles cache records with
 * files on disk and with playback after a service connects or a cache file loads. Track-info and
 * set-as-ringtone requests keep their progress in fields, so they survive dialogs, permission
 * prompts and recreation.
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
 * Audio/Podcast activity
 */

public class Podcast_1626919796_81c6415d46 extends MivorioActivity
						implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
						PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * Shared by all instances; isParentReachable asks it about this activity under the "material"
	 * key.
	 */
	private static ParentChecker 			themeChecker = new ParentChecker();
	/**
	 * Static switch read by buildContextMenu. When false, the Download and Download-and-play
	 * entries are left out, while Cancel, Stream and the other entries can still appear.
	 */
	private static boolean					downloadEnabled = true;
	/**
	 * In-process broadcast bus. It is set in onCreate, before onStart uses it to register the
	 * receivers and onStop to unregister them.
	 */
	private LocalBroadcastManager			broadcastManager;
	private int								toolbarColor;
	/**
	 * The list shown by the adapter. It may be built from resources in onCreate, replaced by the
	 * manager service's list on LOADED or EXPANDED, or swapped for the audio service's own
	 * instance on connect. Until one of these happens it is null.
	 */
	private Playlist						playlist;
	/**
	 * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so it is null
	 * before the bind completes.
	 */
	private AudioService					audioService;
	/**
	 * Set on cache connection and nulled in onStop after unbinding. While it is null, download and
	 * delete requests go to AudioCacheService as startService intents instead of direct calls.
	 */
	private AudioCacheService				cacheService;
	/**
	 * Each receiver field is non-null only between onStart and onStop. onStart registers a
	 * receiver only when its field is null, so the same receiver is never registered twice.
	 */
	private AudioServiceReceiver			audioServiceReceiver;
	private AudioCacheServiceReceiver		cacheReceiver;
	private SetRingtoneReceiver				ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	/**
	 * Holds the latest reconciliation task. Each start overwrites the field, and onStop cancels
	 * whichever task it holds.
	 */
	private CacheSyncTask					cacheSyncTask;
	/**
	 * Content view of the track-info dialog. It is inflated in onCreateDialog and filled in
	 * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
	 */
	private View							infoDialogView;
	private AdLoader						pendingInfoItem;
	private PlayerType						playerMode = PlayerType.STREAM;      			// The type of playback that was requested.
	/**
	 * Passed to AppUtils.getActivityTitle to build the fallback share text when no track details
	 * give a message.
	 */
	int										trackId 		= -1;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * chooses between loading through the service and building locally, and it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean							playlistExpandable;
	/**
	 * Which set-as action (ringtone 1, notification 2, alarm 3) is waiting on a permission, paired
	 * with pendingPosition. Both return to -1 once the request is carried out, refused or
	 * cancelled.
	 */
	private int 							pendingRequestType = -1;
	private int 							pendingPosition = -1;
	private Toast 							toast = null;
	private int 							unsetFlagsA = -536870913;
	private int 							unsetFlagsB = -536870913;
	private String							statusText;
	/**
	 * audioBound is set by the connection callback. audioBindRequested is set before bindService,
	 * so a second onStart before the callback does not bind again. onStop clears both.
	 */
	private boolean							audioBound 					= false;
	private boolean							audioBindRequested 			= false;
	/**
	 * The same pair for the cache service. When the service is already bound, onStart only reloads
	 * the two cache files.
	 */
	private boolean							cacheBound;
	private boolean							cacheBindRequested;
	/**
	 * These flags gate the ringtone, notification and alarm context groups in
	 * onContextItemSelected. A pick in one of those groups does nothing unless its flag is true.
	 */
	private boolean							ringtoneRequested = false;
	private boolean							notificationRequested = false;
	private boolean							alarmRequested = false;
	/**
	 * shareEnabled adds Share to every context menu and lets that pick run. shareMenuEnabled keeps
	 * or removes the options-menu Share item.
	 */
	private boolean 						shareEnabled = true;
	private boolean 						shareMenuEnabled = true;
	/**
	 * When true, a service connect or an adapter refresh with no autoPlayTrack plays track 0.
	 * onCreate sets it false, and any autoplay clears it.
	 */
	private boolean 						autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean							retainingInstance;
	/**
	 * The visibility the blink runnable applies on its next tick; the runnable flips it after each
	 * run.
	 */
	private boolean							blinkVisible = false;
	private TextView						titleView;
	private TextView 						currentTimeView;
	private SeekBar							seekBar;
	private final Handler 					handler = new Handler();
	/**
	 * Rotation of the default display, read at the end of onCreate. It stays -1 when no display is
	 * returned.
	 */
	private int								displayRotation = -1;
	/**
	 * Index from the AutoPlayTrack intent extra on a fresh start, with -1 meaning none. It is
	 * consumed once, by whichever of onServiceConnected or refreshAdapter runs first with a bound
	 * service and a playlist.
	 */
	private int								autoPlayTrack = -1;
	protected LinearLayoutManager			layoutManager;
	protected RecyclerView					recyclerView;
	private MenuItem 						refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu item existed. onCreateOptionsMenu
	 * replays it, and instance state keeps it across recreation.
	 */
	private boolean							progressPending;
	/**
	 * Keeps the Refresh options item in the menu. It is true only for expandable playlists.
	 */
	private boolean 						needRefreshAction;
	// Info for track info dialog
	int 									trackInfoScrollY;
	/**
	 * These strings fill the sections of the track-info dialog; a null or empty value hides its
	 * section. They are saved in instance state so the dialog can be rebuilt after recreation.
	 */
	String 									trackInfoTitle;
	String 									trackInfoAlbum;
	String 									trackInfoArtist;
	String 									trackInfoYear;
	String 									trackInfoShoutcast;
	String 									trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set when the user picks track info and
	 * cleared when a result or error arrives or the progress dialog is cancelled. It is saved as a
	 * Parcelable, so a recreated activity restarts the fetch.
	 */
	AudioItem 								pendingTrackInfo;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask 							pendingTask;
	/**
	 * A stream URL to skip. isNewHtml returns false for it, so no StreamInfoTask starts and the
	 * dialog opens with the stream details empty.
	 */
	volatile String							lastBadHtml;
	/**
	 * True while the info dialog is up. Both its OK button and its cancel clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean									showingTrackInfo;
	/**
	 * Context-menu group ids select the action. The item id of each entry is the list position it
	 * was built for; see buildContextMenu and onContextItemSelected.
	 */
	private static final int				ID_CONTEXT_GROUP_ACTIVITY = 6;
	private static final int				ID_CONTEXT_GROUP_RINGTONE = 1;
	private static final int				ID_CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int				ID_CONTEXT_GROUP_ALARM = 3;
	private static final int				ID_CONTEXT_GROUP_SHARE = 4;
	private static final int				ID_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int				ID_CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int				ID_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int				ID_CONTEXT_GROUP_STREAM = 14;
	private static final int				ID_CONTEXT_GROUP_PLAY = 15;
	private static final int				ID_CONTEXT_GROUP_PAUSE = 16;
	private static final int				ID_CONTEXT_GROUP_STOP = 17;
	private static final int				ID_CONTEXT_GROUP_REWIND = 18;
	private static final int				ID_CONTEXT_GROUP_DELETE = 19;
	/**
	 * Aliases of menu resource ids, compared in onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	private static final int				ID_OPTIONS_MENU_REFRESH = R.id.refresh;
	private static final int				ID_OPTIONS_MENU_GOTO_CURRENT_TRACK = R.id.goto_current_track;
	private static final int				ID_OPTIONS_MENU_SHARE = R.id.share;
	private static final int				ID_OPTIONS_MENU_STOP = R.id.stop;
	private static final int				ID_OPTIONS_MENU_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
	private static final int				ID_OPTIONS_MENU_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
	private static final int				ID_OPTIONS_MENU_REPEAT_SINGLE = R.id.repeat_mode_single;
	private static final int				ID_OPTIONS_MENU_REPEAT_ALL = R.id.repeat_mode_all;
	private static final int				ID_OPTIONS_MENU_REPEAT_OFF = R.id.repeat_mode_off;
	private static final int				ID_OPTIONS_MENU_PREFERENCES = R.id.preferences;
	/**
	 * These three values are also passed to requestPermissions as request codes, so
	 * onRequestPermissionsResult can map them back to a ringtone type. They must stay distinct
	 * from request codes that super handles.
	 */
	private static final int				PENDING_REQUEST_TYPE_RINGTONE = 1;
	private static final int				PENDING_REQUEST_TYPE_NOTIFICATION = 2;
	private static final int				PENDING_REQUEST_TYPE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int				WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Both cache file names are loaded on each cache connect, and a LOADED broadcast for either
	 * one starts a CacheSyncTask. LOADED broadcasts for other names are ignored.
	 */
	private static final String				CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The file the playlist manager loads from and saves to. It is also placed in the reload
	 * PendingIntent built by buildPlayIntent.
	 */
	private static final String				PLAYLIST_FILENAME = "Podcast_1626919796_81c6415d46_playlist.json";
	private static final String				CUSTOM_CACHE_FILENAME = "Podcast_1626919796_81c6415d46_cache.dat";

	/**
	 * Read only when savedInstanceState is null, so recreation does not replay the autoplay.
	 */
	private static final String				EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Managed-dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int					DIALOG_TRACK_INFO = 2;
	private static final int					DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The labeled block lets each button branch exit with break tryblock. A null view or an
	 * unknown id does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			tryblock : {
				// Hands this playlist to the service and plays the current index, or 0 when the
				// playlist is null. The same value 2 is written to playerType and to the
				// PLAYER_TYPE extra.
				if (id == R.id.play) {
					if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast_1626919796_81c6415d46");
					}
					break tryblock;
				}

				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break tryblock;
				}

				if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break tryblock;
				}

				// When the service is playing this playlist, the service moves to the other track
				// itself. Otherwise only the local current index moves and the list redraws, so
				// the next Play starts from the new index.
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break tryblock;
				}

				if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break tryblock;
				}

				// Without a playlist, the current mode comes from getShuffleMode. Any mode other
				// than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
				if (id == R.id.indicator_shuffle) {
					Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String msg = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(shuffleMode, msg);
					}
					else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String msg = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(shuffleMode, msg);
					}
					break tryblock;
				}

				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
				// playlist the cycle starts from OFF, so the first tap turns single-track repeat
				// on.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
							break tryblock;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each entry was added with its list position as the item id, so getItemId returns the
		// position. -1 marks an item this activity did not add.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		// Track info is fetched asynchronously: the item is parked in pendingTrackInfo, and
		// onPrepareDialog for the progress dialog starts the task.
		if (groupId == ID_CONTEXT_GROUP_ACTIVITY) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean trackPlayEvent = false;
		switch (groupId) {
			// On API 23 and later, set-as actions first need the write-settings right. With it,
			// they go on to the storage-permission check. Without it, a dialog offers the system
			// settings screen, and the request resumes in onActivityResult.
			case ID_CONTEXT_GROUP_RINGTONE:
				if (ringtoneRequested) {
					if (canWriteSettings())
						handleSetAsPermission(PENDING_REQUEST_TYPE_RINGTONE, position);
					else
						requestWriteSettingsPermission(PENDING_REQUEST_TYPE_RINGTONE, position);
				}
				break;
			case ID_CONTEXT_GROUP_NOTIFICATION:
				if (notificationRequested) {
					if (canWriteSettings())
						handleSetAsPermission(PENDING_REQUEST_TYPE_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(PENDING_REQUEST_TYPE_NOTIFICATION, position);
				}
				break;
			case ID_CONTEXT_GROUP_ALARM:
				if (alarmRequested) {
					if (canWriteSettings())
						handleSetAsPermission(PENDING_REQUEST_TYPE_ALARM, position);
					else
						requestWriteSettingsPermission(PENDING_REQUEST_TYPE_ALARM, position);
				}
				break;
			case ID_CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = buildShareText(audioItem);
							// buildShareText wraps its text in the listening_to string. The empty
							// check covers a result with no text at all; in that case the activity
							// title is shared instead.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppUtils.getActivityTitle(this, trackId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Live streams and non-remote items are skipped. The play PendingIntent is given to
			// the download so playback can start when it finishes. With no bound cache service,
			// the same request goes out as a DOWNLOAD intent carrying the AUTOPLAY extras.
			case ID_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// A fresh request code for each download keeps the system from merging the
						// PendingIntents of different tracks into one.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent =
								pendingPlaybackIntent(this, playlist, position, audioItem.title, requestCode);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
															null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							trackPlayEvent = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Queues a plain download with no autoplay, either directly or, when the service is
			// not bound, through a DOWNLOAD intent.
			case ID_CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							cacheService.queueDownload(audioItem.uri, false);
					}
				}
				break;
			// Cancel needs the bound service; without it the pick does nothing.
			case ID_CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case ID_CONTEXT_GROUP_STREAM:
			case ID_CONTEXT_GROUP_PLAY:
				playTrackAt(position);
				trackPlayEvent = true;
				break;
			// Pause and Stop act only when the service holds this playlist and the picked row is
			// its current track, so a stale menu cannot pause a different track.
			case ID_CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case ID_CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// On the current track, the service seeks to 0 and the stored resume position is
			// reset. On any other track, only the resume position is reset, and playTrackAt later
			// sends that 0 as SEEK_TO. Nothing changes when the row is not current and the cache
			// service is unbound.
			case ID_CONTEXT_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setResumePosition(playlist.getUri(position), 0);
						rewound = true;
					}
					else if (cacheService != null) {
						cacheService.setResumePosition(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes through the cache service, which broadcasts DELETED. The receiver then
			// shows a toast if the uri is in this playlist.
			case ID_CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
														null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							cacheService.deleteDownload(audioItem.uri);
					}
				}
				break;
			// Unknown groups go to super. Every handled group breaks out of the switch to the
			// shared analytics step and returns true.
			default:
				return super.onContextItemSelected(item);
		}

		// Only Download-and-play (when its PendingIntent was made), Stream and Play count as play
		// events.
		if (trackPlayEvent) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast_1626919796_81c6415d46");
		}
		return true;
	}

	/**
	 * Cache-dependent entries need a bound cache service; without one, only Share can appear.
	 * Example: a remote, not-downloaded item in state NONE on a row that is not playing gets
	 * Download and play, Download, Stream, Rewind if a resume position is stored, and Share.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null) {
			// isSelected means the service holds this same playlist and this row is its current
			// track.
			boolean isSelected = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));

			// Remote items that are not yet downloaded get download and stream choices. Local or
			// downloaded items take the else branch, with Play, Pause, Stop, Rewind and Delete.
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
				if (downloadEnabled) {
					CacheItem.CacheState state = cacheService.getState(item.uri);
					// An item already queued, downloading, downloaded or playing offers no new
					// download. A streaming item can still be downloaded, but not
					// downloaded-and-played.
					boolean canDownload = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							menu.add(ID_CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
						menu.add(ID_CONTEXT_GROUP_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
					menu.add(ID_CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded or playing.
				CacheItem.CacheState streamState = cacheService.getState(item.uri);
				if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING)
					menu.add(ID_CONTEXT_GROUP_STREAM, position, 0,
								R.string.audio_context_menu_stream);
				if (isSelected && audioService.isPlaying()) {
					menu.add(ID_CONTEXT_GROUP_PAUSE, position, 0,
								R.string.audio_context_menu_pause);
				}

				// Rewind needs a position past 0. For the current track this is the live player
				// position; for any other row it is the stored resume position.
				if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(ID_CONTEXT_GROUP_STOP, position, 0,
								R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						menu.add(ID_CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
				}
				else {
					if (cacheService.getResumePosition(item.uri) > 0) {
						menu.add(ID_CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				// This branch reads playlist.playbackState, which syncServicePlaylist copies from
				// the service, rather than asking the service directly.
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is left out only for the row that is selected and playing.
				if (isSelected && state == AudioService.PlaybackState.Playing) {}
				else
					menu.add(ID_CONTEXT_GROUP_PLAY, position, 0,
								R.string.audio_context_menu_play);
				if (isSelected) {
					if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
						menu.add(ID_CONTEXT_GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(ID_CONTEXT_GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);

					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						menu.add(ID_CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
				}
				else {
					if (cacheService.getResumePosition(item.uri) > 0) {
						menu.add(ID_CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
					}
				}

				// Delete appears only for items the cache reports as downloaded.
				if (item != null && cacheService.isDownloaded(item.uri))
					menu.add(ID_CONTEXT_GROUP_DELETE, position, 0,
								R.string.audio_context_menu_delete);
			}
		}

		if (shareEnabled)
			menu.add(ID_CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1626919796_81c6415d46_activity_title);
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

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the right is now granted and a
	 * request is pending, the request continues to the storage-permission step; otherwise the
	 * pending request is dropped. super still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingPosition != -1)
						handleSetAsPermission(pendingRequestType, pendingPosition);	// this will check permission and call setAsRingtone() if we have permission
				}
				else {
					pendingRequestType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list view and its layout manager are set up before state is restored, so setStatusText
	 * and refreshAdapter find their views.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1626919796_81c6415d46_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean deferAutoPlay = false;
		// Restores the fields written by onSaveInstanceState, and the keys must match there
		// exactly. A track-info dialog that was showing or pending sets deferAutoPlay.
		if (savedInstanceState != null) {
			final Bundle bundle = savedInstanceState;
			boolean value = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = value;
			deferAutoPlay = value;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfo = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null)
				deferAutoPlay = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			value = bundle.getBoolean("NeedRefreshAction");
			needRefreshAction = value;
			value = bundle.getBoolean("PlaylistIsExpandable");
			playlistExpandable = value;
		}

		Intent intent = getIntent();
		// Autoplay is taken only on a fresh start, not on recreation, so rotating the screen does
		// not restart playback.
		if (intent != null && savedInstanceState == null) {
			final String autoPlayTrackLabel = EXTRA_AUTOPLAY_TRACK;
			final int id = intent.getIntExtra(autoPlayTrackLabel, -1);
			autoPlayTrack = id;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// If the manager service is already loading, no second load is started. The result arrives
		// through PlaylistManagerReceiver once it is registered.
		final boolean managerLoading = Podcast_1626919796_81c6415d46_PlaylistManager.isLoading(this);

		if (!managerLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919796_81c6415d46_track_types, R.array.Podcast_1626919796_81c6415d46_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24*60*60*1000, one day, the same value onRestart passes. While a
				// track-info dialog is shown or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !deferAutoPlay ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built at once from the four resource arrays and
				// shown without the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast_1626919796_81c6415d46/podcast_playlist_162";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
									R.array.Podcast_1626919796_81c6415d46_track_files,
									R.array.Podcast_1626919796_81c6415d46_track_titles,
									R.array.Podcast_1626919796_81c6415d46_track_descriptions,
									R.array.Podcast_1626919796_81c6415d46_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46_Episode";
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// On recreation, playlistExpandable and needRefreshAction were already restored, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
												R.array.Podcast_1626919796_81c6415d46_track_types,
												R.array.Podcast_1626919796_81c6415d46_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is expanding, progress is shown now, or deferred through
			// progressPending when the menu does not exist yet.
			if (Podcast_1626919796_81c6415d46_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Stores the current rotation of the default display in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}

	/**
	 * Each managed dialog is built once here. removeDialog discards it, so the next showDialog
	 * rebuilds it here and runs onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public final void onCancel(DialogInterface dialog) {
						// Cancelling drops the task and the pending item and removes the dialog,
						// so a later info request gets a new dialog and a new fetch. Nothing
						// happens when no task is pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in infoDialogView because onPrepareDialog and
				// onSaveInstanceState look up its children.
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				result = builder.setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
                                public void onClick(DialogInterface dialog, int which) {
									// Closing the dialog either way clears the flag, so
									// onPrepareDialog and onSaveInstanceState stop treating it as
									// open.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
                                public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
				break;
			}

			default: {
				result = super.onCreateDialog(id);
				break;
			}

		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is forced into the action bar with its icon. When menu sharing is off, the item is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(ID_OPTIONS_MENU_SHARE);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(ID_OPTIONS_MENU_SHARE);

		// refreshMenuItem is kept so the progress methods can expand or collapse it. A progress
		// request made before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(ID_OPTIONS_MENU_REFRESH);
			if (progressPending) startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(ID_OPTIONS_MENU_REFRESH);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
	}

	@Override
    public void onDestroy() {
		// Cancels any running info task so its listener posts no UI work after the activity is
		// gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		// The scroll position is saved first, because the expanded list arrives later and
		// refreshAdapter restores the position then.
		if (id == ID_OPTIONS_MENU_REFRESH) {
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast_1626919796_81c6415d46");
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_PREFERENCES) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_GOTO_CURRENT_TRACK) {
			// Opens the episode screen for the current track only when the service holds this
			// playlist and an index is set; otherwise a toast is shown. The playlist is published
			// through setCurrentPlaylist before the screen starts.
			boolean ok = false;
			tryblock : {
				if ((playlist != null) && (audioService != null)) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (!isPlaying || (currentTrack == -1))
						break tryblock;
					Intent intent = new Intent(this, Podcast_1626919796_81c6415d46_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast_1626919796_81c6415d46_PlaylistManager.setCurrentPlaylist(playlist);
					ok = true;
					startActivity(intent);
				}
			}
			if (!ok)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_REPEAT_OFF) {
			// The repeat items need a playlist. Without one, result stays false and the pick
			// reaches super.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		else if (id == ID_OPTIONS_MENU_REPEAT_SINGLE) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		else if (id == ID_OPTIONS_MENU_REPEAT_ALL) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
		}
		else if (id == ID_OPTIONS_MENU_SHUFFLE_MODE_OFF) {
			// The shuffle items work without a playlist; setShuffleMode then changes only the
			// service's list.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_SHUFFLE_MODE_ON) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_SHARE) {
			// The share text prefers what the service is playing: listening_to with the
			// now-playing text (unless it equals the no_track string), then the item uri. Example:
			// now-playing "Ep 3" and uri "ep3.mp3" give the listening_to text for "Ep 3", a space,
			// then "ep3.mp3". Otherwise the playlist's current item is used, and failing that the
			// activity title.
			String msg = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (msg.length() > 0)
						msg += " ";
					msg += audioItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1)
					msg = buildShareText(playlist.getCurrentItem());
			}
			if (msg.length() == 0)
				msg = getString(R.string.listening_to, AppUtils.getActivityTitle(this, trackId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			result = true;
		}
		else if (id == ID_OPTIONS_MENU_STOP) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
		}
		// result is true for every recognised id except repeat picks without a playlist, so those
		// picks and unknown ids reach super.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so restoreScrollPosition can return to it
		// after a refresh or restart.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The dialog is filled only while showingTrackInfo is true. Each section is shown
				// when its text is non-empty and hidden otherwise, with its heading and divider
				// going together.
				boolean okay =
						showingTrackInfo && infoDialogView != null;

				if (!okay)
					break;
				TextView textView = (TextView)infoDialogView
										.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text instead of hiding the row.
					textView
						.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View view = infoDialogView.findViewById(R.id.artist_heading);
				View lineView = infoDialogView.findViewById(R.id.artist_line);
				TextView text = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				view = infoDialogView.findViewById(R.id.album_heading);
				lineView = infoDialogView.findViewById(R.id.album_line);
				text = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				view = infoDialogView.findViewById(R.id.year_heading);
				lineView = infoDialogView.findViewById(R.id.year_line);

				text = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				view = infoDialogView.findViewById(R.id.shoutcast_heading);
				lineView = infoDialogView.findViewById(R.id.shoutcast_line);
				text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				view = infoDialogView.findViewById(R.id.description_heading);
				lineView = infoDialogView.findViewById(R.id.description_line);
				text = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the view lays out the new description text.
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				break;
			}

			// Starts the fetch each time the progress dialog is prepared, chosen by item kind:
			// stream status for live streams, file metadata for assets, remote metadata otherwise.
			case DIALOG_GETTING_TRACK_INFO: {
				if (pendingTrackInfo != null) {
					final AudioItem audioItem = pendingTrackInfo;
					if (audioItem.trackType.isLiveStream()) {
						// A live stream URL equal to lastBadHtml skips the network task, and the
						// dialog opens with the stream details empty.
						if (isNewHtml(audioItem.uri)) {
							pendingTrackInfo = audioItem;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
									prepareTrackInfo(audioItem, trackInfo);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
							break;
						}
						prepareTrackInfo(audioItem, TrackInfo2.empty());
					}
					else {
						pendingTrackInfo = audioItem;
						// The listener may be called off the main thread. It clears the pending
						// state and posts the dialog switch to handler, which was created on the
						// activity's thread.
						AudioItem.AudioItemInfoLoadedListener listener = new AudioItem.AudioItemInfoLoadedListener() {
							@Override
							public final void onAudioItemInfoLoaded(final AudioItem info) {
								pendingTask = null;
								pendingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
                                        public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											if (info != null) {
												trackInfoTitle = info.title;
												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
												// Asset and remote metadata carry no stream status,
												// so that section is emptied and therefore hidden.
												trackInfoShoutcast = "";
												trackInfoDescription = info.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
											else {
												Toast.makeText(Podcast_1626919796_81c6415d46.this,
															R.string.error_getting_track_info,
															Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							pendingTask = assetInfoTask;
							try {
								// Assets sit under the playlist folder when one is set: folder
								// "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
								String fileName = audioItem.uri;
								final String playlistFolder = playlist.folder;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									fileName = playlistFolder + "/" + fileName;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
								break;
							}
							catch (IOException e) {
								// An asset that cannot be opened ends the wait with a toast naming
								// the uri. The dialog removal is posted, as on the success path.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
                                        public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Podcast_1626919796_81c6415d46.this,
												String.format(getString(R.string.error_fmt_get_track_info_from_asset),
													audioItem.uri),
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no pending item, the progress dialog is closed and an error toast is
					// shown.
					if (handler != null)
						handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Podcast_1626919796_81c6415d46.this,
												R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
								}
							});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the go-to-current-track action, so the item shows only when that
		// action can succeed.
		MenuItem menuItem = menu.findItem(ID_OPTIONS_MENU_GOTO_CURRENT_TRACK);
		if (menuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlaying && currentTrack != -1) {
					enabled = true;
				}
			}
			menuItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the pending types, so each grant maps to its ringtone type and
		// uses the stored position; a denial does nothing. The pending state is cleared after
		// every result, including results handed to super.
		switch (requestCode) {
			case PENDING_REQUEST_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case PENDING_REQUEST_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PENDING_REQUEST_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. An EXPANDED status runs a new expansion; a
		// SAVED status reloads the file with a one-day max age. Other statuses leave the list as
		// it is.
		if (playlistExpandable) {
			AdManager.onRestart();
            PlaylistStatus status =
						Podcast_1626919796_81c6415d46_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);		// 1 day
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
		// Marks that a configuration change is retaining state; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The info dialog's scroll offset is captured
		// and written only while the dialog is open.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    public void onStart() {
		// Reads the player preference, then binds both services and registers the four receivers.
		// Each step is guarded, so a repeated onStart without an onStop does not repeat it.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// The START intent carries the same PLAYER_TYPE value 2 used elsewhere.
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while it is bound.
			Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
										getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.loadCache(CACHE_FILENAME);
			cacheService.loadCustomCache(CUSTOM_CACHE_FILENAME);
		}

		if (cacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listens for the manager service's results under this playlist's action prefix: LOADED,
		// NOT_LOADED, SAVED, EXPANDED and ERROR.
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
    public void onStop() {
		// Undoes onStart in this order: save the playlist, stop the sync, unbind audio, detach the
		// adapter from the cache service, save the cache, unbind cache, then unregister the
		// receivers.
		super.onStop();
		final boolean playlistManagerSaving =
				Podcast_1626919796_81c6415d46_PlaylistManager.isSaving(this);
		// No save is sent while the manager is already saving, so two saves of the same file are
		// not queued.
		if (playlistExpandable && !playlistManagerSaving)
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter2 adapter2 =
				(PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter2 != null)
			adapter2.setAdLoader((AdLoader)null);
		// The cache is saved before unbinding, while cacheService is still set.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		// The views are dropped, so setStatusText and the receivers look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	@Override
    protected void onUserLeaveHint() {}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Asks the manager service to load PLAYLIST_FILENAME with the given max age. The reply arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.LOAD", null, this,
                       Podcast_1626919796_81c6415d46_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built with this path and these modes but with no tracks added as the
	 * manager's current one. It then sends the four resource array ids so the service can build
	 * the full list and save it afterwards. Progress shows until EXPANDED or an expanding error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.EXPAND", null, getApplicationContext(),
									Podcast_1626919796_81c6415d46_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast_1626919796_81c6415d46/podcast_playlist_162";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46_Episode";
		Podcast_1626919796_81c6415d46_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919796_81c6415d46_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919796_81c6415d46_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919796_81c6415d46_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919796_81c6415d46_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	@Override
	public final void openEpisode(int pos) {
		// Negative positions are ignored. The playlist is published through the manager before the
		// episode screen starts, possibly after an ad.
		if (pos < 0)
			return;
		Intent intent = new Intent(this, Podcast_1626919796_81c6415d46_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);
		Podcast_1626919796_81c6415d46_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.startActivityWithAd(this, new IntentLauncher(this, intent));
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist and cache service. It then
	 * restores the scroll position and, once both the playlist and the audio service exist,
	 * handles any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView
				.setAdapter(new PlaylistAdapter2(this,
												this,
												this,
												playlist,
												cacheService,
												R.layout.podcast_list_row_podcast_1626919796_81c6415d46));
		}
		else {
			PlaylistAdapter2 adapter2 =
							(PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter2 != null) {
				adapter2.setPlaylist(playlist);
				if (cacheService != null)
					adapter2.setAdLoader(cacheService);
			}
		}
		restoreScrollPosition();
		if (playlist == null || audioService == null)
			return;
		// The requested track plays only when the service is stopped, or paused on a different
		// playlist, so a paused episode of this list is not restarted. The request is cleared
		// either way.
		if (autoPlayTrack >= 0) {
			final boolean differentPlaylist =
					!playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else {
			// Without autoPlayFirst nothing more happens; with it, track 0 plays under the same
			// conditions.
			if (!autoPlayFirst)
				return;
			final boolean differentPlaylist =
					!playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				playTrackAt(0);
		}
		autoPlayFirst = false;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Reads the row index that saveScrollPosition wrote, defaulting to the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		final boolean existsForRecycler =
				layoutManager != null;

		if (!existsForRecycler)
			return;
		// Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
		// private preferences. The playback state and current index are stored too when a playlist
		// exists, and commit writes synchronously.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;

		SharedPreferences settings =
				getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState",
									playlist.playbackState.name());
					editor.putInt("currentTrack",
									playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both references exist and the service holds the same playlist. Prev, Next
		// and the audio receiver depend on it.
		final boolean byServiceRef =
			(audioService != null) && (playlist != null);
		if (!byServiceRef)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()	{
		// Before API 23, writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? Settings.System.canWrite(this)
					: true;
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view if the menu exists. Otherwise it sets
		// progressPending, so onCreateOptionsMenu does it once the item is found.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
        }
		else
			progressPending = true;
	}

	private void stopRefreshProgress() {
		// Collapses the item if present and clears any pending request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	private void savePlaylist() {
		Intent intent =
            new Intent("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.action.SAVE", null, this,
						Podcast_1626919796_81c6415d46_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
		// Publishes the current playlist through the manager, then asks the manager service to
		// save it under PLAYLIST_FILENAME.
		Podcast_1626919796_81c6415d46_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.ensureInitialized();
				// When the service holds some other list object, that list must be the same
				// playlist by isSamePlaylist, or the method returns without handing over. The
				// service's index is kept when its item matches the service's current item.
				// Otherwise the current item is searched in the loaded list, first by item and
				// then by uri, and the index is applied only if valid.
				if (!playlist2.matches((Object) playlist)) {
					if (!playlist2.isSamePlaylist(loadedPlaylist))
						return;
					int idx = playlist2.getCurrentIndex();
					if ((idx == -1) || !AudioItem.areSame(playlist2.getItem(idx),
											audioService.getCurrentItem())) {
						AudioItem audioItem =
								audioService.getCurrentItem();
						if (audioItem != null) {
							idx = loadedPlaylist.indexOfItem(audioItem);
							if (idx == -1)
								idx = loadedPlaylist.indexOfUri(audioItem.uri);
						}
						else
							idx = -1;
					}
					if (loadedPlaylist.isValidIndex(idx))
						loadedPlaylist.setCurrentIndex(idx);
				}
				// The playback state is copied whenever the service has a playlist, so the Play,
				// Pause and Stop choices in buildContextMenu follow the service.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Runs off the main thread and reconciles cache records with files on disk and, when the audio
	 * service is bound, with what it is playing. It returns whether any record changed, so
	 * onPostExecute knows whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			final AudioCacheService cacheService = Podcast_1626919796_81c6415d46.this.cacheService;
			boolean dataChanged = false;
			if (playlist != null && cacheService != null) {
				// File checks run only when this is true. Local files need no network, so the
				// checks always run.
				boolean canDeleteAllText = true;
				boolean canDeleteQueued = NetworkState.isDownloadAllowed();
				// With the audio service bound, cache states are also matched to playback;
				// otherwise only the file checks run.
				boolean bindCurrentItem = (audioService != null);

				if (bindCurrentItem) {
					final boolean playlistEquality =
							playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of the current item, so no row here matches it.
					AudioItem currentPlayingItem =
							playlistEquality ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem2 = playlist.getItem(i);
						if (audioItem2 == null)
							continue;
						String file982 = audioItem2.uri;
						boolean isPlayingThisAudioItem2 =
								audioItem2.isSameAs(currentPlayingItem);
						if (cacheService.contains(file982)) {
							CacheItem cacheItem3 =
									cacheService.getCacheItem(file982);
							// A record flagged as downloaded whose file is gone loses the flag.
							// Example: a path whose full path does not exist sets downloaded to
							// false and marks the data as changed.
							if (cacheItem3.downloaded) {
								boolean validFile2 = false;
								if (canDeleteAllText) {
									final String pathname2 =
												cacheItem3.path;
									validFile2 = isValidFile(cacheService, pathname2);
								}
								if (!validFile2) {
									cacheService.setDownloaded(file982, false);
									dataChanged = true;
								}
							}
							else if (cacheItem3.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the flag is settled here: a valid
								// file sets the flag, and a missing file resets the state to NONE.
								boolean validFile3 = false;
								if (canDeleteAllText) {
									final String pathname3 =
												cacheItem3.path;
									validFile3 = isValidFile(cacheService, pathname3);
								}
								if (!validFile3) {
									cacheService.setState(file982,
											CacheItem.CacheState.NONE);
								}
								else {
									cacheService.setDownloaded(file982, true);
								}
								dataChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem3.state;
							// When downloads are allowed now, queued items that are remote and not
							// live are passed to queueDownload again.
							if (canDeleteQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
								boolean queuedItemDeleted = !audioItem2.isRemote()
											|| audioItem2.trackType.isLiveStream();
								if (!queuedItemDeleted)
									cacheService.queueDownload(audioItem2.uri, false);
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playlistEquality || !isPlayingThisAudioItem2)) {
								// A PLAYING or STREAMING state left on an item that is not the
								// service's current one is reset to STOPPED.
								cacheService.setState(file982,
										CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// The current item gets the live state: STREAMING or PLAYING while
						// playing, PAUSED while paused. A stopped current item keeps the state it
						// had.
						if (playlistEquality && isPlayingThisAudioItem2) {
							boolean playing = audioService.isPlaying();
							if (playing) {
								if (audioService.isStreaming()) {
									cacheService.setState(file982,
											CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setState(file982,
											CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
								continue;
							}
							boolean playing2 =
									audioService.isPaused();
							if (playing2) {
								cacheService.setState(file982,
										CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else {
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem2 =
								playlist.getItem(i);
						if (audioItem2 == null)
							continue;
						String file982 = audioItem2.uri;
						if (cacheService.contains(file982)) {
							CacheItem cacheItem3 =
									cacheService.getCacheItem(file982);
							if (cacheItem3.downloaded) {
								boolean validFile2 = false;
								if (canDeleteAllText) {
									final String pathname2 =
												cacheItem3.path;
									validFile2 = isValidFile(cacheService, pathname2);
								}
								if (!validFile2) {
									cacheService.setDownloaded(file982, false);
								}
								else {
									// A valid downloaded file needs no change, so the loop moves
									// on without marking the data as changed. Records in other
									// states are skipped the same way.
									continue;
								}
							}
							else if (cacheItem3.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validFile3 = false;
								if (canDeleteAllText) {
									final String pathname3 =
												cacheItem3.path;
									validFile3 = isValidFile(cacheService, pathname3);
								}
								if (!validFile3) {
									cacheService.setState(file982,
											CacheItem.CacheState.NONE);
								}
								else {
									cacheService.setDownloaded(file982, true);
								}
							}
							else
								continue;
							dataChanged = true;
						}
					}
				}
			}
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. The list redraws only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
        protected final void onPostExecute(Object obj) {
			Boolean dataChanged = (Boolean)obj;
			if (!isCancelled() && dataChanged && recyclerView != null) {
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the manager service's replies. The LOADED path also saves the list again, while the
	 * EXPANDED path ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no list or
				// holds this playlist, in which case the new list is handed to the service too.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
								Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is reset to OFF and shuffle to getShuffleMode on each load, so the
					// modes stored in the file are not kept.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The menu is rebuilt so the go-to-current-track item reflects the new list.
					supportInvalidateOptionsMenu();
				}
			}
			else {
				if ("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							.equals(action)) {
					// With no saved list, the list is built from resources instead.
					expandPlaylist();
				}
				else {
					if ("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								.equals(action)) {
						boolean playing = (audioService != null)
								&& ((audioService.getPlaylist() == null)
									|| audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist loadedPlaylist =
								Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshAdapter();
							if (playing) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
							supportInvalidateOptionsMenu();
						}
						stopRefreshProgress();
					}
					else {
						if ("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.PLAYLIST_SAVED"
									.equals(action)) {
						}
						else if ("com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46.PlaylistManager.broadcast.ERROR".equals(action)) {
							final String statusString =
									intent
										.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
							if (statusString != null) {
								// valueOf throws IllegalArgumentException for a STATUS that names
								// no PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by
								// ending the progress.
								switch (PlaylistStatus.valueOf(statusString)) {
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
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from the audio service are ignored unless it is playing this playlist, so
			// updates about another playlist leave this list alone.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				// A position update moves the seek bar and the time label; the label is looked up
				// once and then cached.
				if (seekBar != null) {
					int seekPosition =
							intent
								.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView =
							(TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}

			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Errors show in the title view through setStatusText, which also keeps the text
				// for instance state.
				String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {}
		}

	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Redraws the list so each row shows its current cache state.
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName =
						intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Only this activity's two cache files start a sync; LOADED broadcasts for other
				// files are ignored.
				if (fileName != null
							&& (fileName.equals(CACHE_FILENAME)
							|| fileName.equals(CUSTOM_CACHE_FILENAME))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute(new Void[0]);
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
							recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri =
							intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				// The deletion toast appears only when the uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(fromUri) != -1)
						Toast.makeText(Podcast_1626919796_81c6415d46.this,
										R.string.downloaded_file_deleted,
										Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
					playlist.indexOfUri(fromUri);
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				// Cache errors with a non-empty message are shown as a long toast.
				if ((errorMessage != null) && (errorMessage.length() > 0))
					Toast.makeText(Podcast_1626919796_81c6415d46.this, errorMessage,
								Toast.LENGTH_LONG).show();

			}
		}
	}

	private boolean isNewHtml(String urlString) {
		// True for any non-null URL other than lastBadHtml.
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	private boolean isValidFile(AudioCacheService cacheService, String path) {
		// A record counts as valid only with a non-empty path whose full path from the cache
		// service exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFullPath(path)).exists();
	}

	/**
	 * Builds "title (album, artist, date) uri", leaving out missing parts, then wraps it in
	 * listening_to. Example: title "Intro", artist "Host", no album or year, uri "intro.mp3" give
	 * "Intro (Host) intro.mp3". With no title the uri alone is used; with neither, listening_to
	 * gets an empty string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String base = "";
		if ((audioItem != null)
					&& (audioItem.title != null)
					&& (audioItem.title.length() > 0)) {
			String result = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveYear = (year != null) && (year.length() > 0);
			if (haveAlbum || haveArtist || haveYear) {
				String format2 = " (";
				result += format2;
				Date date;
				if (haveAlbum) {
					result += album;
					if (haveArtist) {
						format2 = ", ";
						result += format2;
						result += artist;
					}
					if (haveYear) {
						format2 = ", ";
						result += format2;
						// The year string is parsed to a date and shown as an abbreviated locale
						// date, not as it was typed.
						date = DateParser.parse(year);
						result +=
							DateUtils
								.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

				}
				else if (haveArtist) {
					result += artist;
					if (haveYear) {
						format2 = ", ";
						result += format2;
						date = DateParser.parse(year);
						result +=
							DateUtils
								.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

				}
				else if (haveYear) {
					date = DateParser.parse(year);
					result +=
						DateUtils
							.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				format2 = ")";
				result += format2;
			}
			if (result.length() > 0) {
				String format2 = " ";
				result += format2;
			}
			result += audioItem.uri;
			base = result;
		}
		else if ((audioItem != null)
					&& (audioItem.uri != null)
					&& (audioItem.uri.length() > 0))
			base = audioItem.uri;
		return getString(R.string.listening_to, base);
	}

	private void handleSetAsPermission(final int pendingRequestType, final int position) {
		// Stores the request, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound is set now
		// and the request cleared. If not, a rationale dialog or the system prompt asks for it,
		// with the pending type as the request code so onRequestPermissionsResult can resume it.
		this.pendingRequestType = pendingRequestType;
		pendingPosition = position;
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// We don't have permission.  Find out if we should explain why we need the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(Podcast_1626919796_81c6415d46.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
														Podcast_1626919796_81c6415d46.this.pendingRequestType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Any button other than OK, including Cancel, drops the pending
								// request.
								Podcast_1626919796_81c6415d46.this.pendingRequestType = -1;
								Podcast_1626919796_81c6415d46.this.pendingPosition = -1;
								break;

						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Podcast_1626919796_81c6415d46.this.pendingRequestType = -1;
						Podcast_1626919796_81c6415d46.this.pendingPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				ActivityCompat
					.requestPermissions(this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
		}
		else {
			switch (pendingRequestType) {
				case PENDING_REQUEST_TYPE_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PENDING_REQUEST_TYPE_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PENDING_REQUEST_TYPE_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingRequestType = -1;
			pendingPosition = -1;
		}
	}

	private void prepareTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// Ends the stream-info wait: it clears the pending state, then on the main thread closes
		// the progress dialog and opens the info dialog.
		pendingTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newLine =
									System.getProperty("line.separator");

						// When a song title is present, the dialog title puts two line breaks
						// between the item title and the current song.
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle =
								audioItem.title + newLine
									+ newLine + trackInfo.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						// The status block lists online or offline by serverStatus (non-zero means
						// online), then the listener counts, peak, maximum and bitrate, one per
						// line.
						String text =
							getString(trackInfo.serverStatus != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						text += newLine;
						text +=
								getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners,
									trackInfo.uniqueListeners);
						text += newLine;
						text +=
								getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners);
						text += newLine;
						text +=
								getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners);
						text += newLine;
						text +=
								getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
						trackInfoShoutcast = text;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream items show no artist, album or year; the description comes from the
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}

			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
		// Applies the mode to the service and the playlist, then stores its enum name under
		// REPEAT_MODE in the named preferences file. A null or empty msg shows no toast.
		if (audioService != null)
            audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// A single Toast is reused, so fast taps replace its text instead of queueing
				// several toasts.
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to the playlist and to the service's list; turning shuffle on makes a new
	 * play order. A null or empty msg shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The reference test keeps one shared playlist object from being shuffled twice.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) servicePlaylist.shuffle();
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}



	private void setAsRingtone(int pos, final int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for the ringtone type a phone radio. Each failure shows a toast and stops.
		// SetRingtoneService does the work, given the item, the playlist folder and the type.
		boolean sdCardPresent =
							isExternalStorageMounted();
		if (!sdCardPresent) {
			String type = getRingtoneTypeName(ringtoneType);
			String errorMessage =
					getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			return;
		}
		final boolean existsForIndex = playlist.isValidIndex(pos);
		AudioItem audioItem = existsForIndex ? playlist.getItem(pos) : null;
		if (audioItem == null) {
			String errorMessage =
						getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.trackType.isLiveStream()) {
			String type = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_live_stream, type);
			android.widget.Toast.makeText(this, msg,
										android.widget.Toast.LENGTH_LONG)
								.show();
			return;
		}
		else {
			boolean isPhone = isNoPhoneRadio();
			// isNoPhoneRadio returns false only when telephony reports PHONE_TYPE_NONE, and only
			// then is the ringtone type refused. Notification and alarm sounds are still allowed.
			if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				String msg =
					getString(R.string.unable_to_set_ringtone_on_wifi);
				android.widget.Toast.makeText(this, msg,
											android.widget.Toast.LENGTH_LONG)
									.show();
				return;
			}
			else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
		}
	}

	private boolean isNoPhoneRadio() {
		// Returns PHONE_TYPE_NONE if the current device has no radio capabilities for making phone calls.
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is returned or when its phone type is anything other than
		// NONE.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		// Maps the three RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(final int pendingRequestType, final int position) {
		// Stores the request, then offers to open the system write-settings page for this package.
		// The result returns to onActivityResult under request code 50, and Cancel or Back drops
		// the request.
		this.pendingRequestType = pendingRequestType;
		pendingPosition = position;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						Podcast_1626919796_81c6415d46.this.pendingRequestType = -1;
						Podcast_1626919796_81c6415d46.this.pendingPosition = -1;
						break;

				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Podcast_1626919796_81c6415d46.this.pendingRequestType = -1;
				Podcast_1626919796_81c6415d46.this.pendingPosition = -1;
			}
		};
		showConfirmDialog(msg, listener, cancelListener);
	}

	private void setStatusText(final String statusText) {
		// Keeps the text for instance state and shows it in the track title view, which is looked
		// up once and cached.
		Podcast_1626919796_81c6415d46.this.statusText = statusText;
		if (titleView == null)
			titleView =
				(TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(statusText);
	}

	private void playTrackAt(final int pos) {
		// Moves the playlist to pos and reads the item from the adapter. A play intent is sent
		// only when both an item and a bound service exist.
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		PlaylistAdapter2 adapter2 =
				(PlaylistAdapter2)recyclerView.getAdapter();
		AudioItem audioItem = adapter2 != null
								? adapter2.getItem(pos)
								: null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", pos);
			// A stored resume position of 0 or more is sent as SEEK_TO, so a rewound track, at
			// position 0, starts from the beginning.
			if (cacheService != null) {
				int seekPos =
						cacheService.getResumePosition(audioItem.uri);
				if (seekPos >= 0)
					intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
			}
			startService(intent);
			// titleView is dropped so the next setStatusText finds the view again.
			titleView = null;
			// If the service was not bound, the play intent also serves as the bind intent.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both OK and Cancel and tells them apart by its which argument; Back
		// goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener)
			.create().show();
	}

	static PendingIntent pendingPlaybackIntent(Context applicationContext, final Playlist playlist, int pos, String trackTitle,
												int idGen) {
		// Wraps the play intent in a service PendingIntent with the caller's request code and no
		// flags. Distinct codes keep the system from treating two such PendingIntents as one.
		Intent intent = buildPlayIntent(applicationContext, playlist, pos, trackTitle);
		return PendingIntent.getService(applicationContext, idGen, intent, 0);
	}

	private static Intent buildPlayIntent(Context applicationContext, final Playlist playlist, int pos, String trackTitle) {
		// The intent carries the track index, the player type, the playlist id, the manager prefix
		// and an optional title. It also carries a nested PendingIntent that loads
		// PLAYLIST_FILENAME, under its own generated request code.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, applicationContext, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", pos);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast_1626919796_81c6415d46_PlaylistManager.getActionPrefix());	// for handling this playlist
		if (trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
		Intent playlistLoadIntent = Podcast_1626919796_81c6415d46_PlaylistManager.createLoadIntent(applicationContext, PLAYLIST_FILENAME);
		int id = IdGenerator.nextId();
		PendingIntent resultPendingIntent = PendingIntent.getService(applicationContext, id, playlistLoadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", resultPendingIntent);
		return intent;
	}

	/**
	 * Copies the service position to the seek bar and the time label, then reposts itself every
	 * 1000 ms while the service is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

	};

	/**
	 * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
	 * the time label and the next one shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection audioConnection = new ServiceConnection() {
        // Anonymous inner-class listener for ServiceConnection events

		@Override
      	public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is reached through the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// An empty or missing service list receives this playlist. A service already on
				// the same playlist has its instance adopted here and in the adapter, so both
				// share one index and state. A different non-empty list is left alone.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else if (playlist.isSamePlaylist(playlist2)) {
					playlist = playlist2;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					final PlaylistAdapter2 adapter2 =
									(PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter2 != null)
						adapter2.setPlaylist(playlist2);
				}
				// A sync runs on each connect so cache states match what the service is playing.
				// Pending autoplay runs after the sync is started.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute(new Void[0]);

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else {
					if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}
			// The menu is rebuilt because go-to-current-track depends on the service.
			supportInvalidateOptionsMenu();
		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Anonymous inner-class listener for ServiceConnection events

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Both cache files load on every connect. Their LOADED broadcasts start more syncs
			// besides the one started below.
			cacheService.loadCache(CACHE_FILENAME);
			cacheService.loadCustomCache(CUSTOM_CACHE_FILENAME);

			// Caching is switched on in the audio service when it is playing this playlist.
			if (audioService != null && playlist != null) {
				boolean isPlaying =
							playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying)
					audioService.setCacheEnabled(true);
			}

			final PlaylistAdapter2 adapter2 =
							(PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter2 != null)
				adapter2.setAdLoader(cacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute(new Void[0]);

		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			// Marks the cache service unbound, clears pendingInfoItem, and detaches the adapter
			// from the cache service.
			cacheBound = false;
			pendingInfoItem = null;
			PlaylistAdapter2 adapter2 =
						(PlaylistAdapter2)recyclerView.getAdapter();

			if (adapter2 != null) {
				adapter2.setAdLoader((AdLoader)null);
			}
		}
	};
}
