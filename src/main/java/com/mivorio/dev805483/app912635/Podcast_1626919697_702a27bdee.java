/*
 * Shows a podcast episode list and drives playback by binding to AudioService and
 * AudioCacheService, sending them intents and reacting to their local broadcasts. onStart binds
 * both services and registers four receivers, and onStop saves state, cancels work, unbinds and
 * unregisters them again. When a service connects, the activity hands it the playlist and runs a
 * CacheSyncTask that checks cache entries against files on disk and the player state. The playlist
 * is built from resource arrays or, when expandable, loaded and expanded by a PlaylistManager
 * service that reports back by broadcast. Context menus offer downloads, playback control, sharing
 * and ringtone setting behind permission prompts.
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

public class Podcast_1626919697_702a27bdee extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
	/**
	 * Shared by every instance. When false, buildContextMenu leaves out the download-and-play and
	 * download entries for a remote item. The cancel, stream and playback entries are still
	 * offered.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Static and shared by every instance. isParentReachable queries it with this activity and the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Read only as the second argument to AppUtils.getAppName, when share text would otherwise be
	 * empty. Nothing in this class changes it from -1.
	 */
	int fallbackArtId = -1;
	
	/**
	 * Assigned from the binder in audioConnection and cleared in onDestroy. Binding is
	 * asynchronous, so every handler checks it for null before sending player intents.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected. serviceBinding is true while a bind is outstanding, so
	 * onStart and playTrack do not issue a second bindService. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in cacheConnection and nulled in onStop after AudioCacheService.saveCache has used it.
	 * The adapter and CacheSyncTask both read it.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private boolean cacheBinding = false;
	/**
	 * Created in onCreate. All four receivers below register with it in onStart and unregister in
	 * onStop, so broadcasts reach the activity only while it is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The most recent CacheSyncTask. A new task replaces the reference on each service connection
	 * and on each cache LOADED broadcast, and onStop cancels whichever one is held.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved under "TrackInfoScrollY" and
	 * applied after layout by a posted scrollTo, so a recreated dialog opens where it was left.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of dialog 2. Each one is saved and restored under its own key, so a
	 * rebuilt dialog shows the same content after recreation; an empty or null value hides that
	 * section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	// must be non-null if we are loading metadata for a file
	AudioItem selectedTrack;
	/**
	 * The running metadata task, one of StreamInfoTask, AssetInfoTask or RemoteInfoTask. The
	 * progress dialog's cancel listener and onDestroy cancel it with interruption.
	 */
	TrackInfoTask metadataLoader;
	/**
	 * Saved and restored under "LastBad7Html". differsFromLastHtml compares a live stream URL
	 * against it, and a match shows the item's own fields instead of starting a network lookup.
	 * Being volatile, a write made on one thread is seen by reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist must go through PlaylistManager expansion. onRestart and
	 * onStop use it to decide whether to reload or save the list; it is saved as
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the playlist are ready. onCreate sets it
	 * false, and audioConnection or refreshAdapter clear it after one use.
	 */
	private boolean autoPlayWanted;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshAnimating records a spinner request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept
	 * in the menu at all. Both are saved across recreation.
	 */
	private boolean refreshAnimating, needRefreshAction;
	/**
	 * True while dialog 2 should show the track fields. Its OK and cancel listeners clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. The service may hold this same object or a list for which matches() is
	 * true; most playback actions are sent to the service only in that second case.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists yet. It is saved as
	 * "StatusText" and reapplied in onCreate.
	 */
	private String statusText;
	private int toolbarColor;
	
	/**
	 * Request type 1, 2 or 3 (ringtone, notification or alarm) and the list position waiting on a
	 * permission dialog. -1 means nothing is pending, and every outcome of the permission flow
	 * resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Reused by setRepeatMode and setShuffleMode, so quick repeated taps replace the shown text
	 * instead of queuing a toast per tap.
	 */
	private Toast statusToast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Context menu groups 1, 2 and 3 do nothing unless their flag is true, and all three start
	 * false here.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls both whether buildContextMenu adds the share entry (group 4) and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
	 * the item.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by each run of blinkTask; it decides whether the next run shows or hides the time.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which for an
	 * activity is the main thread. Runnables posted from task callbacks can therefore touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until a display is found.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * audioConnection or refreshAdapter consume it and set it back to -1 so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
	 * the item was removed. The refresh-animation methods expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{		
			// The binder is a ServiceBinder whose serviceRef yields the service object. The result
			// is checked for null below before the playlist is handed over.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null)
			{
				Playlist copy = audioService.getPlaylist();
				// An empty player adopts this screen's list. When the player already holds a
				// matching list, the activity adopts the service's copy instead, so both share one
				// object and the adapter shows the live current index. A player busy with a
				// different list is left alone.
				if (copy == null || copy.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else if (playlist.matches(copy))
				{
					playlist = copy;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(copy);
				}
				
				// A fresh sync runs now that the player state can be read, so rows show PLAYING,
				// STREAMING or PAUSED for the current track.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
			
				// An explicit track from the launch intent takes precedence over the generic
				// autoplay request. Both are cleared after one use, so a later reconnect does not
				// restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayWanted = false;
				}
				else if (autoPlayWanted)
				{
					playTrack(0);
					autoPlayWanted = false;
				}
			}
			
			// Rebuilding the menu lets onPrepareOptionsMenu show goto_current_track now that the
			// service's list can be compared.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag drops here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{		
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The cache uses a shared file plus one for this screen. onStart sets the same two
			// names again when the service is already bound.
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Podcast_1626919697_702a27bdee_cache.dat");
			
			// The player's cache use is switched on only when it holds a list matching this
			// screen's.
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()))
					audioService.setCacheEnabled(true);
			}
			
			// Handing the cache to the adapter lets rows show download and saved-position state.
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The adapter loses its cache reference, so rows stop reading a disconnected service.
			cacheRequest = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((AdLoader)null);
		}
	};
	
	// toggles the visibility of the current time text
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows the view when timeBlinkOn is true and hides it otherwise, then flips
			// the flag, so consecutive runs alternate between visible and hidden.
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				// A position of -1 means the player has none. The bar then gets -1 and the label
				// reads "0:00".
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The runnable reposts itself on the seek bar every 1000 ms only while the service
				// reports playing, so the updates stop by themselves on pause or stop.
				if (audioService.isPlaying())
					seekBar.postDelayed(Podcast_1626919697_702a27bdee.this.progressUpdater, 1000L);
			}
		}
	};

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String audioTitle, int requestCode)
    {
    	// Intents that differ only in extras are treated as the same PendingIntent. The caller's
    	// distinct request code keeps each wrapper separate, so one does not overwrite another.
    	return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, audioTitle), 0);
    }
    
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String audioTitle)
    {
		// Besides the track index and player type 2, the PLAY intent carries the playlist id when
		// there is one, and an optional title that is left out when null or empty.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919697_702a27bdee_PlaylistManager.getActionPrefix());
		if (audioTitle != null && !audioTitle.isEmpty())
			intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", audioTitle);
		
    	// A nested PendingIntent is added that, when sent, starts the playlist manager's load of
    	// this screen's saved JSON file.
    	Intent loadIntent = Podcast_1626919697_702a27bdee_PlaylistManager.createLoadIntent(context, "Podcast_1626919697_702a27bdee_playlist.json");

		// IdGenerator supplies a fresh request code, so load wrappers made for different play
		// intents stay distinct.
		PendingIntent intentWrapper = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", intentWrapper);
	
		return intent;
    }
    
    private String describeTrack(AudioItem track)
    {
		// Builds "title (album, artist, date) url", omitting any empty part. For example, a title
		// "Ep 1" with no album, artist "Host" and a date gives "Ep 1 (Host, <short date>) <url>".
		// With no title but a URL, it gives just the URL. The text is then placed in the
		// listening_to string.
		String description = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				description = track.title;
				String album = track.album;
				String artist = track.artist;
				String date = track.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate)
				{
					description += " ("; 
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", "+ artist;
						}
						if (hasDate)
						{
							// Dates are parsed by DateParser and shown in DateUtils' abbreviated
							// date-only format, following the device locale.
							Date parsedDate = DateParser.parse(date);
							description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasDate)
						{
							Date parsedDate = DateParser.parse(date);
							description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date parsedDate = DateParser.parse(date);
						description += DateUtils.formatDateTime(this, parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					description += ")";
				}
				
				if (description.length() > 0)
					description += " ";
				description += track.url;
			}
			else if (track.url != null && track.url.length() > 0)
				description = track.url;
		}
    	
    	return getString(R.string.listening_to, description);
    }
    
    private void requestStorageThenSetRingtone(final int type, final int position)
    {
    	// The pending values are stored first, because the asynchronous permission answer arrives
    	// in onRequestPermissionsResult and needs them to find the track.
    	pendingPermissionType = type;
    	pendingTrackPosition = position;
    	
    	// The request code equals the type (1, 2 or 3), so onRequestPermissionsResult maps the
    	// answer back to ringtone, notification or alarm.
    	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
	    {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
	        {
	            // Show an explanation to the user *asynchronously* -- don't block
	            // this thread waiting for the user's response! After the user
	            // sees the explanation, try again to request the permission.
	            
	        	showConfirmDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener()
	        					{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											    ActivityCompat.requestPermissions(Podcast_1626919697_702a27bdee.this,
						                                new String[]{	"android.permission.WRITE_EXTERNAL_STORAGE"},
						                                pendingPermissionType);
												break;
												
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												// Cancel, the back button and any other button clear
												// the pending request, so a later permission answer
												// cannot act on a stale position.
												pendingPermissionType = -1;
												pendingTrackPosition = -1;
												break;
										}
									}
					        	},
					        	new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												pendingPermissionType = -1;
												pendingTrackPosition = -1;
											}
										});
	        	
	        }
	        else
	        {
	            // No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions(this,
			                new String[]{	"android.permission.WRITE_EXTERNAL_STORAGE"},
			                type);
	        }	        
	    }
	    else
	    {
	    	// request codes 1, 2 and 3 stand for ringtone, notification and alarm
	    	switch (type)
	    	{
	    		case 1:
	    			setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
	    			break;
				case 2:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
				case 3:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
	    			break;
	    	}
	    	
	    	// On the already-granted path the work is done synchronously, so the pending values
	    	// are cleared straight away.
	    	pendingPermissionType = -1;
	    	pendingTrackPosition = -1;
	    }    	
    }
    
    private void requestPlaylistLoad(long maxAgeMillis)
    {
		// Asks the playlist manager to load the saved JSON list if it is no older than
		// maxAgeMillis; onCreate and onRestart pass 86400000 (24 hours) or 0. The outcome is
		// expected as the LOADED or NOT_LOADED broadcast handled by PlaylistManagerReceiver, which
		// expands the list on NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.action.LOAD", null, this, Podcast_1626919697_702a27bdee_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919697_702a27bdee_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
    }
    
    // The steps the track-info files ($TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields.
    
    // Ends the lookup, so onSaveInstanceState no longer records one in progress.
    void resetTrackInfoState()
    {
    	metadataLoader = null;
		selectedTrack = null;
    }
    
    // The info dialog opens at its top.
    void prepareTrackInfoDialog()
    {
    	trackInfoScrollY = 0;
    }
    
    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    void updateTrackInfoDisplay()
    {
    	removeDialog(2);
    }
    
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
    	// The loader fields are cleared here on the calling thread. The dialog work that follows
    	// is posted to the main-thread handler.
    	metadataLoader = null;
		selectedTrack = null;
		if (handler == null)
			return;
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// if we wait to remove the dialog until we get the result, we get an exception on orientation change
    			removeDialog(3);
				
		    	String shoutcast = "";
		    	// The identity check treats the object returned by TrackInfo2.empty() as "no
		    	// info", and the dialog then shows only the item's own title and description.
		    	if (info != null && info != TrackInfo2.empty())
		    	{
					String newLine = System.getProperty("line.separator");
					trackInfoTitle = item.title;
					// The fetched title is appended after a blank line, so the dialog shows the
					// item title and then the title the lookup returned.
					if (info.getTitle().length() > 0)
						trackInfoTitle += newLine + newLine + info.getTitle(); 

			    	// The stream block is five lines: online or offline (any nonzero status counts
			    	// as online), current and unique listeners, peak, maximum, then bitrate.
			    	shoutcast += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +newLine;
			    	shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +newLine;
			    	shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) +newLine;
			    	shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) +newLine;
			    	shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		    	}
		    	else
		    		trackInfoTitle = item.title;
		    	
	    		trackInfoShoutcast = shoutcast;
		    	// Artist, album and year are emptied, so onPrepareDialog hides those sections for
		    	// this kind of result.
		    	trackInfoArtist = "";
		    	trackInfoAlbum = "";
		    	trackInfoYear = "";
		    	trackInfoDescription = item.description;
		    	trackInfoScrollY = 0;
	    		// Set before showDialog(2), because onPrepareDialog fills the view only while this
	    		// flag is true.
	    		showingTrackInfo = true;
		    	
				showDialog(2);
		    	differsFromLastHtml(item.url);
			}
		});
    }
    
    private void showConfirmDialog(String query,
    		DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener)
    {
    	// OK and Cancel share one listener, which tells them apart by the button constant. Back
    	// and outside taps go to the cancel listener.
    	new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(query)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
    }
    
    private boolean differsFromLastHtml(String html)
    {
    	// A null URL returns false, which onPrepareDialog treats like a known bad URL and answers
    	// with the item's own fields.
    	return html != null && !html.equals(lastBadHtml);
    }
    
    private boolean isCachedFile(AudioCacheService cacheService, String path)
    {
    	// The stored path is mapped through the cache service before the existence check. A
    	// missing service or an empty path counts as not cached.
    	return cacheService != null && path != null && path.length() > 0
    			&& new File(cacheService.getCachedFilePath(path)).exists();
    }
    
    private void requestWriteSettingsPermission(final int type, final int position)
    {
	    // The choice is remembered because it is finished only after the system settings screen
	    // returns, in onActivityResult with request code 50.
	    pendingPermissionType = type;
	    pendingTrackPosition = position;
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	    	new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							
							// Opens the system screen where the user can grant this package
							// permission to write system settings. Request code 50 routes the
							// return to onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
							Podcast_1626919697_702a27bdee.this.startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
			    @Override
				public void onCancel(DialogInterface dialog)
			    {
			        pendingPermissionType = -1;
			        pendingTrackPosition = -1;
			    }
			});
    }
    
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	// Hands a newly loaded list to the player while keeping its position. With no service or a
    	// null list, it does nothing.
    	if (audioService == null || newPlaylist == null)
    		return;
    	
    	Playlist current = audioService.getPlaylist();
    	if (current != null)
    	{
    		Playlist.checkState();
    		// The track position is carried over only when the service holds a list that is not
    		// the same as this screen's. If that list does not match the new one either, the
    		// service keeps its own list and the method returns.
    		if (!current.isSameAs((Object)playlist))
    		{
    			if (!current.matches(newPlaylist))
    				return;
    			
    			int index = current.getCurrentIndex();
    			// The service list's index is trusted only while it still points at the player's
    			// current item. Otherwise the item is looked up in the new list, first as an
    			// object and then by URL. For example, an item at index 3 before expansion and at
    			// index 5 after becomes current index 5.
    			if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
    			{
    				AudioItem track = audioService.getCurrentItem();
    				if (track != null)
    				{
    					index = newPlaylist.indexOf(track);
    					if (index == -1)
    						index = newPlaylist.indexOf(track.url);
    				}
    				else
    					index = -1;
    			}
    			if (newPlaylist.isValidIndex(index))
    				newPlaylist.setCurrentIndex(index);
    		}
    		// The new list takes the player's playback state, which buildContextMenu later reads
    		// through playlist.state.
    		newPlaylist.state = audioService.getPlaybackState();
    	}
    	audioService.setPlaylist(newPlaylist);
    	audioService.playerType = 2;
    }
    
    private void setTrackTitle(String title)
    {
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it. The
		// view is looked up lazily and cached; playTrack and onStop drop the cache so the next
		// call looks it up again.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }
    
    private void setCurrentTimeText(String text)
    {
    	// The time view is looked up once and then reused. It is null when the layout has no such
    	// view.
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(text);
    }
    
    private void playTrack(int position)
    {
    	// The list index moves even when nothing plays, so the row highlight follows the chosen
    	// position.
    	if (playlist != null)
    		playlist.setCurrentIndex(position);
    	
    	// The track comes from the adapter. With no adapter, or with no bound service, nothing is
    	// started.
    	PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
    	AudioItem track;
    	if (adapter != null)
    		track = adapter.getItem(position);
    	else
    		track = null;
    	
    	if (track != null && audioService != null)
    	{
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setCacheEnabled(true);
    		Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
    		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
    		if (cacheService != null)
    		{
    			// A saved position of 0 or more makes the service resume there. A negative value
    			// means none, and no SEEK_TO extra is sent.
    			int seekTo = cacheService.getSavedPosition(track.url);
    			if (seekTo >= 0)
    				intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
    		}
    		startService(intent);
    		trackTitleView = null;
    		// When not yet bound, the same play intent is used to bind, so audioConnection later
    		// receives the service.
    		if (!serviceBound)
    		{
    			serviceBinding = true;
    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		}
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
			case 50:
			    if (canWriteSettings())
			    {
			        // Resumes only when both a type and a position survived the settings round
			        // trip. Returning without the permission drops the request.
			        if (pendingPermissionType != -1 && pendingTrackPosition != -1)
			        {
			            requestStorageThenSetRingtone(pendingPermissionType, pendingTrackPosition);
			        }
			    }
			    else
			    {
			        pendingPermissionType = -1;
			        pendingTrackPosition = -1;
			    }
			    break;
    	}
    	// super is called for every request code, including 50.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
    	if (v == null)
    		return;
    	
    	int id = v.getId();
    	// The play button restarts the list at its current index, or at 0 when there is no list.
    	if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		    	startService(intent);
		    	
		    	buildEventName();
		    	getActivityTitleForAnalytics();
		    	Analytics.logEvent("Podcast", "Play", "Podcast_1626919697_702a27bdee");
			}
    	}
    	else if (id == R.id.pause)
    	{
    		if (audioService != null)
    		{
				Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
		    	startService(intent);
    		}
    	}
    	else if (id == R.id.stop)
    	{
    		if (audioService != null)
    		{
		    	Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
		    	startService(intent);
    		}
    	}
    	else if (id == R.id.prev)
		{
			// Previous and next are sent to the player only when it holds this list. Otherwise
			// only the local index moves and the rows are redrawn, without playing anything.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
		    	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
		    	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The current mode comes from the list, falling back to getShuffleMode when there is
			// none. The button toggles between SEQUENTIAL and SHUFFLE.
			if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{			
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		}
    }
    
    @Override
    public final void openEpisode(int position)
    {
		// Negative positions are ignored.
		if (position < 0)
			return;
		
		Intent intent = new Intent(this, Podcast_1626919697_702a27bdee_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		
		// The list is handed over through the manager's static slot before launching, so the
		// episode screen reads this same list; the launch itself goes through AdManager.
		Podcast_1626919697_702a27bdee_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this, new IntentLauncher(this, intent));
    }
    
    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
    	// Item ids are list positions and group ids choose the action in onContextItemSelected.
    	// Without a cache service, only the header and the share entry are added.
    	if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);

		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null)
		{
	    	// The first branch is for a remote, downloadable item not yet downloaded. For example,
	    	// status NONE and not current gives download-and-play, download and stream, plus
	    	// rewind when a saved position is above 0.
	    	if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.url))
	    	{
	        	if (downloadMenuEnabled)
	        	{
	        		CacheItem.CacheState state = cacheService.getStatus(item.url);
	        		// Download entries are hidden while the item is queued, downloading,
	        		// downloaded or playing; download-and-play is also hidden while it streams.
	        		if (state != CacheItem.CacheState.QUEUED
	        				&& state != CacheItem.CacheState.DOWNLOADING
	        				&& state != CacheItem.CacheState.DOWNLOADED
	        				&& state != CacheItem.CacheState.PLAYING)
	        		{
	        			if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING)
	        				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
	        			menu.add(12, position, 0, R.string.audio_context_menu_download);
	        		}
	        	}
	        	
	        	if (cacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING)
	        		menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
	        	
	        	CacheItem.CacheState state = cacheService.getStatus(item.url);
	        	if (state != CacheItem.CacheState.STREAMING
		        		&& state != CacheItem.CacheState.DOWNLOADING
		        		&& state != CacheItem.CacheState.DOWNLOADED
		        		&& state != CacheItem.CacheState.PLAYING)
		        	menu.add(14, position, 0, R.string.audio_context_menu_stream);
		        	
	        	boolean isCurrent = false;
				// isCurrent is true only when the player holds a matching list and this position
				// is that list's current index. The later audioService calls depend on it, since
				// it can be true only when the service exists.
				if (audioService != null && playlist.matches(audioService.getPlaylist()))
					isCurrent = playlist.isCurrentIndex(position);
				
				if (isCurrent && audioService.isPlaying())
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
		        	menu.add(17, position, 0, R.string.audio_context_menu_stop);
		        	if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getSavedPosition(item.url) > 0)
		        	menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	    	}
	    	else
	    	{
	        	boolean isCurrent = false;
	    		if (audioService != null && playlist.matches(audioService.getPlaylist()))
	    			isCurrent = playlist.isCurrentIndex(position);
	    		// This branch reads the list's stored playback state, copied from the service in
	    		// syncServicePlaylist, instead of querying the player.
	    		AudioService.PlaybackState state = playlist.state;
				if (!isCurrent || state != AudioService.PlaybackState.Playing)
	    			menu.add(15, position, 0, R.string.audio_context_menu_play);
				if (isCurrent)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					
		        	if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getSavedPosition(item.url) > 0)
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				
				// Delete is offered only for items the cache reports as downloaded.
				if (item != null && cacheService.isDownloaded(item.url))
	    			menu.add(19, position, 0, R.string.audio_context_menu_delete);
	    	}
		}
		
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
   		// The item id carries the list position, and -1 means the entry did not come from
   		// buildContextMenu.
   		int position = aItem.getItemId();
    	if (position == -1)
    		return super.onContextItemSelected(aItem);
    	
    	int groupId = aItem.getGroupId();
    	// Group 6 stores the track and opens the progress dialog. onPrepareDialog then starts the
    	// metadata lookup for selectedTrack.
    	if (groupId == 6)
    	{
			if (playlist != null)
			{
        		AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					selectedTrack = track;
					showDialog(3);
				}
			}
			return true;
    	}
    	
    	boolean played = false;
    	switch (groupId)
    	{
    		// Groups 1 to 3 need write-settings access first and storage access second. Each step
    		// stores the pending type and position and then resumes the next step.
    		case 1:
    			if (ringtoneAllowed)
    			{
    				if (canWriteSettings())
    					requestStorageThenSetRingtone(1, position);
    				else
    					requestWriteSettingsPermission(1, position);
    			}
    			break;
    			
    		case 2:
    			if (notificationAllowed)
    			{
    				if (canWriteSettings())
    					requestStorageThenSetRingtone(2, position);
    				else
    					requestWriteSettingsPermission(2, position);
    			}
    			break;
    			
    		case 3:
    			if (alarmAllowed)
    			{
    				if (canWriteSettings())
    					requestStorageThenSetRingtone(3, position);
    				else
    					requestWriteSettingsPermission(3, position);
    			}
    			break;
    			
    		case 4:
    			if (shareEnabled)
        		{
    				Intent intent = null;
    				if (playlist != null)
    				{
    					AudioItem track = playlist.getItem(position);
    					if (track != null)
    					{
    						// Share text comes from describeTrack and falls back to the app name
    						// when empty.
    						String shareText = describeTrack(track);
    						if (shareText.length() == 0)
    							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackArtId));
    						intent = new Intent(Intent.ACTION_SEND);
    						intent.setType("text/plain");
    						intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
    			
    		case 11:
        		if (playlist != null)
        		{
        			AudioItem track = playlist.getItem(position);
        			if (track != null && track.isDownloadable() && !track.type.isLiveStream())
        			{
    					int intentId = IdGenerator.nextId();
    					// The PendingIntent plays this position once the download finishes.
    					// Without a bound cache service, the same request goes out as a DOWNLOAD
    					// intent with autoplay extras, which starts the service.
    					PendingIntent intentWrapper = createPlayPendingIntent(this, playlist, position, track.title, intentId);
    					if (intentWrapper != null)
        				{
                    		if (cacheService != null)
                    			cacheService.download(track.url, false, true, intentWrapper);
                			else
            				{
            		    		Intent autoPlayIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		    		autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
            		    		autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
            		    		autoPlayIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intentWrapper);
            		    		startService(autoPlayIntent);
            				}
                    		played = true;
    					}
    					else
    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        			}
        		}
    			break;
    			
    		case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
	    				// Downloads without autoplay. Live streams and items that are not
	    				// downloadable are skipped silently.
	    				if (cacheService != null)
	    					cacheService.download(track.url, false);
	        			else
	    				{
	    		    		Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		    		intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
	    		    		intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
	    		    		startService(intent);
	    				}
					}
				}
    			break;
    			
    		case 13:
        		if (playlist != null && cacheService != null)
        		{
        			AudioItem track = playlist.getItem(position);
        			if (track != null)
        				cacheService.cancelDownload(track.url);
        		}
    			break;
    			
    		case 14:
    		case 15:
    			playTrack(position);
    			played = true;
    			break;
    			
    		case 16:
				// Pause and stop act only when this position is the current track of a list the
				// player holds.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
    				Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
    		    	startService(intent);
				}
    			break;
    			
    		case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
    				Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
    		    	startService(intent);
				}
    			break;
    			
    		case 18:
    		{
    			boolean needsRefresh = false;
    			if (audioService != null && playlist != null)
				{
    				boolean isCurrent = playlist.matches(audioService.getPlaylist())
    						&& playlist.isCurrentIndex(position);
    				// For the current track, rewind seeks the player to 0 and clears the saved
    				// position. For any other track, only the saved position is reset, so its next
    				// play starts from the beginning.
    				if (isCurrent)
    				{
    					audioService.playerType = 2;
    					audioService.setCacheEnabled(true);

    					audioService.seekTo(0);
    					if (cacheService != null)
        					cacheService.setSavedPosition(playlist.getUrl(position), 0);
    					needsRefresh = true;
    				}
    				else if (cacheService != null)
    				{
        				cacheService.setSavedPosition(playlist.getUrl(position), 0);
        				needsRefresh = true;
    				}
    				
    				if (needsRefresh)
    				{
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null)
	    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    			break;
    			
    		case 19:
        		if (playlist != null)
        		{
        			AudioItem track = playlist.getItem(position);
        			if (track != null)
        			{
        				if (cacheService != null)
        					cacheService.delete(track.url);
            			else
        				{
        		    		Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		    		intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.url);
        		    		startService(intent);
        				}
        			}
        		}
    			break;
    			
    		default:
    			return super.onContextItemSelected(aItem);
    	}
    	
    	// Only the stream, play and download-and-play actions set played, so only they log the
    	// analytics event.
    	if (played)
		{
			buildEventName();
	    	getActivityTitleForAnalytics();
	    	Analytics.logEvent("Podcast", "Play", "Podcast_1626919697_702a27bdee");
		}    	
    	
    	return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast_1626919697_702a27bdee_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // needsRefresh becomes true when a dialog or a lookup is being restored, and it forces the
        // saved list to load with a max age of 0 instead of 24 hours.
        boolean needsRefresh = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919697_702a27bdee_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not make the RecyclerView measure itself
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (icicle != null)
        {
        	showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
        	needsRefresh = showingTrackInfo;
	        lastBadHtml = icicle.getString("LastBad7Html");
	        selectedTrack = (AudioItem)icicle.getParcelable("GettingTrackInfo");
	        if (selectedTrack != null)
	        	needsRefresh = true;
        	trackInfoTitle = icicle.getString("TrackInfoTitle");
        	trackInfoAlbum = icicle.getString("TrackInfoAlbum");
        	trackInfoArtist = icicle.getString("TrackInfoArtist");
        	trackInfoYear = icicle.getString("TrackInfoYear");
        	trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
        	trackInfoDescription = icicle.getString("TrackInfoDescription");
        	trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
	        statusText = icicle.getString("StatusText");
	        if (statusText != null)
	        	setTrackTitle(statusText);
	        
	        refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = icicle.getBoolean("NeedRefreshAction");
	        playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = this.getIntent();
        // Autoplay is read from the launch intent only on a fresh start, so recreation does not
        // restart playback.
        if (intent != null && icicle == null)
        {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayWanted = false;
        
	    // When the manager is not loading or expanding, the list is either requested from it (when
	    // expandable) or built directly from the resource arrays. Otherwise its broadcast will
	    // deliver the list, and the spinner shows while it expands.
	    if (!Podcast_1626919697_702a27bdee_PlaylistManager.isLoadingOrExpanding(this))
	    {
	    	// Regular playlist; create at the start
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919697_702a27bdee_track_types, R.array.Podcast_1626919697_702a27bdee_track_files);
	    	if (playlistExpandable)
	    	{
	    		// Expandable playlist; reload if older than 24 hours
	    		needRefreshAction = true;
	    		// 86400000 ms is 24 hours, so an ordinary start reuses a saved list up to a day
	    		// old.
	    		requestPlaylistLoad(!showingTrackInfo && !needsRefresh ? 86400000L : 0L);
	    	}
	    	else
    		{
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.path = "Podcast_1626919697_702a27bdee/podcast_playlist_139";
		    	Playlist.PlaylistBuilder loaded = builder.fromResources(this,
		    			R.array.Podcast_1626919697_702a27bdee_track_files,
		    			R.array.Podcast_1626919697_702a27bdee_track_titles,
		    			R.array.Podcast_1626919697_702a27bdee_track_descriptions,
		    			R.array.Podcast_1626919697_702a27bdee_track_types);
		    	loaded.source = Playlist.Source.MANUAL;
		    	loaded.shuffleMode = getShuffleMode();
		    	loaded.repeatMode = Playlist.RepeatMode.OFF;
		    	loaded.onTapClassName = "com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee_Episode";
		    	// A fixed list is ready at once, so the adapter is attached here rather than when
		    	// a broadcast arrives.
		    	playlist = loaded.build();
		    	
		    	refreshAdapter();
    		}
	    }
	    else
	    {
	    	if (icicle == null)
	    	{
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919697_702a27bdee_track_types, R.array.Podcast_1626919697_702a27bdee_track_files);
	    		// needRefreshAction is derived only on a fresh start; after recreation the value
	    		// restored from the bundle is kept.
	    		needRefreshAction = playlistExpandable;
	    	}
	    	
	    	if (Podcast_1626919697_702a27bdee_PlaylistManager.isExpanding(this))
	    		startRefreshAnimation();
	    }

        // Set the hardware buttons to control the music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
    }
    
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The info layout is inflated without a parent, and the view is kept so
			// onPrepareDialog and onSaveInstanceState can reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}				
			})
			.create();
			break;
			
		case 3:
		{
			// An indeterminate progress dialog is shown while the metadata task runs. Cancelling
			// it stops the task, clears the lookup and removes the dialog so it is built afresh
			// next time.
			ProgressDialog progressBox = new ProgressDialog(this);
			dialog = progressBox;
			String progressMessage = getString(R.string.getting_track_info);
			progressBox.setMessage(progressMessage);
			progressBox.setIndeterminate(true);
			progressBox.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
			    	if (metadataLoader != null)
			    	{
			    		metadataLoader.cancel(true);
			    		metadataLoader = null;
			    		selectedTrack = null;
			    		removeDialog(3);
			    	}
				}
				
			});
		}
		break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
    	// The share item is pinned to the toolbar with the black share icon, or removed when
    	// shareMenuVisible is false.
    	if (shareMenuVisible)
    	{
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null)
        	{
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
		        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
        	}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	// When refresh is kept, the item is remembered and a spinner requested earlier is started
    	// now that the item exists. Otherwise the item is dropped and the reference cleared.
    	if (needRefreshAction)
		{
    		refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
	    		startRefreshAnimation();
		}
		else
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
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, adLayout);
    }
    
    @Override
    public void onDestroy()
    {
    	// The loader is cancelled so its result no longer arrives after the activity is gone.
    	// audioService is cleared, though unbinding already happened in onStop.
    	if (metadataLoader != null)
    	{
    		metadataLoader.cancel(true);
    		metadataLoader = null;
    	}
    	selectedTrack = null;
    	audioService = null;
    	super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	// retry marks the item as handled here. When it stays false, the item is also passed to
    	// super.
    	boolean retry = false;
    	switch (item.getItemId())
    	{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				retry = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					retry = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					retry = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					retry = true;
				}
				break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			}
				break;
			case R.id.share:
			{
				String shareText = "";
				// Sharing prefers the player's now-playing text plus the track URL, ignoring a
				// title equal to the no_track string. Next comes describeTrack of the list's
				// current item, and last the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{			        	
					String currentTitle = audioService.getNowPlayingText();
					boolean validTitle = currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track));
					if (validTitle)
						shareText = getString(R.string.listening_to, currentTitle);

					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += track.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
        			shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackArtId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				retry = true;
			}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					// Opens the episode screen only when the player holds this list and it has a
					// current index. Otherwise a no-current-track toast is shown.
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					if (isPlaying && position != -1)
					{
						Intent intent = new Intent(this, Podcast_1626919697_702a27bdee_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", position);
						
						Podcast_1626919697_702a27bdee_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retry = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshAdapter returns to the same row
				// once the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
		    	getActivityTitleForAnalytics();
		    	Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919697_702a27bdee");
		    	retry = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
			    	Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
			    	startService(intent);
				}
				retry = true;
				break;
    	}

		return retry || super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// The first fully visible row is stored on every pause, so refreshAdapter can scroll back
    	// to it.
    	saveScrollPosition();
    	retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);
		
    	switch (id)
    	{
    		case 2:
    			// Each section (artist, album, year, stream details, description) shows its
    			// heading, divider and text only when its text is non-empty. Otherwise all three
    			// are set to GONE.
    			if (showingTrackInfo && trackInfoView != null)
    			{
    		    	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    		    	if (titleText != null)
    		    		titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    		    	
    		        View heading = trackInfoView.findViewById(R.id.artist_heading);
    		        View line = trackInfoView.findViewById(R.id.artist_line);
    		        TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    		        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.VISIBLE);
    		        	if (line != null)
    		        		line.setVisibility(View.VISIBLE);
    		        	if (trackInfoArtistText != null)
    		        	{
    		        		trackInfoArtistText.setText(trackInfoArtist);
    		        		trackInfoArtistText.setVisibility(View.VISIBLE);
    		        	}
    		        }
    		        else
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.GONE);
    		        	if (line != null)
    		        		line.setVisibility(View.GONE);
    		        	if (trackInfoArtistText != null)
    		        		trackInfoArtistText.setVisibility(View.GONE);
    		        }
    		        
    		        heading = trackInfoView.findViewById(R.id.album_heading);
    		        line = trackInfoView.findViewById(R.id.album_line);
    		        TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
    		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.VISIBLE);
    		        	if (line != null)
    		        		line.setVisibility(View.VISIBLE);
    		        	if (trackInfoAlbumText != null)
    		        	{
    		        		trackInfoAlbumText.setText(trackInfoAlbum);
    		        		trackInfoAlbumText.setVisibility(View.VISIBLE);
    		        	}
    		        }
    		        else
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.GONE);
    		        	if (line != null)
    		        		line.setVisibility(View.GONE);
    		        	if (trackInfoAlbumText != null)
    		        		trackInfoAlbumText.setVisibility(View.GONE);
    		        }
    		        
    		        heading = trackInfoView.findViewById(R.id.year_heading);
    		        line = trackInfoView.findViewById(R.id.year_line);
    		        TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
    		        if (trackInfoYear != null && trackInfoYear.length() > 0)
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.VISIBLE);
    		        	if (line != null)
    		        		line.setVisibility(View.VISIBLE);
    		        	if (trackInfoYearText != null)
    		        	{
    		        		trackInfoYearText.setText(trackInfoYear);
    		        		trackInfoYearText.setVisibility(View.VISIBLE);
    		        	}
    		        }
    		        else
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.GONE);
    		        	if (line != null)
    		        		line.setVisibility(View.GONE);
    		        	if (trackInfoYearText != null)
    		        		trackInfoYearText.setVisibility(View.GONE);
    		        }
    		        
    		        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		        line = trackInfoView.findViewById(R.id.shoutcast_line);
    		        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.VISIBLE);
    		        	if (line != null)
    		        		line.setVisibility(View.VISIBLE);
    		        	if (shoutcastText != null)
    		        	{
    		        		shoutcastText.setText(trackInfoShoutcast);
    		        		shoutcastText.setVisibility(View.VISIBLE);
    		        	}
    		        }
    		        else
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.GONE);
    		        	if (line != null)
    		        		line.setVisibility(View.GONE);
    		        	if (shoutcastText != null)
    		        		shoutcastText.setVisibility(View.GONE);
    		        }
    		        
    		        heading = trackInfoView.findViewById(R.id.description_heading);
    		        line = trackInfoView.findViewById(R.id.description_line);
    		        TextView trackInfoDescText = (TextView)trackInfoView.findViewById(R.id.description_text);
    		        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.VISIBLE);
    		        	if (line != null)
    		        		line.setVisibility(View.VISIBLE);
    		        	if (trackInfoDescText != null)
    		        	{
    		        		trackInfoDescText.setText(trackInfoDescription);
    		        		trackInfoDescText.setVisibility(View.VISIBLE);
    		    	    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    		        		if (scrollView != null)
    		        		{
    		        		    // The scroll is posted so it runs after the dialog has laid out
    		        		    // its content. Scrolling earlier would have no height to move
    		        		    // through.
    		        		    scrollView.post(new Runnable()
    		        		    {
    		        		        @Override
									public void run()
    		        		        {
    		        		            scrollView.scrollTo(0, trackInfoScrollY);
    		        		        }
    		        		    });
    		        		}
    		        	}
    		        }
    		        else
    		        {
    		        	if (heading != null)
    		        		heading.setVisibility(View.GONE);
    		        	if (line != null)
    		        		line.setVisibility(View.GONE);
    		        	if (trackInfoDescText != null)
    		        		trackInfoDescText.setVisibility(View.GONE);
    		        }
    			}
    			break;
    			
    		case 3:
    			{
    				final AudioItem displayTrack = selectedTrack;
    				if (displayTrack != null)
    				{
    					// Live streams use StreamInfoTask unless the URL equals lastBadHtml.
    					// Assets are opened from the APK under the list's media folder. Everything
    					// else goes to RemoteInfoTask by URL.
    					if (displayTrack.type.isLiveStream())
            	    	{
            	    		String html = displayTrack.url;
            				if (!differsFromLastHtml(html))
            				{
            					showTrackInfo(displayTrack, TrackInfo2.empty());
            				}
            				else
            				{
            					selectedTrack = displayTrack;
            		    		StreamInfoTask.DownloadListener2 callback = new Podcast_1626919697_702a27bdee$TrackInfoDownloadListener(this, displayTrack);
            		    		
            		    		StreamInfoTask streamTask = new StreamInfoTask(callback);
            		    		metadataLoader = streamTask;
            		    		streamTask.execute(new String[]{html});
            				}
            	    	}
            	    	else
            	    	{
            	    		selectedTrack = displayTrack;
            	    		TrackInfoListener callback = new Podcast_1626919697_702a27bdee$TrackInfoLoadedListener(this, displayTrack);
            	    		
            	    		if (displayTrack.isAsset())
            	    		{
            		    		AssetInfoTask assetTask = new AssetInfoTask(callback);
            		    		metadataLoader = assetTask;
            		    		try
            		    		{
            		    			String track = displayTrack.url;
            		    			// For example, url "ep1.mp3" with mediaFolder "audio" opens
            		    			// "audio/ep1.mp3". An empty or null folder leaves the URL
            		    			// unchanged.
            		    			String mediaFolder = playlist.mediaFolder;
                					if (mediaFolder != null && !"".equals(mediaFolder))
                						track = mediaFolder + "/" + track;
                					
            						AssetFileDescriptor descriptor = getAssets().openFd(track);
                		    		assetTask.execute(new AssetFileDescriptor[]{descriptor});
            					}
            					catch (IOException e)
            					{
            						// When the asset cannot be opened, the progress dialog closes and the
            						// dialog shows the item's own title and description.
            						e.printStackTrace();
            						metadataLoader = null;
                					selectedTrack = null;
                					if (handler != null)
                					{
                						handler.post(new Podcast_1626919697_702a27bdee$TrackInfoFallbackRunnable(this, displayTrack));
                					}
            					}
            	    		}
            	    		else
            	    		{
            		    		RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            		    		metadataLoader = remoteTask;
                	    		remoteTask.execute(new String[]{displayTrack.url});
            	    		}
            	    	}
    				}
    				else
    				{
    					// A missing selectedTrack posts the error runnable instead of starting a
    					// lookup.
    					if (handler != null)
    					{
    						handler.post(new Podcast_1626919697_702a27bdee$TrackInfoErrorRunnable(this));
    					}
    				}
    			}
    			break;
    	}
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null)
    	{
    		// The jump-to-current item is visible only when the player holds this list and it has
    		// a current index other than -1.
    		boolean visible = false;
    		if (playlist != null && audioService != null)
    		{
        		visible = playlist.matches(audioService.getPlaylist());
        		int position = playlist.getCurrentIndex();
            	visible = visible && position != -1;
    		}
    		item.setVisible(visible);
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
	            // Codes 1 to 3 come from requestStorageThenSetRingtone. An empty result array, as
	            // delivered when the request is interrupted, counts as denied.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
	            }
                break;
            case 2:
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
            case 3:
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    	// The pending values are cleared after every answer, including codes passed on to super.
    	pendingPermissionType = -1;
    	pendingTrackPosition = -1;
    }
    
    @Override
	protected void onRestart()
	{
		super.onRestart();
    	// On return to an expandable list, an EXPANDED status asks for expansion again and SAVED
    	// reloads with a 24-hour max age. Other statuses do nothing.
    	if (playlistExpandable)
    	{
    		AdManager.update();
    		PlaylistStatus status = Podcast_1626919697_702a27bdee_PlaylistManager.readStatus(this);
    		
    		if (status == PlaylistStatus.EXPANDED)
    			expandPlaylist();
    		else if (status == PlaylistStatus.SAVED)
    			requestPlaylistLoad(86400000L);
    	}
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
	private static boolean isExternalStorageMounted()
	{
		// Ringtone setting requires external storage in the MEDIA_MOUNTED state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
    	// Keys match those read in onCreate. The live scroll offset is read only while the info
    	// dialog is showing; otherwise the last known value is not written.
    	super.onSaveInstanceState(icicle);
    	// Save UI state changes to the savedInstanceState.
    	// This bundle will be passed to onCreate if the process is
    	// killed and restarted.

    	if (selectedTrack != null)
    		icicle.putParcelable("GettingTrackInfo", selectedTrack);
    	
    	icicle.putString("LastBad7Html", lastBadHtml);
    	icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	if (showingTrackInfo && trackInfoView != null)
    	{
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	
    	icicle.putString("TrackInfoTitle", trackInfoTitle);
    	icicle.putString("TrackInfoAlbum", trackInfoAlbum);
    	icicle.putString("TrackInfoArtist", trackInfoArtist);
    	icicle.putString("TrackInfoYear", trackInfoYear);
    	icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	icicle.putString("TrackInfoDescription", trackInfoDescription);
    	
    	icicle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    	icicle.putBoolean("NeedRefreshAction", needRefreshAction);
    	icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is reloaded from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The audio service is only bound here, not started. The cache service is started as well
        // as bound, so it is not destroyed when onStop unbinds it.
        if (!serviceBound && !serviceBinding)
        {
        	serviceBinding = true;
        	Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
        	cacheBinding = true;
    		Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Podcast_1626919697_702a27bdee_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so start and stop cycles never register a receiver twice.
        if (cacheReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
    	// An expandable list is saved only while the manager is neither saving nor expanding, so a
    	// running operation is not overlapped.
    	if (this.playlistExpandable && !Podcast_1626919697_702a27bdee_PlaylistManager.isSavingOrExpanding(this))
    		this.savePlaylist();
    	
    	// The sync task is cancelled before unbinding, since its loop reads audioService and the
    	// playlist on a worker thread.
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	if (this.serviceBound)
    	{
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	
    	PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((AdLoader)null);
    	
        // The cache is saved while cacheService still refers to the bound service, before the
        // unbind below clears it.
        AudioCacheService.saveCache(this, cacheService);
        
    	if (this.cacheBound)
    	{
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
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
		if (ringtoneReceiver != null)
		{
    		localBroadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
    		localBroadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
		}
		
		// Cached views are dropped, so the next setTrackTitle looks the view up again.
		trackTitleView = null;
		seekBar = null;
    	stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor)
    {
        // A vibrant color of -1 is ignored and the previous toolbarColor is kept.
        if (vibrantColor != -1)
            toolbarColor = vibrantColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
	
	private boolean canWriteSettings()
	{
		// Before Android M there is no write-settings runtime check, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the player and the list and is stored by name under "REPEAT_MODE".
		// commit writes synchronously before the toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
	 * order. A null or empty message changes the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list is updated separately only when it is a different object, so a list
		// shared with the service is not shuffled twice.
		if (servicePlaylist != null && servicePlaylist != playlist)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				servicePlaylist.shuffle();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	private void setRingtoneFromTrack(final int position, final int type)
	{
		// Checks run in order: mounted storage, a list, a valid index, not a live stream, and for
		// ringtones isGsmPhone. Each failure shows a toast and stops.
		if (!isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		Playlist tempPlaylist = playlist;
		final AudioItem track;
		if (tempPlaylist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else
		{
			if (tempPlaylist.isValidIndex(position))
				track = tempPlaylist.getItem(position);
			else
				track = null;
		}
		if (track == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (track.type.isLiveStream())
		{
			String message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the ringtone type depends on isGsmPhone; notification and alarm types always pass
		// this check.
		final boolean onWiFi = isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE;
		if (!onWiFi)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
					
		// SetRingtoneService receives the item, the media folder and the RingtoneManager type. Its
		// outcome is broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
		intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	private boolean isGsmPhone()
	{
   		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
   		// Returns true when there is no telephony service or when the phone type is anything other
   		// than PHONE_TYPE_NONE.
   		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Callers in this class pass only the three RingtoneManager constants, so other
				// values are rejected with IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: "+ String.valueOf(type));
		}
		return getString(resId);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Returns SEQUENTIAL, which new and reloaded lists take as their mode.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
    private static String buildEventName()
    {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
    }
    
    private void startRefreshAnimation()
    {
		// If the menu item does not exist yet, the request is remembered in refreshAnimating for
		// onCreateOptionsMenu. Otherwise the action view is expanded now.
		refreshAnimating = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    
    private void stopRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	
		refreshAnimating = false;
    }
	
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created on first use and afterwards only given the new list and cache, so
		// the RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1626919697_702a27bdee));
		else
		{
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist == null || audioService == null)
			return;
		
		// A pending autoplay runs only when it will not interrupt anything: the player is stopped,
		// or paused on a different list. autoPlayTrack is cleared even when the play is skipped.
		if (autoPlayTrack >= 0)
		{
			boolean isCurrent = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else if (autoPlayWanted)
		{
			boolean isCurrent = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				playTrack(0);
		}
		else
			return;
		
		autoPlayWanted = false;
	}
	
	private void restoreScrollPosition()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    if (settings != null)
	    {
	    	// Scrolls to the stored row, or to row 0 when none was saved.
	    	int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
	    }
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919697_702a27bdee_PlaylistManager.class);
    	// A skeleton list with the same settings as the one onCreate builds is passed through the
    	// manager's static slot. The EXPAND intent carries the resource array ids, and
    	// SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.path = "Podcast_1626919697_702a27bdee/podcast_playlist_139";
    	builder.source = Playlist.Source.MANUAL;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.onTapClassName = "com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee_Episode";
		Podcast_1626919697_702a27bdee_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919697_702a27bdee_track_files);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919697_702a27bdee_track_titles);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919697_702a27bdee_track_descriptions);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919697_702a27bdee_track_types);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919697_702a27bdee_playlist.json");
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
    	// The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
    	// ERROR_EXPANDING, stops it.
    	startRefreshAnimation();
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.action.SAVE", null, this, Podcast_1626919697_702a27bdee_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919697_702a27bdee_playlist.json");
		
		// The list is placed in the static slot before the SAVE intent is sent, because the
		// manager service takes the list from there rather than from the intent.
		Podcast_1626919697_702a27bdee_PlaylistManager.setCurrentPlaylist(playlist);
			
		startService(intent);
	}
	
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and
			// 0 is stored instead.
			final int current = firstCompletelyVisibleIndex == -1 ? 0 : firstCompletelyVisibleIndex;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
		    if (settings != null)
		    {
		    	SharedPreferences.Editor settingsEditor = settings.edit();
		    	if (settingsEditor != null)
		    	{
			    	settingsEditor.putInt("listIndex", current);
			    	if (playlist != null)
			    	{
			    		settingsEditor.putString("playerState", playlist.state.name());
			    		settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
			    	settingsEditor.commit();
		    	}
		    }
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{    	
		// True only when the service exists, this screen has a list, and that list matches the
		// service's. Previous, next and the audio receiver depend on this test.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
				// needsAutoPlay is computed before the list is replaced, so it compares the
				// service's list with the old list.
				boolean needsAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist newList = Podcast_1626919697_702a27bdee_PlaylistManager.getCurrentPlaylist();
		    	if (newList != null)
				{
			    	// A loaded list replaces this screen's list with repeat OFF and the default
			    	// shuffle, is synced to the player and adapter, and is saved again.
			    	playlist = newList;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
			    	syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    // save the new expanded playlist
                    savePlaylist();
                    
                    if (needsAutoPlay)
                    {
						audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
				    }
                    supportInvalidateOptionsMenu();
				}
    		}
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    		{
                // We need to start the process of expanding the playlist now.
            	expandPlaylist();                 
    		}
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Our unexpanded playlist has now been expanded. The playlist is good to go.
            	boolean needsAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    			
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist newList = Podcast_1626919697_702a27bdee_PlaylistManager.getCurrentPlaylist();
		    	if (newList != null)
				{
			    	playlist = newList;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
			    	syncServicePlaylist(playlist);
                    refreshAdapter();

					if (needsAutoPlay)
                    {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
				    }

	                supportInvalidateOptionsMenu();
				}
            	// The spinner stops on this broadcast even when the manager returned no list.
            	stopRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919697_702a27bdee.PlaylistManager.broadcast.ERROR".equals(action))
    		{
            	// There was an error trying to load the playlist; stop the refresh animation if expanding failed.
    			String statusFull = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
    			if (statusFull != null)
    			{
    				PlaylistStatus status = PlaylistStatus.valueOf(statusFull);
    				switch (status)
    				{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any status change redraws every row, since one broadcast may change several
				// items.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& playlist != null)
					playlist.indexOf(url);
			}
			else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& playlist != null)
				{
					// The toast is shown only when the deleted URL belongs to this list.
					int position = playlist.indexOf(url);
					if (position != -1)
						Toast.makeText(Podcast_1626919697_702a27bdee.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
        	else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
        	{
        		String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        		if (file != null)
        		{
        			// Only a reload of the shared cache or this screen's cache file triggers a new
        			// sync and a redraw.
        			if (file.equals("audio_cache.dat")
        					|| file.equals("Podcast_1626919697_702a27bdee_cache.dat"))
        			{
        		        cacheSyncTask = new CacheSyncTask();
        		        if (cacheSyncTask != null)
        		        	cacheSyncTask.execute();
        				
        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        				if (adapter != null)
        					adapter.notifyDataSetChanged();
        			}
        		}
        	}
        	else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
        	{

        	}
        	else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
    		{
    			String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
    			if (message != null && message.length() > 0)
    				Toast.makeText(Podcast_1626919697_702a27bdee.this, message, Toast.LENGTH_LONG).show();
    		}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// All player broadcasts are ignored unless the service holds this screen's list.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
	    	{
				intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
	    	}
			else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0, and it updates both the seek bar and the
					// elapsed-time label.
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
			else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
    		{
    		}
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
    		{
            	String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            	// A player error message replaces the track title text.
            	if (message != null)
            		setTrackTitle(message);
    		}
		}
	}
	
	/** Brings the cache states of the playlist items in line with the files and the player state */
	final class CacheSyncTask extends AsyncTask
	{	
    	/**
    	 * Runs on a worker thread and reads playlist and audioService directly, cacheService once.
    	 * onStop cancels it before unbinding, and the loop checks isCancelled on every item.
    	 * Returns a Boolean telling whether any cache entry changed.
    	 */
    	@Override
    	protected final Object doInBackground(Object[] params)
    	{
    		boolean changed = false;
    		final AudioCacheService cacheService = Podcast_1626919697_702a27bdee.this.cacheService;
    		if (playlist == null || cacheService == null)
    			return changed;
    		
    		// Queued items start downloading only while on WiFi.
    		boolean isOnWiFi = NetworkStatus.isOnWiFi();
    		
    		if (audioService != null)
    		{
        		boolean isCurrent = playlist.matches(audioService.getPlaylist());
        		// When the player holds another list, AudioItem.empty() stands as the current
        		// track, so no item in this list counts as current.
        		AudioItem currentTrack = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
        		int count = playlist.size();
        		for (int i = 0; i < count && !isCancelled(); i++)
        		{
        			AudioItem track = playlist.getItem(i);
        			if (track == null)
        				continue;
        			
        			String url = track.url;
        			boolean iscurrentTrack = track.matches(currentTrack);
        			if (cacheService.contains(url))
    				{
    					CacheItem item = cacheService.getItem(url);
    					// An entry marked downloaded whose file is gone loses the flag. An entry
    					// with DOWNLOADED status but no flag gets the flag when its file exists,
    					// or status NONE otherwise.
    					if (item.downloaded)
    					{
    						// A download counts as present only when its file exists. Otherwise,
    						// the entry is marked not downloaded.
    						boolean cached = isCachedFile(cacheService, item.filePath);
    		    			if (!cached)
        		    		{
        						cacheService.setDownloaded(url, false);
        						changed = true;
        		    		}
    					}
    					else if (item.status == CacheItem.CacheState.DOWNLOADED)
    					{
    		    			boolean cached = isCachedFile(cacheService, item.filePath);
    		    			if (cached)
    		    				cacheService.setDownloaded(url, true);
    		    			else
    		    				cacheService.setStatus(url, CacheItem.CacheState.NONE);
    		    			changed = true;
    					}
    					
    					CacheItem.CacheState state = item.status;
    					if (isOnWiFi && state == CacheItem.CacheState.QUEUED)
    					{
							if (track.isDownloadable() && !track.type.isLiveStream())
    							cacheService.download(track.url, false);
    					}
    					else if ((state == CacheItem.CacheState.PLAYING
    							|| state == CacheItem.CacheState.STREAMING)
    							&& (!isCurrent || !iscurrentTrack))
    					{
    		    			cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
    						changed = true;
    					}
    				}
        			if (isCurrent && iscurrentTrack)
					{
    					CacheItem.CacheState state;
						// The current track gets STREAMING, PLAYING or PAUSED from the player. A
						// stopped player leaves it unchanged, and continue moves on to the next
						// item.
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
								state = CacheItem.CacheState.STREAMING;
							else
								state = CacheItem.CacheState.PLAYING;
						}
						else if (audioService.isPaused())
							state = CacheItem.CacheState.PAUSED;
						else
							continue;
						cacheService.setStatus(url, state);
						changed = true;
					}
        		}
    		}
    		else
    		{
        		// Without a player, only the file checks run; no playback states change and no
        		// queued downloads start.
        		int count = playlist.size();
        		for (int i = 0; i < count && !isCancelled(); i++)
    			{
        			AudioItem track = playlist.getItem(i);
        			if (track == null)
        				continue;
        			
        			String url = track.url;
        			if (cacheService.contains(url))
    				{
    					CacheItem item = cacheService.getItem(url);
    					if (item.downloaded)
    					{
    						boolean cached = isCachedFile(cacheService, item.filePath);
    		    			if (!cached)
        		    		{
        						cacheService.setDownloaded(url, false);
        						changed = true;
        		    		}
    					}
    					else if (item.status == CacheItem.CacheState.DOWNLOADED)
    					{
    		    			boolean cached = isCachedFile(cacheService, item.filePath);
    		    			if (cached)
    		    				cacheService.setDownloaded(url, true);
    		    			else
    		    				cacheService.setStatus(url, CacheItem.CacheState.NONE);
    		    			changed = true;
    					}
    				}
    			}
    		}
        	
        	return changed;
    	}

		@Override
		protected final void onCancelled()
		{

		}
			
		@Override
    	protected final void onPostExecute(Object aResult)
    	{
			Boolean result = (Boolean)aResult;
			// Rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && result && recyclerView != null)
        	{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	}
    	}
	}
	
    @Override
	protected boolean isParentReachable()
    {
		// Reports whether the parent screen can be reached, as answered by the shared
		// parentChecker for the "material" key.
		return parentChecker.isReachable(this, "material");
    }
    
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array.
		String[] arrayNames = getResources().getStringArray(R.array.activity_000_classes);
        return arrayNames;
	}
}
