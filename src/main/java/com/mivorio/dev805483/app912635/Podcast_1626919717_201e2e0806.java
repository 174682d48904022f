/*
 * Drives a podcast episode list screen: it shows a Playlist in a RecyclerView, plays tracks
 * through a bound AudioService, and downloads, streams, caches and deletes episode files through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded or expanded by the PlaylistManager service, which answers with local
 * broadcasts that replace the list and hand it to the audio service. Both services are bound in
 * onStart and unbound in onStop, and the four broadcast receivers are registered and dropped in
 * the same pair, so they only run while the screen is started. Context-menu and options-menu
 * actions become service intents, runtime permission flows for setting ringtones, or a track-info
 * dialog filled by background lookup tasks. A CacheSyncTask reconciles cache records with the
 * files on disk and with the service's playback state after the services connect and after a cache
 * file loads.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the adapter's item-click, context-menu and ad listener at once; refreshList passes
 * this activity to PlaylistAdapter2 in three listener slots. The screen's state lives in instance
 * fields shared by the service connections, the local receivers and the menu handlers, which all
 * run on the main thread, while CacheSyncTask reads the same fields from a background thread.
 */
public class Podcast_1626919717_201e2e0806 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	/**
	 * Storage-permission request codes, one per ringtone type. The same value is kept in
	 * pendingIndex while a request is open, and ensureStoragePermission and
	 * onRequestPermissionsResult switch on it to pick TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM for setAsRingtone.
	 */
	private static final int		CONFIRM_SET_RINGTONE_PERMISSION_REQUEST_CODE		= 1;
	private static final int		CONFIRM_SET_NOTIFICATION_PERMISSION_REQUEST_CODE	= 2;
	private static final int		CONFIRM_SET_ALARM_PERMISSION_REQUEST_CODE			= 3;
	/**
	 * Request code for the system write-settings screen; it comes back through onActivityResult
	 * rather than onRequestPermissionsResult, and it is the only code that method acts on before
	 * handing every result to the superclass.
	 */
	private static final int		CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE		= 50;

	// Context menu groups.
	private static final int		MENU_GROUP_CONTEXT_RINGTONE				= 1;
	/**
	 * onCreateTrackContextMenu adds every entry with one of these as its group id and the track's
	 * list position as its item id, so onContextItemSelected learns the action from the group and
	 * the track from the item id. The values only need to differ from each other;
	 * onContextItemSelected hands unknown groups to the superclass.
	 */
	private static final int		MENU_GROUP_CONTEXT_NOTIFICATION			= 2;
	private static final int		MENU_GROUP_CONTEXT_ALARM				= 3;
	private static final int		MENU_GROUP_CONTEXT_SHARE				= 4;
	private static final int		MENU_GROUP_CONTEXT_TRACK_INFO			= 6;
	private static final int		MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY	= 11;
	private static final int		MENU_GROUP_CONTEXT_DOWNLOAD				= 12;
	private static final int		MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD		= 13;
	private static final int		MENU_GROUP_CONTEXT_STREAM				= 14;
	private static final int		MENU_GROUP_CONTEXT_PLAY					= 15;
	private static final int		MENU_GROUP_CONTEXT_PAUSE				= 16;
	private static final int		MENU_GROUP_CONTEXT_STOP					= 17;
	private static final int		MENU_GROUP_CONTEXT_REWIND				= 18;
	private static final int		MENU_GROUP_CONTEXT_DELETE				= 19;

	/**
	 * Static, so it holds for every instance of this screen; when false, the Download and
	 * Download-and-play entries are left out of the context menu for remote tracks that are not
	 * cached, while Cancel and Stream can still appear.
	 */
	private static boolean	cacheMenuEnabled	= true;

	/**
	 * One checker shared by all instances; isParentReachable asks it with the key material.
	 */
	private static MivorioActivity.ParentChecker	parentChecker	= new MivorioActivity.ParentChecker();

	/**
	 * Wraps createPlayIntent in a service PendingIntent. Android treats PendingIntents whose
	 * intents match on action and component and that share a request code as the same one,
	 * ignoring extras, so with flags 0 a repeated requestCode would hand back an earlier
	 * PendingIntent carrying an earlier track's extras; the download-and-play path therefore
	 * passes a fresh IdGenerator id each time.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent addressed to AudioService. The track index and player type 2 are
	 * always set; the playlist id only when a playlist is given, and the title only when it is
	 * non-empty, so the service sees those extras as absent otherwise. The same player type value
	 * 2 is written to audioService.playerType throughout this activity.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1626919717_201e2e0806_PlaylistManager.getPrefsName());

		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
		}

		// Intent the service can use to load the saved playlist.
		Intent playlistIntent = Podcast_1626919717_201e2e0806_PlaylistManager.createLoadIntent(context,
			"Podcast_1626919717_201e2e0806_playlist.json");
		// The nested load PendingIntent gets its own IdGenerator request code, so each play intent
		// carries a distinct load PendingIntent instead of one created for an earlier call.
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, IdGenerator.nextId(), playlistIntent, 0));

		return intent;
	}

	/**
	 * Vertical scroll offset of the track-info description. onSaveInstanceState reads it from the
	 * live ScrollView while the dialog is showing, onCreate restores it with 0 as the default, and
	 * onPrepareDialog scrolls back to it; showTrackInfoDialog resets it to 0 for each new lookup.
	 */
	int								trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog (id 2), filled by showTrackInfoDialog and saved and
	 * restored across recreation so onPrepareDialog can refill the dialog after a rotation. A null
	 * or empty value hides that section's heading, separator and text.
	 */
	String							trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Item whose info lookup is in progress; non-null from the moment a lookup is requested until
	 * showTrackInfoDialog, endTrackInfoLookup, a failed asset open or a cancel clears it.
	 * onSaveInstanceState stores it only when non-null, and onCreate treats a restored value as an
	 * unfinished lookup.
	 */
	AudioItem						trackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask					trackInfoTask;
	/**
	 * Uri compared against a live stream's uri in isNewHtml; when the two are equal the metadata
	 * download is skipped and the dialog opens without listener data. Declared volatile, so a
	 * write from another thread is seen by the main thread, and carried across recreation under
	 * the key LastBad7Html.
	 */
	volatile String					lastBadHtml;
	/**
	 * Last text given to setStatusText, saved so onCreate can put it back in the track title view.
	 */
	private String					statusText;
	/**
	 * True when the list comes from PlaylistManager rather than being built from the resource
	 * arrays in onCreate; onRestart reloads or re-expands such a list and onStop saves it.
	 */
	private boolean					playlistExpandable;
	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the progress once the item is found, and the flag survives recreation.
	 */
	private boolean					startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable lists in onCreate or
	 * restored from the saved state.
	 */
	private boolean					needRefreshAction;
	/**
	 * True while the track-info dialog is on screen; its OK button and its cancel clear it, and
	 * onSaveInstanceState uses it to decide whether to read the scroll offset.
	 */
	boolean							showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View					infoView;
	private AudioCacheService		cacheService;
	/**
	 * The bound flag says the connection is live; the request flag says bindService has been
	 * called and the connection may still be pending. onStart binds only when both are false, so a
	 * second start before onServiceConnected does not bind twice, and onStop clears both after
	 * unbinding.
	 */
	private boolean					cacheServiceBound;
	private boolean					cacheBindRequested;
	/**
	 * Latest sync task; onStop cancels it. Each new start replaces the reference, so only the
	 * newest task is cancelled there.
	 */
	private CacheSyncTask			cacheSyncTask;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver	audioReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	private LocalBroadcastManager	localBroadcastManager;
	/**
	 * The list on screen. After onServiceConnected it may be the very object the audio service
	 * holds, in which case changes to its index, modes and playback state are seen by both.
	 */
	private Playlist				playlist;
	private AudioService			audioService;
	/**
	 * Same pairing as cacheServiceBound and cacheBindRequested, for the audio service.
	 */
	private boolean					audioServiceBound;
	private boolean					audioBindRequested;
	private boolean					autoPlayFirst;
	/**
	 * Track to start once both the playlist and the audio service are available; read from the
	 * AutoPlayTrack extra on a fresh start only, so a rotation does not start playback again.
	 * Whichever of onServiceConnected and refreshList gets there first handles it and resets it to
	 * -1.
	 */
	private int						autoPlayTrack	= -1;
	private boolean					retainingConfig;
	protected LinearLayoutManager	layoutManager;
	protected RecyclerView			recyclerView;
	/**
	 * Set in onCreateOptionsMenu when the refresh item is kept, and null when it was removed.
	 */
	private MenuItem				refreshMenuItem;
	private int						toolbarSwatch;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType				playerType		= PlayerType.STREAM;
	/**
	 * One Toast reused by setRepeatMode and setShuffleMode, so quick repeated taps replace its
	 * text instead of queueing a new toast each time.
	 */
	private Toast					toast			= null;

	private int						primaryColor	= -536870913;
	private int						secondaryColor	= -536870913;

	/**
	 * Feature switches for the menus; the ringtone, notification and alarm actions only act when
	 * their switch is true, shareEnabled gates the context-menu Share entry, and shareMenuVisible
	 * decides whether the share item stays in the options menu.
	 */
	private boolean					ringtoneEnabled					= false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareMenuVisible = true;
	/**
	 * Playback views. progressUpdater returns as soon as seekBar is null, and onStop nulls seekBar
	 * and trackTitleView; setStatusText looks trackTitleView up again when it is null.
	 */
	private SeekBar					seekBar;
	private TextView				trackTitleView;
	private TextView				timeCurrentView;

	/**
	 * Next visibility for the blinking time view; flipped on each blink.
	 */
	private boolean					titleBlinkOn	= false;

	/**
	 * Created with the activity on the main thread, so it posts to the main looper; the lookup
	 * paths use it to run dialog changes on that thread after the current call returns.
	 */
	private final Handler			handler			= new Handler();
	private AdLoader				trackDetails;
	/**
	 * Track index passed to AppUtils.getShareText when share text comes out empty.
	 */
	int								pendingTrack	= -1;

	/**
	 * Display rotation read at the end of onCreate; stays -1 when no display was returned.
	 */
	private int						initialRotation	= -1;

	/**
	 * Connection for AudioService; its callbacks run on the main thread, and it is where this
	 * screen's list and the service's list are reconciled.
	 */
	private ServiceConnection		audioConnection	= new ServiceConnection()
													{
														// Three cases: the service has no list or an empty
														// one, so it takes this screen's list; it already
														// holds an equal list, so this screen adopts the
														// service's object and points the adapter at it,
														// leaving one shared list; or it holds a different
														// list, which is left alone. In the first two cases
														// the service is also set to player type 2 with
														// cache sync enabled.
														@Override
														public final void onServiceConnected(ComponentName className, IBinder binder)
														{
															// We've bound to the service
															audioService = (AudioService) ((ServiceBinder) binder).serviceRef
																	.get();
															audioServiceBound = true;
															if (playlist != null && audioService != null)
															{
																Playlist serviceList = audioService.getPlaylist();
																if (serviceList == null
																		|| serviceList.size() == 0)
																{
																	audioService.setPlaylist(playlist);
																	audioService.playerType = 2;
																	audioService.setCacheSyncEnabled(true);
																} else if (playlist.isSameList(serviceList))
																{
																	playlist = serviceList;
																	audioService.playerType = 2;
																	audioService.setCacheSyncEnabled(true);
																	PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView
																			.getAdapter();
																	if (adapter != null)
																		adapter.setPlaylist(serviceList);
																}

																// Cache state depends on which item the service is
																// playing, so it is synced again now that the
																// service is known.
																cacheSyncTask = new CacheSyncTask();
																if (cacheSyncTask != null)
																	cacheSyncTask.execute();

																// A pending auto-play track wins over autoPlayFirst;
																// both are consumed here so refreshList does not
																// start the same track a second time.
																if (autoPlayTrack >= 0)
																{
																	playTrack(autoPlayTrack);
																	autoPlayTrack = -1;
																	autoPlayFirst = false;
																} else if (autoPlayFirst)
																{
																	playTrack(0);
																	autoPlayFirst = false;
																}
															}
															// Recomputes the options menu, since
															// goto_current_track is shown only when the service
															// plays this list.
															supportInvalidateOptionsMenu();
														}

														@Override
														public final void onServiceDisconnected(
																ComponentName arg0)
														{
															// Only the flag is cleared; audioService keeps its
															// last reference, and playTrack rebinds when it sees
															// the reference set but the flag false.
															audioServiceBound = false;
														}

													};

	/**
	 * Connection for AudioCacheService; connecting loads the cache records and hands the service
	 * to the adapter so rows can show cache state.
	 */
	private ServiceConnection		cacheConnection	= new ServiceConnection()
													{
														@Override
														public final void onServiceConnected(ComponentName className, IBinder binder)
														{
															// We've bound to the service
															cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
																	.get();
															cacheServiceBound = true;
															// Loads the shared cache file and this podcast's own
															// one; the LOADED broadcast for either name triggers
															// another cache sync in AudioCacheServiceReceiver.
															cacheService.loadCacheFile("audio_cache.dat");
															cacheService.loadLocalCacheFile("Podcast_1626919717_201e2e0806_cache.dat");
															// Cache sync on the audio service is turned on only
															// when it holds this same list.
															if (audioService != null
																	&& playlist != null
																	&& playlist.isSameList(audioService
																			.getPlaylist()))
															{
																audioService.setCacheSyncEnabled(true);
															}
															PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView
																	.getAdapter();
															if (adapter != null)
																adapter.setCacheService(cacheService);
                                                            cacheSyncTask = new CacheSyncTask();
                                                            if (cacheSyncTask != null)
                                                                cacheSyncTask.execute();
														}

														@Override
														public final void onServiceDisconnected(
																ComponentName arg0)
														{
															// Clears the bound flag and drops the ad loader from
															// this activity and the adapter; cacheService itself
															// is nulled only in onStop.
															cacheServiceBound = false;
															trackDetails = null;
															PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView
																	.getAdapter();
															if (adapter != null)
																adapter.setAdLoader(null);
														}
													};

	/**
	 * Each run shows or hides the current-time view in turn, so repeated runs make it blink;
	 * nothing happens while the view has not been looked up.
	 */
	private BlinkTimer				blinkTask		= new BlinkTimer(new Runnable()
													{
														@Override
														public final void run()
														{
															if (timeCurrentView != null)
															{
																timeCurrentView
																		.setVisibility(titleBlinkOn ? View.VISIBLE
																				: View.INVISIBLE);
																titleBlinkOn = !titleBlinkOn;
															}
														}
													});

	/**
	 * Copies the service position to the seek bar and the time text. It schedules itself again
	 * only while the service is playing, so the first run after a pause or stop leaves it idle
	 * until it is posted again.
	 */
	private Runnable				progressUpdater	= new Runnable()
													{

														@Override
														public final void run()
														{
															if (audioService != null)
															{
																// Stop if the
																// seekbar is no
																// longer
																// available.
																if (seekBar == null)
																	return;

																// Update
																// progressbar in
																// onScreen
																// widgets.
																int currentPos = audioService
																		.getCurrentPosition();
																// A position of -1 means the service has none; the
																// same value goes to the seek bar, which clamps it
																// to its range, and the time text shows 0:00.
																if (currentPos != -1)
																{
																	seekBar.setProgress(currentPos);
																	setCurrentTimeText(TimeFormatter
																			.formatTime(currentPos));
																} else
																{
																	seekBar.setProgress(currentPos);
																	setCurrentTimeText("0:00"); //$NON-NLS-1$
																}

																// A paused or stopped service ends the loop here.
																if (audioService.isPlaying())
																{
																	// Request
																	// again
																	// in a
																	// second.
																	seekBar.postDelayed(progressUpdater, 1000);
																}
															}
														}

													};

	/**
	 * Builds share text for an item: the title, then in parentheses whichever of album, artist and
	 * date are non-empty, joined by commas, then a space and the uri, all passed through the
	 * listening_to string. For example, title Intro with only artist Host gives Intro (Host)
	 * followed by a space and the uri. Without a title the label is the uri alone, and with
	 * neither it is empty, though the listening_to string still wraps it. Dates go through
	 * DateParser and are shown with an abbreviated month.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = ""; //$NON-NLS-1$
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasDate = date != null ? date.length() > 0 : false;
				if (hasAlbum || hasArtist || hasDate)
				{
					title = title + " ("; //$NON-NLS-1$
					if (hasAlbum)
					{
						title = title + album;

						if (hasArtist)
							title = title + ", " + artist; //$NON-NLS-1$
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), //$NON-NLS-1$
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}

					} else if (hasArtist)
					{
						title = title + artist;
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), //$NON-NLS-1$
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}

					} else if (hasDate)
					{
						Date d = DateParser.parse(date);
						title = title + DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = title + ")"; //$NON-NLS-1$
				}
				if (title.length() > 0)
				{
					title = title + ' ';
				}
				label = title + item.uri;
			}
			// No title set - use the uri, if it exists.
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Step before setAsRingtone: makes sure WRITE_EXTERNAL_STORAGE is granted. The request code
	 * goes into pendingIndex and the track position into pendingType, because the permission
	 * answer arrives later in onRequestPermissionsResult without the position. When the system
	 * says a rationale should be shown, a confirm dialog comes first and its OK button sends the
	 * request; any other button or a cancel clears both pending fields. When the permission is
	 * already held, the ringtone type is picked from the request code at once.
	 */
	private void ensureStoragePermission(int requestCode, int position)
	{
		pendingIndex = requestCode;
		pendingType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE :
										// Reads the request code back from pendingIndex, since
										// this runs later, when the dialog button is pressed.
										ActivityCompat.requestPermissions(Podcast_1626919717_201e2e0806.this, new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingIndex);
										break;
									default :
										pendingIndex = pendingType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingIndex = pendingType = -1;
							}
						});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else
		{
			switch (requestCode)
			{
				case CONFIRM_SET_ALARM_PERMISSION_REQUEST_CODE :
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				case CONFIRM_SET_NOTIFICATION_PERMISSION_REQUEST_CODE :
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONFIRM_SET_RINGTONE_PERMISSION_REQUEST_CODE :
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
			}
			// Leaves the same cleared state that onRequestPermissionsResult leaves after a granted
			// request.
			pendingIndex = pendingType = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument,
	 * BUTTON_POSITIVE being OK, so callers route anything but OK to their default branch;
	 * dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks PlaylistManager to read the saved playlist file, passing maxAgeMilliSecs along:
	 * onCreate and onRestart pass 86400000, one day in milliseconds, while onCreate passes 0 when
	 * track-info state was restored. The outcome comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and NOT_LOADED leads to a full expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// Load the playlist through the PlaylistManager; the result is
		// broadcast back to this activity.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.LOAD",
				null, this, Podcast_1626919717_201e2e0806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Podcast_1626919717_201e2e0806_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Opens the episode screen for a tapped row; negative indexes are ignored. Only the index
	 * travels as an intent extra; the playlist itself is handed over through PlaylistManager's
	 * static setCurrentPlaylist, so it is set before the launch. FLAG_ACTIVITY_CLEAR_TOP finishes
	 * the activities above an episode screen already in the task, and the launch goes through
	 * AdManager so an interstitial may come first.
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			// Open the episode detail screen.
			final Intent intent = new Intent(this, Podcast_1626919717_201e2e0806_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex); //$NON-NLS-1$

			// Share the current playlist with the detail screen.
			Podcast_1626919717_201e2e0806_PlaylistManager.setCurrentPlaylist(playlist);

			AdManager.launchWithInterstitial(this, new IntentLauncher(this, intent));

		}
	}

	/**
	 * Builds the long-press menu for one row; every entry uses the track position as its item id.
	 * Apart from Share, entries are added only while the cache service is bound. currentTrack is
	 * true only when the audio service holds this same list and the position is its current index;
	 * it decides whether Pause, Stop and Rewind follow live playback or the cache's saved
	 * position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null)
			{
				boolean currentTrack = false;
				if (audioService != null && playlist.isSameList(audioService.getPlaylist()))
				{
					currentTrack = playlist.isCurrent(position);
				}

				// Tracks that can play without a download: no item, not remote, a local file, or
				// already cached. They get playback entries; remote uncached tracks go to the else
				// branch for download and stream entries.
				if (item == null || !item.isRemote() || item.isLocalFile() || cacheService.hasCachedFile(item.uri))
				{
					// Playback state is read from the list object, which is shared with the
					// service when both hold the same list. Play is hidden only while this very
					// track is Playing; Pause needs Playing or Preparing, and Stop anything but
					// Stopped.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!currentTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack)
					{
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						// Rewind needs a position past 0: the service's live position for the
						// current track, the cache's saved position for any other.
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else
					{
						if (cacheService.getSavedPosition(item.uri) > 0)
						{
							menu.add(MENU_GROUP_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && cacheService.hasCachedFile(item.uri))
					{
						menu.add(MENU_GROUP_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				} else
				{
					// Download entries appear only when the cache state is none of QUEUED,
					// DOWNLOADING, DOWNLOADED and PLAYING, and Download and play is also dropped
					// while the track is STREAMING. For example, a STREAMING track gets Download
					// but neither Download and play nor Stream.
					if (cacheMenuEnabled)
					{
						String uri = item.uri;

						boolean showDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheState cacheState = cacheService.getCacheState(uri);
							showDownload = cacheState != CacheItem.CacheState.QUEUED
									&& cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED
									&& cacheState != CacheItem.CacheState.PLAYING;
						}

						if (showDownload)
						{
							if (cacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					// Cancel is offered only while a download is running.
					boolean showCancel = cacheService != null ? cacheService.getCacheState(uri) == CacheItem.CacheState.DOWNLOADING
							: false;
					if (showCancel)
					{
						menu.add(MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					uri = item.uri;
					boolean showStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheState cacheState = cacheService.getCacheState(uri);
						showStream = cacheState != CacheItem.CacheState.STREAMING
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
					}
					if (showStream)
					{
						menu.add(MENU_GROUP_CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// For a remote current track, Pause and Stop follow the service's isPlaying
					// and isPaused rather than the list's playback state.
					if (currentTrack && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_GROUP_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else
					{
						if (cacheService.getSavedPosition(item.uri) > 0)
						{
							menu.add(MENU_GROUP_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			// Share is added for every valid position, even when the cache service is not bound.
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1626919717_201e2e0806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast"; //$NON-NLS-1$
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. The grant is read from
	 * canWriteSettings, not from resultCode; when granted and a ringtone request is still pending,
	 * the flow moves on to the storage permission with the saved code and position, otherwise the
	 * pending request is dropped. Every result is also passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE :
			{
				if (canWriteSettings())
				{
					if (pendingIndex != -1 && pendingType != -1)
					{
						ensureStoragePermission(pendingIndex, pendingType);
					}
				} else
				{
					pendingIndex = pendingType = -1;
				}
				break;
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
	 * Open ringtone request: pendingIndex holds the request code (1 to 3) and pendingType the
	 * track position. -1 in both means nothing is pending, and every path that finishes or
	 * abandons a request resets both.
	 */
	private int pendingIndex = -1;
	private int pendingType = -1;
	/**
	 * Handles onclick events for control buttons.
	 */
	@Override
	public void onClick(View view)
	{
		// Play hands this list to the service, replacing whatever it held, and starts at the
		// list's current index, or 0 with no list. Previous and Next go through the service only
		// while it plays this list; otherwise they only move this list's cursor and redraw the
		// rows, so nothing starts playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play :
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null
								? playlist.getCurrentIndex()
								: 0);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast_1626919717_201e2e0806"); //$NON-NLS-1$
					}
					break;
				case R.id.pause :
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case R.id.stop :
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				case R.id.prev :
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;

				case R.id.next :
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.indicator_shuffle :
					if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
					{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					} else
					{
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat :
					// Without a playlist the cycle starts from OFF, so a tap sets ONE_TRACK on the
					// service and in the preferences only.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    break;
			}
		}
	}

	/**
	 * The item id carries the track position and the group id the action, as set in
	 * onCreateTrackContextMenu; an item id of -1 means the entry did not come from that menu and
	 * goes to the superclass. Unknown groups also fall through to the superclass, while every
	 * known group counts as handled even when its checks make it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		Intent intent;
		switch (item.getGroupId())
		{
			case MENU_GROUP_CONTEXT_TRACK_INFO :
				if (playlist != null)
				{
					AudioItem loaded = playlist.getItem(pos);
					if (loaded != null)
					{
						trackInfoItem = loaded;
						showDialog(3);
					}
				}
				break;
			case MENU_GROUP_CONTEXT_SHARE :
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem loaded = playlist.getItem(pos);
						if (loaded != null)
						{
							String text = buildTrackLabel(loaded);
							if (text.length() == 0)
							{
								// Fallback when the label comes out empty: share text from
								// AppUtils for pendingTrack.
								String url = AppUtils.getShareText(this, pendingTrack);
								text = getString(R.string.listening_to, url);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
						{
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
					{
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_CONTEXT_RINGTONE :
				if (ringtoneEnabled)
				{
					// Ringtone, notification and alarm share one flow: the write-settings
					// permission first when it is missing, then the storage permission, then
					// setAsRingtone with the type matching the request code.
					if (canWriteSettings())
						ensureStoragePermission(
								CONFIRM_SET_RINGTONE_PERMISSION_REQUEST_CODE, pos);
					else
						ensureWriteSettingsPermission(
								CONFIRM_SET_RINGTONE_PERMISSION_REQUEST_CODE, pos);
				}
				break;
			case MENU_GROUP_CONTEXT_NOTIFICATION :
				if (notificationEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(
								CONFIRM_SET_NOTIFICATION_PERMISSION_REQUEST_CODE, pos);
					else
						ensureWriteSettingsPermission(
								CONFIRM_SET_NOTIFICATION_PERMISSION_REQUEST_CODE, pos);
				}
				break;
			case MENU_GROUP_CONTEXT_ALARM :
				if (alarmEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(CONFIRM_SET_ALARM_PERMISSION_REQUEST_CODE,
								pos);
					else
						ensureWriteSettingsPermission(
								CONFIRM_SET_ALARM_PERMISSION_REQUEST_CODE, pos);
				}
				break;
			case MENU_GROUP_CONTEXT_PLAY :
				playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast_1626919717_201e2e0806"); //$NON-NLS-1$
				break;
			case MENU_GROUP_CONTEXT_PAUSE :
				// Pause and Stop act only when the chosen row is the service's current track in
				// this same list, so a menu opened for another track does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrent(pos))
				{
					audioService.playerType = 2;
					audioService.setCacheSyncEnabled(true);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
                }
				break;
			case MENU_GROUP_CONTEXT_STOP :
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrent(pos))
				{
					audioService.playerType = 2;
					audioService.setCacheSyncEnabled(true);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
                }
				break;
			case MENU_GROUP_CONTEXT_REWIND :
				// Rewinding the current track seeks the service to 0 and also clears the saved
				// position; for any other track only the saved position is cleared, which needs
				// the cache service. The rows are redrawn so they reflect the change.
				if (audioService != null && playlist != null)
				{
					boolean isPlayingTrackUpdated = playlist.isSameList(audioService.getPlaylist())
							&& playlist.isCurrent(pos);
					boolean rewound = false;
					if (isPlayingTrackUpdated)
					{
						audioService.playerType = 2;
						audioService.setCacheSyncEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setSavedPosition(playlist.getUri(pos), 0);
						}
						rewound = true;
					} else if (cacheService != null)
					{
						cacheService.setSavedPosition(playlist.getUri(pos), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
                    }
				}
				break;
			case MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY :
				if (playlist != null)
				{
					AudioItem loaded = playlist.getItem(pos);
					// Live streams and non-remote tracks are not downloaded.
					if (loaded != null && loaded.isRemote() && !loaded.type.isLiveStream())
					{
						boolean started = false;
						// A fresh request code per tap keeps each play PendingIntent separate, so
						// two queued downloads keep their own track index and title.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = Podcast_1626919717_201e2e0806.createPlayPendingIntent(this, playlist, pos, loaded.title,
								requestCode);
						if (playIntent != null)
						{
							// With the cache service bound the call is direct; otherwise a
							// DOWNLOAD intent starts the service and carries the same
							// PendingIntent as its autoplay intent.
							if (cacheService != null)
							{
								cacheService.downloadAndPlay(loaded.uri, false, true, playIntent);
								started = true;
							} else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev805483.app912635.extra.FROM_URI",
										loaded.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								downloadIntent
										.putExtra(
												"com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
												playIntent);
								startService(downloadIntent);
								started = true;
							}
                            if (started)
							{
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast_1626919717_201e2e0806"); //$NON-NLS-1$
							}
						} else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_CONTEXT_DOWNLOAD :
				if (playlist != null)
				{
					AudioItem loaded = playlist.getItem(pos);
					if (loaded != null && loaded.isRemote() && !loaded.type.isLiveStream())
					{
						// Same bound-or-start choice as above, without autoplay.
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", loaded.uri);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(intent);
                        }
						else
						{
							cacheService.download(loaded.uri, false);
                        }
					}
				}
				break;
			case MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD :
				if (playlist != null && cacheService != null)
				{
					 AudioItem loaded = playlist.getItem(pos);
					 if (loaded != null)
					 {
						 cacheService.cancelDownload(loaded.uri);
                     }
				}
				break;
			case MENU_GROUP_CONTEXT_STREAM :
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast_1626919717_201e2e0806"); //$NON-NLS-1$
				break;
			case MENU_GROUP_CONTEXT_DELETE :
				if (playlist != null)
				{
					AudioItem loaded = playlist.getItem(pos);
					if (loaded != null)
					{
						// Deletion likewise calls the bound service or sends a DELETE intent; the
						// DELETED broadcast later shows a toast for tracks of this list.
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", loaded.uri);
							startService(intent);
						}
						else
						{
							cacheService.delete(loaded.uri);
						}
					}
				}
				break;
			default :
				handled = false;
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list view, restores track-info and refresh state, then gets the playlist one of
	 * three ways: when PlaylistManager is already loading, it waits for that broadcast and shows
	 * refresh progress; when the list is expandable, it asks the manager to load the saved file;
	 * otherwise it builds the list at once from the resource arrays and shows it. Services are
	 * bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1626919717_201e2e0806_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean fetchTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Marks an unfinished lookup, which makes the playlist load below pass a maximum age
			// of 0 instead of one day.
			fetchTrackInfo |= trackInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh start; after recreation savedInstanceState is non-null
		// and autoPlayTrack stays -1.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra(
					"AutoPlayTrack", -1);
			startIntent.getBooleanExtra(
					"fromNotification", false);
		}
		autoPlayFirst = false;

		boolean needToBuildPlaylist = true;
		// The manager is already busy with this list, so none is built here;
		// PlaylistManagerReceiver receives the result.
		if (Podcast_1626919717_201e2e0806_PlaylistManager.isLoading(this))
		{
			needToBuildPlaylist = false;
			// On a fresh start, check whether the playlist is expandable.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1626919717_201e2e0806_track_types,
					R.array.Podcast_1626919717_201e2e0806_track_files);

			// If the playlist is still being loaded, show the progress.
			if (Podcast_1626919717_201e2e0806_PlaylistManager.isLoading(this))
			{
				startRefreshProgress();
			}
		} else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1626919717_201e2e0806_track_types,
				R.array.Podcast_1626919717_201e2e0806_track_files);
			if (playlistExpandable)
			{
				needToBuildPlaylist = false;
				needRefreshAction = true;
				// 86400000 is one day in milliseconds; 0 is passed instead while track-info state
				// is being restored.
				loadPlaylist(showingTrackInfo || fetchTrackInfo ? 0
						: 86400000L);
			}
		}
		// Non-expandable lists are built synchronously from four resource arrays: files, titles,
		// descriptions and types.
		if (needToBuildPlaylist)
		{
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// The folder prefixes asset names when the track-info lookup opens an asset, and it is
			// passed to SetRingtoneService with each ringtone request.
			builder.folder = "Podcast_1626919717_201e2e0806/podcast_playlist_144";
			Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this,
					R.array.Podcast_1626919717_201e2e0806_track_files,
					R.array.Podcast_1626919717_201e2e0806_track_titles,
					R.array.Podcast_1626919717_201e2e0806_track_descriptions,
					R.array.Podcast_1626919717_201e2e0806_track_types);
			trackBuilder.sortOrder = Playlist.SortOrder.MANUAL;
			trackBuilder.shuffleMode = getShuffleMode();
			trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
			trackBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806_Episode"; //$NON-NLS-1$
			playlist = trackBuilder.build();
			refreshList();
		}

		// Volume should control only the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info in infoView, id 3 is the indeterminate
     * progress shown while a lookup runs. Their content is filled in onPrepareDialog, which the
     * framework calls before every show, not here.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2 :
			{
				infoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog,
									int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				return dialog;
			}
			case 3 :
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes dialog 3, so
						// the next showDialog(3) builds a new dialog and onPrepareDialog starts a
						// fresh lookup.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default :
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The share item is kept and forced to show as an action with its icon when shareMenuVisible
	 * is set, and removed otherwise. The refresh item is kept only when needRefreshAction is set;
	 * holding its reference lets startRefreshProgress expand it, and a refresh requested before
	 * the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup task as the activity goes; the service connections were already
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu item clicks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Shuffle items leave handled false, so the superclass also gets them after the mode is
        // set. Repeat items count as handled only when a playlist exists. Refresh saves the scroll
        // position before asking PlaylistManager to expand the list again.
        boolean handled;
        switch (item.getItemId())
        {
			case R.id.shuffle_mode_on :
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off :
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
				{
					handled = false;
				}
				break;
			case R.id.stop :
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.preferences :
			{
				// Launch Preference activity
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh :
			{
				// Save current list position
				saveListState();
                refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919717_201e2e0806"); //$NON-NLS-1$
				handled = true;
				break;
			}
			case R.id.goto_current_track :
			{
				// Opens the episode screen for the service's current track only while the service
				// plays this list and the list has a current index; otherwise a toast says there
				// is none.
				boolean isPlayingTracks = false;
				int currentTrack = -1;
				if (playlist != null && audioService != null)
				{
					isPlayingTracks = playlist.isSameList(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}
				if (isPlayingTracks && currentTrack != -1)
				{
					final Intent intent = new Intent(this, Podcast_1626919717_201e2e0806_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack); //$NON-NLS-1$
					Podcast_1626919717_201e2e0806_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			case R.id.share :
			{
				// Share text prefers what the service is playing: its now-playing text wrapped in
				// listening_to, unless it equals the no_track string, followed by the current
				// item's uri. Without an active service it uses the label of this list's current
				// item, and with nothing at all the AppUtils share text.
				String text = ""; //$NON-NLS-1$
				if (audioService != null && audioService.isActive())
				{
					String station = audioService.getNowPlayingText();
					if (station != null
							&& station.length() > 0
							&& !station.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, station);
					}
					AudioItem currentItem = audioService
							.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
							text = text + " "; //$NON-NLS-1$
						text = text
								+ currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String url = AppUtils.getShareText(this, pendingTrack);
					text = getString(R.string.listening_to, url);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			default :
				handled = false;
				break;
        }
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the scroll position and playback position in this activity's preferences each time
	 * the screen is left; refreshList reads the scroll position back.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingConfig = false;
	}

	/**
	 * Runs before each showDialog. For dialog 2 it fills each section from the track fields and
	 * hides a section's heading, separator and text when its value is empty. For dialog 3 it
	 * starts the lookup that ends in dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled when showingTrackInfo is false, leaving the texts from the
			// previous show.
			if (showingTrackInfo && infoView != null)
			{
				TextView titleText = (TextView) infoView
						.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackTitle != null && trackTitle.length() > 0
							? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistLabel = infoView.findViewById(R.id.artist_heading);
				View artistSep = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistSep != null)
						artistSep.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistSep != null)
						artistSep.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumLabel = infoView.findViewById(R.id.album_heading);
				View albumSep = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if (albumSep != null)
						albumSep.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if (albumSep != null)
						albumSep.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearLabel = infoView.findViewById(R.id.year_heading);
				View yearSep = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if (yearSep != null)
						yearSep.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
					if (yearSep != null)
						yearSep.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastLabel = infoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastSep = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastSep != null)
						shoutcastSep.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastSep != null)
						shoutcastSep.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionLabel = infoView
						.findViewById(R.id.description_heading);
				View descriptionSep = infoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionSep != null)
						descriptionSep.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because at prepare time the text has not been
							// laid out yet, and a ScrollView cannot scroll past content it has not
							// measured.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);

								}
							});
						}
					}
				} else
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if (descriptionSep != null)
						descriptionSep.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3)
		{
			// Preparing the progress dialog (id 3) is what starts the track-info fetch. Each path
			// ends in the info dialog, or else removes the dialog with a toast.
			if (trackInfoItem != null)
			{
				final AudioItem item = trackInfoItem;
				// Live streams download stream metadata, unless the uri equals lastBadHtml, in
				// which case the dialog shows straight away with no metadata.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
                        trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Podcast_1626919717_201e2e0806$TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfoDialog(item, DownloadResult.empty());
					}
				} else
				{
                    trackInfoItem = item;
                    // Assets are opened from the app's assets under the playlist's folder. For
                    // example, folder Podcast_1626919717_201e2e0806/podcast_playlist_144 and uri
                    // ep1.mp3 give the asset name
                    // Podcast_1626919717_201e2e0806/podcast_playlist_144/ep1.mp3; a null or empty
                    // folder leaves the uri unchanged.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Podcast_1626919717_201e2e0806$TrackInfoLoadedListener(this, item));
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
                                assetName = folder + "/" + assetName; //$NON-NLS-1$
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                assetName);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // fallback is posted to the handler, so it runs after this prepare
                            // call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1626919717_201e2e0806$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
					else
					{
                        // Other tracks are read from their uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(new Podcast_1626919717_201e2e0806$TrackInfoLoadedListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
			else
			{
                // Without an item there is nothing to look up; the error runnable is posted so it
                // runs after this call returns.
                if (handler != null) {
                    handler.post(new Podcast_1626919717_201e2e0806$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

	/**
	 * Ends a lookup and shows its result. The task fields are cleared at once, and the dialog work
	 * is posted so it runs on the handler's thread after the caller returns. Only the exact object
	 * from DownloadResult.empty() counts as no result; any other result adds the song title under
	 * the item title and builds a status block of online state, listeners, peak, maximum and
	 * bitrate.
	 */
	private void showTrackInfoDialog(final AudioItem item, final DownloadResult remoteResult)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String status = ""; //$NON-NLS-1$
					if (remoteResult != null && remoteResult != DownloadResult.empty())
					{
						String message = System.getProperty("line.separator"); //$NON-NLS-1$
						if (remoteResult.getSongTitle().length() > 0)
						{
							// For example, item title Morning and song title Tune give Morning, an
							// empty line, then Tune.
							trackTitle = item.title + message + message + remoteResult.getSongTitle();
						} else
						{
							trackTitle = item.title;
						}
						status = getString(remoteResult.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ message;
						status = status
								+ getString(R.string.metadata_current_listeners,
										remoteResult.currentListeners, remoteResult.uniqueListeners) + message;
						status = status
								+ getString(R.string.metadata_peak_listeners,
										remoteResult.peakListeners) + message;
						status = status
								+ getString(R.string.metadata_max_listeners,
										remoteResult.maxListeners) + message;
						status = status
								+ getString(R.string.metadata_bitrate,
										remoteResult.bitrate);
					} else
					{
						trackTitle = item.title;
					}
					// Artist, album and year are blanked so their sections hide; the status text
					// goes into the shoutcast section.
					showingTrackInfo = true;
					trackShoutcast = status;
					trackArtist = ""; //$NON-NLS-1$
					trackAlbum = ""; //$NON-NLS-1$
					trackYear = ""; //$NON-NLS-1$
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
	// they call.

	static void showTrackInfo(Podcast_1626919717_201e2e0806 outer, AudioItem item, TrackInfo2 info)
	{
		// Gives the listener classes access to the private showTrackInfoDialog.
		outer.showTrackInfoDialog(item, info);
	}

	// Clears the task fields, so a later cancel does not act on a finished task.
	static void endTrackInfoLookup(Podcast_1626919717_201e2e0806 outer)
	{
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
	}

	// Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
	static void dropTrackInfoDialog(Podcast_1626919717_201e2e0806 outer)
	{
		outer.removeDialog(2);
	}

	// The info dialog opens at its top.
	static void resetTrackInfoScroll(Podcast_1626919717_201e2e0806 outer)
	{
		outer.trackInfoScrollY = 0;
	}

	/**
	 * goto_current_track is visible only while the service plays this list and the list has a
	 * current index; invalidating the menu after connection and list changes runs this check
	 * again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null)
		{
			boolean isPlayingTracks = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null)
			{
				isPlayingTracks = playlist.isSameList(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			gotoCurrent.setVisible(isPlayingTracks && currentTrack != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage request from ensureStoragePermission. The position comes from
	 * pendingType because the callback does not carry it. An empty grantResults array, as for an
	 * interrupted request, or a denial does nothing, and the pending fields are reset in every
	 * case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case CONFIRM_SET_ALARM_PERMISSION_REQUEST_CODE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONFIRM_SET_NOTIFICATION_PERMISSION_REQUEST_CODE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONFIRM_SET_RINGTONE_PERMISSION_REQUEST_CODE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingIndex = pendingType = -1;
	}

	/**
	 * Only expandable lists are refreshed on return: a manager status of EXPANDED starts a new
	 * expansion, SAVED reloads the saved file with a one-day maximum age, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			boolean needsRefresh = false;
			boolean offlinePlaylistNeeded = false;
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1626919717_201e2e0806_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				needsRefresh = true;
			} else if (status == PlaylistStatus.SAVED)
			{
				offlinePlaylistNeeded = true;
			}
			if (needsRefresh)
			{
				refreshPlaylist();
			} else if (offlinePlaylistNeeded)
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The lookup item is stored only when one is pending. The scroll offset is read from the live
	 * view only while the dialog is showing; otherwise no offset is written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			final View scrollView = infoView
					.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four local receivers. Each receiver is registered only
	 * when its field is null, and onStop unregisters and nulls it, so a start-stop cycle registers
	 * each one once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Make sure the services are started
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			// The audio service is bound with BIND_AUTO_CREATE, so this binding creates it when it
			// is not running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent startCacheServiceIntent = new Intent(
					"com.mivorio.dev805483.app912635.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; onStop asks it to stop only when idle.
			startService(startCacheServiceIntent);
			bindService(startCacheServiceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null)
		{
			// When already bound, the cache files are read again instead of binding a second time.
			cacheService.loadCacheFile("audio_cache.dat");
			cacheService.loadLocalCacheFile("Podcast_1626919717_201e2e0806_cache.dat");
		}
		if (cacheReceiver == null)
		{
			// Setup our intent filter for intents the Activity needs to act on.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioReceiver == null)
		{
			// Setup our intent filter for intents the Activity needs to act on.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Setup our intent filter for intents the Activity needs to act on.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Saves an expandable list the manager has not saved yet, cancels the sync task, unbinds both
	 * services, clears the adapter's ad loader and unregisters all four receivers, so the next
	 * onStart binds and registers again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Podcast_1626919717_201e2e0806_PlaylistManager
					.isSaved(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView
				.getAdapter();
		if (adapter != null)
			adapter.setAdLoader(null);

		// Runs before the unbind below, while cacheService still holds the bound reference.
		AudioCacheService.stopIfIdle(this, cacheService);
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping seekBar makes a pending progressUpdater run return without rescheduling.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}


	/**
	 * False for null or for the uri stored in lastBadHtml; any other string counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int regularDensity)
	{
		// -1 means no swatch, keeping the previous value.
		if (swatch != -1)
			toolbarSwatch = swatch;
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * Records the pending request like ensureStoragePermission, then asks for confirmation before
	 * opening the system screen where the user lets this package modify system settings. OK
	 * launches it for result under code 50, which onActivityResult handles; any other button or a
	 * cancel drops the pending request.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int position)
	{
		pendingIndex = requestCode;
		pendingType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
							{
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635")); //$NON-NLS-1$
								startActivityForResult(intent,
										CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
								break;
							}
							default :
								pendingIndex = pendingType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingIndex = pendingType = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded list to the audio service while keeping the service on the track it
	 * plays. Both callers assign the new list to playlist first, so the matches check compares the
	 * service's list with the new one. When they differ and are not even the same list, the
	 * service keeps its own list. Otherwise the service's playback state is copied onto the new
	 * list, which then replaces the service's list; with no list in the service the new list is
	 * simply handed over.
	 */
	private void setPlaylistFromAudio(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				if (!serviceList.matches((Object) playlist))
				{
					if (!serviceList.isSameList(newList))
					{
						return;
					}
					// Move the new list to the track the service is playing.
					int currentTrack = serviceList.getCurrentIndex();
					// The service's own index is trusted only if its item there is the one the
					// service reports as current; otherwise the new list is searched for that
					// item, then for its uri. For example, index 3 pointing at a different item
					// than the playing one leads to a search, and a miss on both leaves the new
					// list's index as it was.
					if (currentTrack == -1
							|| !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem playerTrackInfo = audioService.getCurrentItem();
						if (playerTrackInfo != null)
						{
							currentTrack = newList.indexOf(playerTrackInfo);
							if (currentTrack == -1)
							{
								currentTrack = newList.indexOfUri(
										playerTrackInfo.uri);
							}
						} else
						{
							currentTrack = -1;
						}
					}
					if (newList.isValidIndex(currentTrack))
						newList.setCurrentIndex(currentTrack);
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	/**
	 * PlaylistManager receives the list through its static setter, so the setter runs before the
	 * SAVE intent is sent; the file name matches the one loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.SAVE",
				null, this, Podcast_1626919717_201e2e0806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Podcast_1626919717_201e2e0806_playlist.json");
		Podcast_1626919717_201e2e0806_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION, for
	 * example with an empty list), with the list's playback state name and current index, in this
	 * activity's private preferences. commit writes synchronously, so the values are stored before
	 * onPause returns.
	 */
	private void saveListState()
	{
		// Save current list position and track
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Records the text for onSaveInstanceState and looks the view up lazily, since onStop and
	 * playTrack null the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True only when the service is set and holds the same list as this screen, compared by
	 * isSameList rather than by object identity.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlayingTracks = false;
		if (audioService != null && playlist != null)
		{
			isPlayingTracks = playlist.isSameList(audioService.getPlaylist());
		}
		return isPlayingTracks;
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime grant for system settings, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Applies the mode to the service and to this list, and stores its name under REPEAT_MODE in
	 * the preferences file named com.mivorio.dev805483.app912635.SoundBoardActivity. A null or
	 * empty toastMessage, as from the options menu, changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty toastMessage changes the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's list is shuffled separately only when it is a different object; when both
		// share one object it was already shuffled above, and a second shuffle would reorder it
		// again.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null && servicePlaylist != playlist)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				servicePlaylist.shuffle();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Starts a new sync without cancelling an earlier one; AsyncTask.execute runs tasks one at a
	 * time on API 11 and later, so they run in order.
	 */
	private void startCacheSync()
	{
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
	}

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony, and so does a missing
     * TelephonyManager; setAsRingtone refuses the ringtone type only when the device reports no
     * phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        return telephony == null
            || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks PlaylistManager to expand the list from the four resource arrays and save the result.
	 * The builder here loads no tracks; it only carries folder, sort, shuffle, repeat and
	 * detail-screen settings, handed over through the static setter. Refresh progress starts now
	 * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1626919717_201e2e0806_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1626919717_201e2e0806/podcast_playlist_144";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806_Episode";
		Podcast_1626919717_201e2e0806_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1626919717_201e2e0806_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1626919717_201e2e0806_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1626919717_201e2e0806_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1626919717_201e2e0806_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
				"Podcast_1626919717_201e2e0806_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity in all three listener slots, and later
	 * only swaps in the current list and cache service. It then restores the saved scroll
	 * position.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter2 adapter = new PlaylistAdapter2(
					this,
					this, this,
					this.playlist,
					this.cacheService,
					R.layout.podcast_list_row_podcast_1626919717_201e2e0806);
			recyclerView.setAdapter(adapter);
		} else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
				if (this.cacheService != null)
					adapter.setCacheService(cacheService);
			}
		}

        restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// A pending auto-play starts only when the service is stopped, or paused on another
			// list, so playback of this list that is running or paused is not restarted; the
			// request is consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst)
			{
				boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

    /**
     * Scrolls to the listIndex stored by saveListState, or to the top when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Makes trackIndex current, then, when the adapter has a track there and the service reference
	 * is set, gives the service this list and sends PLAY. A saved position of 0 or more from the
	 * cache goes along as SEEK_TO so the track resumes there; with no cache service the offset
	 * stays -1 and no seek is sent.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex)
				: null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheSyncEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
			int offset = -1;
			if (cacheService != null)
			{
				offset = cacheService.getSavedPosition(track.uri);
			}
			if (offset >= 0)
			{
				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", offset);
			}
			startService(intent);
			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			// Bind to the service if not bound yet.
			if (!audioServiceBound)
			{
				// audioService can stay set after onServiceDisconnected cleared the bound flag;
				// the PLAY intent then doubles as the bind intent.
				audioBindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position and item, not a
	 * live stream, and for TYPE_RINGTONE a device with telephony. Each failure shows its own
	 * toast; on success SetRingtoneService gets the item, the playlist folder and the type, and
	 * answers through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem loaded = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					loaded = playlist.getItem(position);
				if (loaded != null)
				{
					if (loaded.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!Podcast_1626919717_201e2e0806.this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
								loaded);
						intent.putExtra(
								"com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}

				} else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. Every call in this class passes one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM :
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE :
				nameResId = R.string.ringtone;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return getString(nameResId);
	}

	private static String getEventName()
	{
		String eventName = "Podcast".toLowerCase(); //$NON-NLS-1$
		eventName = eventName + "_event"; //$NON-NLS-1$
		return eventName;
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
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET"
						.equals(action))
			{
			} else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR"
					.equals(action))
			{
			}
		}
	}

	/**
	 * Applies PlaylistManager results. LOADED and EXPANDED adopt the manager's current list with
	 * repeat OFF and the shuffle mode from getShuffleMode, align it with the audio service and
	 * redraw; LOADED also writes the list back to storage, while EXPANDED, requested with
	 * SAVE_AFTER_EXPANDING, stops the refresh progress instead. NOT_LOADED falls back to a full
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Make note of the current track and the playlist that was
				// playing.
				boolean isPlayingTracks = false;
				// Whether this screen's list is playing is decided against the old list before it
				// is replaced; a service with no list counts as playing it, so the new list is
				// handed over.
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						isPlayingTracks = serviceList.isSameList(playlist);
					} else
					{
						// With no playlist in the service, the loaded
						// playlist replaces it.
						isPlayingTracks = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Podcast_1626919717_201e2e0806_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromAudio(playlist);
					refreshList();
					savePlaylist();
					// isPlayingTracks can only be true with a service present, so audioService is
					// non-null here.
					if (isPlayingTracks)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				refreshPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Make note of the current track and the playlist that was
				// playing.
				boolean isPlayingTracks = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						isPlayingTracks = serviceList.isSameList(playlist);
					} else
					{
						// With no playlist in the service, the expanded
						// playlist replaces it.
						isPlayingTracks = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Podcast_1626919717_201e2e0806_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromAudio(playlist);
					refreshList();
					if (isPlayingTracks)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			} else if ("com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent
						.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus; only ERROR_EXPANDING is acted on, by stopping the progress.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING :
							stopRefreshProgress();
							break;
						default :
							break;

					}
				}
			}
		}
	}

    /**
     * Brings the cache record of each list item in line with the files on disk and with what the
     * audio service is playing, off the main thread, then redraws the rows if anything changed. It
     * reads the activity's playlist and service fields directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioCacheService cacheService = Podcast_1626919717_201e2e0806.this.cacheService;
            boolean cacheChanged = false;
            // Without a bound cache service or a list nothing is checked and the result is false.
            boolean cachingAvailable = playlist != null && cacheService != null;
            if (cachingAvailable)
            {
                boolean networkConnected = NetworkState
                    .isConnected();
                if (audioService != null)
                {
                    // When the service holds another list, every item is compared with
                    // AudioItem.empty(), so none counts as current.
                    boolean isPlayingTracks0 = playlist
                        .isSameList(audioService.getPlaylist());
                    AudioItem currentAudioItem0 = isPlayingTracks0
                        ? audioService
                        .getCurrentItem()
                        : AudioItem
                        .empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentAudioItem = item
                            .isSameAs(currentAudioItem0);
                        if (cacheService
                            .hasItem(uri))
                        {
                            CacheItem cacheItem = cacheService
                                .getItem(uri);
                            // A record marked downloaded whose file is gone loses the mark. For
                            // example, fileName ep1.mp3 with no file at its cache path leads to
                            // setDownloaded(uri, false) and a redraw.
                            if (cacheItem.downloaded)
                            {
                                boolean cacheFileExists = false;
                                if (cacheService != null)
                                {
                                    if (cacheItem.fileName != null
                                        && cacheItem.fileName
                                        .length() > 0)
                                    {
                                        cacheFileExists = new File(
                                            cacheService
                                                .getCachePath(cacheItem.fileName))
                                            .exists();
                                    }
                                }
                                if (!cacheFileExists)
                                {
                                    cacheService.setDownloaded(
                                        uri, false);
                                    cacheChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // State DOWNLOADED without the downloaded mark is settled by the
                                // file: a present file sets the mark, a missing one resets the
                                // state to NONE.
                                boolean cacheFileExists = false;
                                if (cacheService != null)
                                {
                                    if (cacheItem.fileName != null
                                        && cacheItem.fileName
                                        .length() > 0)
                                    {
                                        cacheFileExists = new File(
                                            cacheService
                                                .getCachePath(cacheItem.fileName))
                                            .exists();
                                    }
                                }
                                if (cacheFileExists)
                                {
                                    cacheService.setDownloaded(
                                        uri, true);
                                } else
                                {
                                    cacheService
                                        .setState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With a network connection, queued remote non-live items are sent to
                            // download again.
                            if (networkConnected
                                && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote()
                                    && !item.type
                                    .isLiveStream())
                                {
                                    cacheService
                                        .download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on an item that is not the service's
                                // current track of this list is outdated and becomes STOPPED.
                                if (!isPlayingTracks0
                                    || !isCurrentAudioItem)
                                {
                                    cacheService
                                        .setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        if (isPlayingTracks0
                            && isCurrentAudioItem)
                        {
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state its record is left as it is.
                            CacheItem.CacheState cacheState = audioService
                                .isPlaying()
                                ? (audioService
                                .isStreaming()
                                ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING)
                                : (audioService
                                .isPaused()
                                ? CacheItem.CacheState.PAUSED
                                : null);
                            if (cacheState != null)
                            {
                                cacheService.setState(uri,
                                    cacheState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file checks run; items whose records
                    // already agree with the disk are skipped without marking a change.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (cacheService
                            .hasItem(uri))
                        {
                            CacheItem cacheItem = cacheService
                                .getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                boolean cacheFileExists = false;
                                if (cacheService != null)
                                {
                                    if (cacheItem.fileName != null
                                        && cacheItem.fileName
                                        .length() > 0)
                                    {
                                        cacheFileExists = new File(
                                            cacheService
                                                .getCachePath(cacheItem.fileName))
                                            .exists();
                                    }
                                }
                                if (!cacheFileExists)
                                {
                                    cacheService.setDownloaded(
                                        uri, false);
                                } else
                                {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheFileExists = false;
                                if (cacheService != null)
                                {
                                    if (cacheItem.fileName != null
                                        && cacheItem.fileName
                                        .length() > 0)
                                    {
                                        cacheFileExists = new File(
                                            cacheService
                                                .getCachePath(cacheItem.fileName))
                                            .exists();
                                    }
                                }
                                if (cacheFileExists)
                                {
                                    cacheService.setDownloaded(
                                        uri, true);
                                } else
                                {
                                    cacheService
                                        .setState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            } else
                            {
                                continue;
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Results are not applied after a cancel, and only a change triggers a full redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Reacts to cache service broadcasts: status changes redraw the rows, a deletion of a track in
	 * this list shows a toast, a reload of either cache file this screen loads starts a new sync
	 * and redraws, and an error with a message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED"
					.equals(action) || 
					"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action) )
			{
				String uri = intent
						.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");

				if (uri != null && uri.length() > 0
						&& playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED"
					.equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null && playlist.indexOfUri(uri) != -1)
					{
						Toast.makeText(Podcast_1626919717_201e2e0806.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED"
					.equals(action))
			{
				String filename = intent
						.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
				// Cache files other than the two loaded by this screen are ignored.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast_1626919717_201e2e0806_cache.dat")))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED"
					.equals(action))
			{
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR"
					.equals(action))
			{
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast_1626919717_201e2e0806.this, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Follows the audio service: state changes redraw the rows, position changes move the seek bar
	 * and the time text, and error messages go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only react while this playlist is the one being played.
			boolean updateSecondary = isPlayingPlaylist();
			if (updateSecondary)
			{
				if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
					intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED"
						.equals(action))
				{
					if (seekBar != null)
					{
						// The same position value becomes the seek bar progress and, formatted by
						// TimeFormatter, the time text; a missing extra reads as 0.
						int position = intent.getIntExtra(
								"com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action))
				{
				} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED"
						.equals(action))
				{
				} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR"
						.equals(action))
				{
					String message = intent
							.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
					if (message != null)
						setStatusText(message);
				}
			}
		}
	}
}
