/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, stream, rewind,
 * stop, download, cancel, delete and share it. onStart binds an audio playback service and an
 * audio cache service, and onStop unbinds both, so service references exist only between those
 * callbacks. When the cache service is not bound yet, actions fall back to startService intents.
 * Three local broadcast receivers turn service events into updates of the status label, seek bar,
 * download bar, play/pause buttons and menu visibility, and each reacts only to the file of the
 * track on screen. showTrack is the central refresh: it sets trackIndex, fills the text views and
 * then syncs cache status, seek position, menus and playback buttons.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.CacheItem.CacheState;

import java.util.Date;

/**
 * The screen's identity is trackIndex into playlist. Most helpers read both, so with trackIndex -1
 * or a null playlist they return an empty file name, false or NONE instead of failing.
 */
public class Podcast_1626919752_f45467fbf8_Episode extends MivorioActivity 
{
	// app properties
	int categoryId = -1;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Gates every download entry in both the context menu and the options menu; while it stays
	 * true, only the cache status decides.
	 */
	private static boolean downloadAllowed = true;
    
	// playback properties
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
	 * the item.
	 */
	private boolean showShare = true;
	/**
	 * Starts as STREAM, is replaced from preferences in each onStart, and is the type the play
	 * button and the context Play entry pass to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Visibility the blink runnable applies on its next tick. It flips after every tick, so a
	 * first tick with the default false hides the time and the next one shows it.
	 */
	private boolean blinkVisible;
	/**
	 * Comes from the playlist manager, or from the audio service when it holds the same or a
	 * matching playlist. onServiceConnected can swap this reference for the service's own object.
	 */
	private Playlist playlist;	
	/**
	 * Posts the delayed status reset that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	// toggles the current time label on and off while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so ticks before any time
			// text has been set change nothing.
			if(currentTimeView != null) 
			{
				// Example: blinkVisible false gives INVISIBLE, then the flag becomes true and the
				// next tick makes the label VISIBLE again.
				int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// audio service properties
	private AudioService audioService;
	/**
	 * Assigned in onStart and cleared in onStop, so events reach this screen only while it is
	 * started.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True only after onServiceConnected received a non-null service. onStop and
	 * onServiceDisconnected reset it.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService so that a second onStart, or startAudioService, does not bind again
	 * while a connection is pending. onStop clears it.
	 */
	private boolean audioBindRequested;
	
	// download cache service properties
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same meaning as audioServiceBound, for the cache service connection.
	 */
	private boolean cacheBound;
	/**
	 * Stops onStart from starting and binding the cache service twice. When it is already set,
	 * onStart re-selects the cache files on the bound service.
	 */
	private boolean cacheBindRequested;
	
	// file downloader service properties
	private FileDownloaderReceiver downloaderReceiver;
	
	// menu properties
	private MenuItem  gotoCurrentItem;
	/**
	 * The three download-related items are captured in onCreateOptionsMenu. Until then they are
	 * null, and every visibility helper checks for that.
	 */
	private MenuItem  downloadItem;
	private MenuItem  cancelDownloadItem;
	private MenuItem  deleteItem;
	
	// UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	/**
	 * Cached view reference. onStop clears it so getSeekBar or updateSeekBar look it up again
	 * later.
	 */
	private SeekBar seekBar;
	
	/**
	 * Last palette color received in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Color applied to the play/pause icons and the time, status, track and date labels until
	 * applyColorTint replaces it.
	 */
	private int tintColor = 0xdfffffff;
	
	
	/* 
	 * PlayClickListener 
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * One shared instance serves the play button and, through setPlayingUi, the whole buttons
	 * container while playback is stopped or paused.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playerType);
			
			// record click
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919752_f45467fbf8");
		}
	}
	
	
	/* 
	 * PauseClickListener 
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pausePlayback does nothing unless the service is on this playlist and this track, so
			// a tap on a screen for another episode is ignored.
			pausePlayback();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The base class must run first because the view lookups below need the content view it
        // sets.
        super.onCreate(savedInstanceState);
        
        // This manager registers the three receivers in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
         
        // set title
        setToolbarTitle(R.string.Podcast_1626919752_f45467fbf8_activity_title);
        
        // set UI
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null)
        {
        	// setInflatedId(View.NO_ID) keeps the ids defined in the inflated
        	// layout.
        	controls.setLayoutResource(R.layout.episode_controls);
        	controls.setInflatedId(View.NO_ID);
        	View controlsView = controls.inflate();
        	// If the stub inflates nothing, it is hidden so the header keeps no empty space.
        	if(controlsView == null) {
        		controls.setVisibility(View.GONE);
        	}
        }

        // Each lookup runs only while the field is still null, so a reference found earlier is
        // kept.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	// A long press on the play button, pause button or buttons container opens the menu
        	// built in onCreateContextMenu.
        	registerForContextMenu(playButton);
        }
        
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) 
        {
	        registerForContextMenu(buttonsView);
        }
        
        // app setup
    	if(categoryId == -1) {
    		// Resolved once. showTrack uses it to build the analytics category name.
    		categoryId = AppUtils.getCategoryId(this, "com.mivorio.dev805483.app912635.Podcast_1626919752_f45467fbf8");
    	}
     	
    	// restore state
    	if (savedInstanceState != null) {
  			// "Track" is written by onSaveInstanceState. When no playlist is loaded yet, the track
  			// is shown in onStart once the playlist manager supplies one.
  			trackIndex = savedInstanceState.getInt("Track");
  			if (playlist != null && trackIndex != -1) {
  			    showTrack(trackIndex);
  			}
  		}
  		
    	// Runs only when a playlist already exists and no track was restored. In that case the
    	// intent's TRACK_INDEX chooses the track.
    	if(playlist != null && trackIndex == -1) {
	   		// set track from intent
	   		Intent intent = getIntent();
	   		if(intent != null) {
	   			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
	   			
	   			// get most recent playlist created by this activity 
	   			playlist = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
	   			
	   			// set track
	    		showTrack(selectedIndex);
	    	}
    	}

    	// populate ads
    	LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call into the same container.
        AdManager.loadInto(this, layout);
        
        // volume controls to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // placeholder color for icons while bitmap is loading
        applyColorTint(-1);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast_1626919752_f45467fbf8_activity_title);
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The super call runs before the null guard, so the base class can add entries even when
    	// this method returns early.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if(menu == null) return;
    	
    	// 11 play and download
    	// 12 download
    	// 13 cancel download
    	// 14 stream
    	// 15 play
    	// 16 pause
    	// 17 stop 
    	// 18 rewind
    	// 19 delete
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Every entry below needs both the cache service and a playlist. Without them the menu
		// shows only its header title.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// First branch: a remote episode not yet in the cache, where download, cancel and
			// stream choices apply.
			if (item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFile())) {
				// not stored locally, need to download
				CacheState status = getCacheStatus(getCurrentFile());
				// Download entries are hidden while the file is queued, downloading, downloaded or
				// playing, as canDownload decides.
				if (downloadAllowed && canDownload(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

				// Cancel is offered in both the QUEUED and the DOWNLOADING state.
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream appears only when the cache state is none of these five. For example
				// NONE, QUEUED or CANCELLED still offer it.
				boolean canStream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING
						&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING
						&& status != CacheState.PAUSED);
				if (canStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is false when audioService is null, so the isPlaying call
				// that follows it only runs with a bound service.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// can play straight away since is not remote or is cached 
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// With no audio service, isPlayingCurrentTrack is false, so the first operand
					// short-circuits and Play is always added here.
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}						
			}

			// Rewind appears only after the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete depends only on the cache holding the file, whichever branch ran above.
			if (audioCacheService.hasCachedFile(getCurrentFile())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}				
		}
    }
    
    /**
     * findItem first, so repeated calls or an item the base class already added under the same id
     * never produce duplicates.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, int menuId, int titleId) {
    	MenuItem item = menu.findItem(menuId);
    	if (item == null) {
    		menu.add(0, menuId, 0, titleId);
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Cases that return true skip the analytics event at the end. Cases that break (11 with an
        // item, 14 and 15) fall through to log a Play event.
        switch (menuItem.getItemId()) 
		 {
		   case 11:    //play and download
			   if (playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						// Each pending intent gets a fresh request id so that a new autoplay
						// request does not reuse one created earlier.
						int requestId = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1626919752_f45467fbf8.createPlayPendingIntent(
					    		this, playlist, trackIndex, item.title, requestId);
						if(audioCacheService != null) {
							// The pending intent goes with the download so playback of this track
							// can start when the download finishes.
							audioCacheService.downloadWithOptions(getCurrentFile(), false, true, pendingIntent);
						} else {
							// fallback if service is not yet bound
							Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							// The unbound fallback carries the same URI, autoplay flag and pending
							// intent as extras of a DOWNLOAD action.
							downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				// Reached only when the playlist or the item is missing, so nothing is downloaded
				// and nothing is logged.
				return true;
				
		   case 12:   // download
			   if(audioCacheService != null) {
				   // The false argument matches the AUTOPLAY=false extra of the fallback intent.
				   audioCacheService.download(getCurrentFile(), false);
			   } else {
					// fallback if service is not yet bound
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);
			   }
			   return true;
			   
		   case 13: // cancel download
			   if(audioCacheService != null) {
				   // There is no intent fallback, so cancel does nothing until the cache service
				   // is bound.
				   audioCacheService.cancelDownload(getCurrentFile());
			   }
			   return true;
			   
			case 14:
				// stream
				startPlayback(PlayerType.STREAM);
				// Breaks instead of returning, so streaming is logged as a Play event.
				break;
				
			case 15:
				// Uses the player type from preferences, just like the play button.
				startPlayback(playerType);
				break;
				
			case 16:
				// Pauses only when the service is on this playlist and this track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
				
			case 17:
				// STOP is sent when the service holds this playlist, even if it is playing a
				// different track from it.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
				
			case 18:
				// rewind
				if (isPlaylistPlaying()) {
					// Seeks the service to 0 and clears the stored progress of the playlist's
					// current item. The on-screen bar resets only if the shown track is the one
					// playing.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
				
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
								
	        default:
	            // Unknown ids go to the base class without logging.
	            return super.onContextItemSelected(menuItem);
	        }
        
        // record play
        getActivityTitleForAnalytics();
        // Shared tail of the play-type cases that break out of the switch.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919752_f45467fbf8");
        return true;
    }   
    
    @Override
    public void onBackPressed() {
	   finish();
	   super.onBackPressed();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater ();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The references are kept so onPrepareOptionsMenu, updateGotoItem and updateOptionsMenu
        // can toggle visibility later without searching the menu again.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
        
        // share is in action bar
        if(showShare) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if(shareItem != null) {
        		// The share item is forced into the action bar and gets its icon.
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if(shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
        	}
        } else {
        	// Without sharing, the item is removed entirely, not just hidden.
        	menu.removeItem(R.id.share);
        }
        
		// true inflates menu for themed actionbar
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Fills the same ad container as onCreate once the base class signals a delayed load.
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	   // Example: service playing index 4 of this playlist while index 2 is shown makes the item
	   // visible. Showing 4, or a current index of -1, hides it.
	   if(gotoCurrentItem != null) {
			if(playlist == null || audioService == null) 
			{
				gotoCurrentItem.setVisible(false);
			} else {		   
				boolean enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(enabled && currentTrack != -1 && currentTrack != trackIndex);
			}
	   }
	   
		// update download menu states
		if(downloadAllowed && audioCacheService != null && playlist != null) {
			// The file name is read once and drives all three items.
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel can appear only for a remote item that is not yet cached.
			boolean canShowDownload = (item != null && item.isRemote() && !audioCacheService.hasCachedFile(currentFile));
        	if(downloadItem != null) {
        		downloadItem.setVisible(canShowDownload && canDownload(currentFile));
        	}
        	if(cancelDownloadItem != null) {
        		// Here cancel also shows for QUEUED. updateOptionsMenu uses only DOWNLOADING.
        		cancelDownloadItem.setVisible(canShowDownload && isQueuedOrDownloading(currentFile));
        	}
        	if(deleteItem != null) {
        		// Delete shows only for a remote item that the cache holds.
        		deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFile()));
        	}
		} else {
        	// With downloads not allowed, or no cache service, or no playlist, all three items are
        	// hidden.
        	if(downloadItem != null) downloadItem.setVisible(false);
        	if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
        	if(deleteItem != null) deleteItem.setVisible(false);
		}	

	   return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent i;
		
		switch(item.getItemId()) 
		{	
			// share track URL
			case R.id.share:
				String msg;
				String extra = "";
				// Without a playlist, the shared text names only the activity title.
				String title = getTitle().toString();   // default to activity name
				if(playlist != null) 
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem == null) 
					{
						// An index outside the playlist shares an empty title.
						title = "";
					} else 
					{
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean customExtra = false;
						// A date counts as present even if DateParser later cannot parse it.
						boolean hasDate = (date != null && date.length() > 0);
						
						// Example: artist "A", album "B" and a parsable date give "A, B,
						// <formatted date>" inside the parentheses.
						if (artist != null && artist.length() > 0) {
							extra += artist;
							customExtra = true;
							
							if(album != null && album.length() > 0) {
								extra += ", " + album;
							}
							
							// add date
							if(hasDate) {
								Date parsedDate = DateParser.parse(audioItem.date);
								if(parsedDate != null) {
									extra += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |  
											DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if(album != null && album.length() > 0) {
							customExtra = true;
							extra += album;
							
							// add date
							if(hasDate) {
								Date parsedDate = DateParser.parse(audioItem.date);
								if(parsedDate != null) {
									extra += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |  
											DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						
						// Without artist or album, the extra holds only the formatted date, if one
						// parses.
						if(!customExtra) {
							// date can represent the year released
							if(hasDate) {
								Date parsedDate = DateParser.parse(audioItem.date);
								if(parsedDate != null) {
									extra += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |  
											DateUtils.FORMAT_SHOW_DATE);
								}
							}						
						}
						
						// The title becomes "Title (extra)" only when there is artist, album or
						// date data.
						if(customExtra || hasDate) {
							title += " (" + extra + ")";
						}
						
						// The episode URL always follows the title, so the receiving app gets a
						// link.
						title += " " + audioItem.url; // add URL
					}
				}
				
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// The listening_to string wraps the built title into the final message.
				msg = getString(R.string.listening_to, title);
				i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(i);
				break;
			
			// goto to current item in list
			case R.id.goto_current_track:
				if(playlist != null)
				{
					// scroll to current track but keep focus on this Episode. 
					int currentTrack = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, so a toast explains that
					// instead.
					if(currentTrack != -1)
					{
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, 
							R.string.no_current_track, 
							Toast.LENGTH_LONG).show(); 	
					}
				} else {
					Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show(); 	
				}
				break;
				
			case R.id.download:	
				// add download to cache	
				if(audioCacheService != null) {
					// Adds to the cache without autoplay, the same call as context entry 12.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					// fallback if service is not yet bound
					i = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(i);
				}
				break;
				
			case R.id.cancel_download:
				// cancel download (from cache service)	
				if(audioCacheService != null) {
					// Like the context entry, cancel needs a bound cache service.
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
				
			case R.id.delete:
				// remove download from cache
				if(audioCacheService != null) {
					// Unbound fallback sends a DELETE action carrying the URI.
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					// fallback if service is not yet bound
					i = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				break;
				
			case R.id.rewind:
				// rewind
				if (isPlaylistPlaying()) {
					// Same rewind steps as context entry 18.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem2 = playlist.getCurrentItem();
						if (currentItem2 != null) {
							audioCacheService.setProgress2(currentItem2.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
				
			case R.id.stop:
				// stop
				if (isPlaylistPlaying()) {
					// The stop request goes through startService, so it is delivered even if the
					// bind has not completed.
					i = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				break;
				
			case R.id.preferences:
				// show preferences
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;
				
			default:
				// Ids not handled here go to the base class, which returns its own result.
				return super.onOptionsItemSelected (item);
		}

		return true;
	}
	
	/**
	 * Returns "" when no track is shown. isCurrentFile and the receivers treat an empty name as no
	 * match.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.url;
			}
		}
		return "";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    protected boolean isParentReachable() {
    	// Delegates to the shared checker with the "material" key.
    	return parentChecker.check(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
	  return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDestroy() 
	{
		// Stops the blink runnable before the views go away.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null) {
			// setIntent makes later getIntent calls in onStart see the new extras.
			setIntent(intent);
			
			// get most recent playlist created by this activity 
			Playlist tempPlaylist = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
			// The current playlist stays when the manager has none loaded.
			if(tempPlaylist != null) {
				playlist = tempPlaylist;
			}
			
			// set track
			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra, the shown track stays unchanged.
			if(selectedIndex != -1) {
				showTrack(selectedIndex);
			}
		}
	}
	
	@Override
	public void onStart()
	{
		// Runs on every return to the foreground. The UI is rebuilt here because onStop dropped
		// the services, receivers and view references.
		super.onStart();

		if(playlist == null) {
			// get most recent playlist created by this activity 
			playlist = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
		}
	
		if(playlist != null) {
			// A restored or already shown index takes priority over the intent extra.
			if(trackIndex != -1) {
				showTrack(trackIndex);
			} else {
		  		// set track from intent
		   		Intent intent = getIntent();
		   		if(intent != null) {
		   			int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
		   			if(selectedIndex != -1) {
		    			showTrack(selectedIndex);
		    		}
		    	}
			}
		}	
		
		// set player type from settings
		playerType = PodcastPreferences.getPlayerType(this);
        
    	// bind to the audio service
		if(!audioServiceBound && !audioBindRequested) {
    		// The flag is set before bindService so a repeated onStart during a pending connection
    		// skips this block.
    		audioBindRequested = true;
    		
			Intent svc = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
			// 2 is the same player type value that startPlayback, the connection callback and the
			// STATE_CHANGED filter compare against.
			svc.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
			bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
        // start and bind to the cache intent service
		if(!cacheBound && !cacheBindRequested) {
    		cacheBindRequested = true;
			Intent svc = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	   		// The cache service is started before it is bound, so it keeps running after onStop
	   		// unbinds it. BIND_IMPORTANT raises the priority of the binding.
	   		startService(svc);
    		bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else {
    		// select cache on service
    		if(cacheBound && audioCacheService != null) {
    			// Reached when a bind is already pending or done. If the service is bound, the
    			// same two cache files are re-selected as in cacheConnection.
    			audioCacheService.selectFile("audio_cache.dat");
    			audioCacheService.loadAndMerge("Podcast_1626919752_f45467fbf8_cache.dat");
    		}
    	}
		
        // register broadcast receivers
    	if(audioReceiver == null) {
	    	// Audio events: state, now-playing text, position, track change and error.
	    	IntentFilter mainFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
	    	mainFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	mainFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
	    	mainFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
	    	mainFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
	    	mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	if(audioReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioReceiver, mainFilter);
	    	}
    	}
    	
    	if(downloaderReceiver == null) {
	    	// Byte-level download progress, completion, cancel and error from the file downloader.
	    	IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
	    	downloaderFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
	    	downloaderFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
	    	downloaderFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
	    	downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if(downloaderReceiver != null) {
	    		localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	    	}
    	}
    	
    	if(cacheReceiver == null) {
	    	// Cache events: downloaded, status change, already cached, deleted, cancelled and
	    	// error.
	    	IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
	    	cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
	    	cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
	    	cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
	    	cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
	    	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver();
	    	if(cacheReceiver != null) {
	    		localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
	    	}
    	}
		
    	// Usually no service is bound yet, so this shows cached progress. audioConnection calls
    	// updateSeekBar again once connected.
    	updateSeekBar();
	}

	@Override
	public void onStop() 
	{
		super.onStop();	
		
		// save cache to disk
		AudioCacheService.saveCache(this, audioCacheService);

		// dereference audio service (but do not stop)
		if (audioServiceBound) {
			// Unbinding does not stop the service, so playback goes on. The flags reset so the
			// next onStart binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
			// The cache service was also started, so unbinding leaves it running.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if(audioReceiver != null) {
			// Each receiver is unregistered and nulled so onStart registers a fresh one.
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Views are cleared so the next lookup after onStart finds them fresh.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// onCreate reads this "Track" value back when the activity is recreated.
		super.onSaveInstanceState(savedInstanceState);

		// save current track
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{	
		// Only the base behavior runs. onCreate handles "Track".
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    private void showTrack(int index) 
    {
    	// Returns early, leaving trackIndex unchanged, when there is no playlist or the index has
    	// no item.
    	if (playlist == null) return;
    			
    	AudioItem item = playlist.getItem(index);
    	if(item == null) return;
    	
	    // trackIndex changes only after the item is known to exist, so every helper called below
	    // works on the new track.
	    trackIndex = index;
	    String title = item.title;
	    String description = item.description;
	    String date = "";
	   
	    // The date label stays empty when the item has no date.
	    if(item.date != null && item.date.length() > 0)
	    {
	    	Date aDate = DateParser.parse(item.date);
	    	Date currentDate = new Date();
	    	if (aDate != null) {
	    	    // Relative span from now at minute resolution, with abbreviated relative words and
	    	    // month.
	    	    date = DateUtils.getRelativeTimeSpanString(aDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    	} else {
	    	    // An unparsable date is shown as its raw string.
	    	    date = item.date;
	    	}
	    }
	    
	    TextView tempTitleText = (TextView)findViewById(R.id.title_text);
	    if(tempTitleText != null)
	    {
	    	tempTitleText.setText(title);
	    }
	    
	    String position = "";
	    
	    TextView trackTextView = (TextView)findViewById(R.id.track_text);
	    if(trackIndex != -1 && playlist != null) 
	    {
	    	// Example: trackIndex 0 in a 12-item playlist shows position 1 of 12.
	    	position = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	    	if(trackTextView != null)
	        {
	    		trackTextView.setText(position);
	    		trackTextView.setVisibility(View.VISIBLE);
	        }
	    } else {
	    	if(trackTextView != null) {
	    		trackTextView.setVisibility(View.GONE);
	        }
	    }
	    
	    TextView extraTextView = (TextView)findViewById(R.id.date_text);
	    {
	    	// Hides the date view when no date text was produced.
	    	if(date != null && date.length() > 0)
	        {
	    		if(extraTextView != null)
	        	{
		    		extraTextView.setText(date);
		    		extraTextView.setVisibility(View.VISIBLE);
	        	}
	        } else {
		    	if(extraTextView != null) {
		    		extraTextView.setVisibility(View.GONE);
		        }
	        }
        }
	    
	    
	    TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
	    if(descriptionTextView != null) 
	    {
	    	// Only a null description is replaced. An empty string is shown as it is.
	    	if(description == null) {
	    		description = getString(R.string.no_description);
	    	}
	    	descriptionTextView.setText(description);
	    }
	    
	    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	    View artistLine = findViewById(R.id.artist_line);
	    TextView artistTextView = (TextView)findViewById(R.id.artist_text);
	    
	    // hide Artist / Band credits...
	    String artist = "";
	    if(artist.length() > 0) {
	    	if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	    	if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
	    	if(artistTextView != null) {
	    		artistTextView.setText(artist);
	    		artistTextView.setVisibility(View.VISIBLE);
	    	}
	    } else {
	    	if(artistHeading != null) artistHeading.setVisibility(View.GONE);
	    	if(artistLine != null) artistLine.setVisibility(View.GONE);
	    	if(artistTextView != null) {
	    		artistTextView.setVisibility(View.GONE);
	    	}
	    }
	 
	    // update cache status
	    refreshCacheStatus(item.url);
	    
	    // hide download progress
	    if(getCacheStatus(item.url) != CacheState.DOWNLOADING) {
	    	// The download bar stays visible only while the file is downloading.
	    	hideDownloadProgress();
	    }
	    
	    // update seekbar
	    restoreDownloadProgress(item.url);
	    
	    // A duration of 0 or less leaves the total time and bar maximum as they were.
	    if(item.duration > 0) {
	    	setTotalTimeText(TimeFormatter.formatDuration(item.duration));
	    	
	    	if(getSeekBar() != null) {
	    		// Example: duration 90 sets the maximum to 90000. When the service is on this
	    		// track, updateSeekBar replaces it with the service's own duration.
	    		seekBar.setMax(item.duration*1000);
	    	}
	    }
	    
		updateGotoItem();
		// Menu and button sync run after the views so they read the new trackIndex.
		updateOptionsMenu();
	    
	    // update correct buttons
	    syncPlaybackState();
	    
	    // log event
	    getActivityTitleForAnalytics();
	    // The category name comes from categoryId, so each category logs under its own event name.
	    Analytics.logEvent("Podcast (" + AppUtils.getCategoryName(this, categoryId) + ")", "Show Track", title);
    }
    
	// -------------------------------------------------------------------------------------------------------
    // Audio Helpers
    // -------------------------------------------------------------------------------------------------------
 
    private boolean isPlaylistPlaying() {
    	// True whenever the service holds this playlist, whatever track or state it is in.
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean isPlayingCurrentTrack() {
    	// Also requires the service's track index to equal the shown one.
    	return (audioService != null && playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
    			audioService.currentTrackIndex == trackIndex);
    }
    
    private boolean isCurrentTrack() {
    	// Compares with the playlist's own current index, not the service's.
    	return (playlist!= null && playlist.getCurrentIndex() == trackIndex);
    }
    
    private boolean isCurrentFile(String filename) {
    	// An empty or null name never matches, so events with no file are ignored.
    	return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }
    
	private void updateGotoItem()
    {
		if(gotoCurrentItem != null) 
    	{
    		boolean visible = gotoCurrentItem.isVisible();
    		// Visible only while the service plays this playlist and its current track is not the
    		// one shown.
    		boolean updated = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
    		if(visible != updated) 
    		{
    			gotoCurrentItem.setVisible(updated);
    			// The menu is invalidated only when visibility actually changes, to avoid needless
    			// rebuilds.
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
	
    private void startPlayback(PlayerType type)
    {
    	// Invalid indexes do nothing, so a play tap before a track is shown is ignored.
    	if(playlist == null || !playlist.isValidIndex(trackIndex)) {
    		return;
    	}
    	
    	// The service receives this screen's playlist before the PLAY intent.
    	// setPendingStart(true) is set on the service before the intent reaches it.
    	if(audioService != null) {
    		// set this screens playlist before playing anything (do not restart)
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2; 
    		audioService.setPendingStart(true);
    	}
    	
	    AudioItem item = playlist.getItem(trackIndex);
	    
	    // start playing selected track
	    if(item != null) { 
	    	// Order of checks: an item playing now or already cached, or a live stream, plays
	    	// directly. A remote item then plays if the cache holds the file, streams if the type is
	    	// STREAM, and otherwise downloads when canDownload allows it.
	    	if(item.isPlayingNow() || item.isCached() || item.isLiveStream()) {
				// play
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				// The service is told the track index, the player type and the position to start
				// from.
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex); 
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
	    		// The start position comes from the seek bar, so playback resumes where the bar
	    		// stands, and the cache stores the same value.
	    		int currentPosition = getSeekProgress();
	    		intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
	    		if(audioCacheService != null) {
	    			audioCacheService.setProgress2(item.url, currentPosition);
	    		}
	    		// The status label updates at once, before the service broadcasts its state.
	    		setStatusText(CacheState.PLAYING);
	    		startAudioService(intent);
	    	} else if(!item.isLocalOnly() && item.isRemote()) {
	    		// stream or download item
	    		if(audioCacheService != null) {
	    			// A remote item already in the cache plays from there.
	    			if(audioCacheService.hasCachedFile(item.url)) {	
	    	    		// play
	    				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex); 
	    				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
	    	    		int currentPosition = getSeekProgress();
	    	    		intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
	    	    		audioCacheService.setProgress2(item.url, currentPosition);
	    	    		// The label says STREAMING if the service is already streaming this same
	    	    		// file, and PLAYING otherwise.
	    	    		if(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
	    	    			setStatusText(CacheState.STREAMING);
	    	    		} else {
	    	    			setStatusText(CacheState.PLAYING);
	    	    		}
	    	    		startAudioService(intent);
	    	    	} else if(type == PlayerType.STREAM) {
	    	    		// stream
	    	    		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	    		intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex); 
	    	    		intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
	    	    		int currentPosition = getSeekProgress();
	    	    		intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
	    	    		audioCacheService.setProgress2(item.url, currentPosition);
	    	    		// The reverse case: an already cached file in the service is labelled
	    	    		// PLAYING even in stream mode.
	    	    		if(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCached()) {
	    	    			setStatusText(CacheState.PLAYING);
	    	    		} else {
	    	    			setStatusText(CacheState.STREAMING);
	    	    		}
	    	    		startAudioService(intent);
	    	    	} else if(canDownload(item.url)) {
	    	    		// download
	    	    		String uri = item.url;
	    	    		if(uri != null && uri.length() > 0) {
	    	    			// Downloads start only with a network. A false result from download
	    	    			// shows a toast.
	    	    			if(NetworkState.isAvailable()) {
	    	    				// update progress
	    	    				audioCacheService.setProgress2(item.url, getSeekProgress());
	    	    				
	    	    				if (audioCacheService.download(uri, true) == false) {
				    	    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				    	    	}
				    	    } else {
				    	    	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    	    }
	    	    		}
	    	    	}
	    		} else {
					// Remote items need the cache service, so an unbound cache shows an error
					// toast.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();			    		
	    		}
	    	}
	    }
    }
    
    private void pausePlayback()
    {
    	if(audioService != null) {
    		// Pauses only when the service plays this playlist at this track.
    		if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
    			audioService.currentTrackIndex == trackIndex) 
		    {
	    		if(audioCacheService != null) {
	    			// The cache status becomes PAUSED before the PAUSE intent is sent.
	    			audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
	    		}
    			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    			startService(intent);
		    }
    	}
    }
    
    private void startAudioService(Intent intent) {
    	startService(intent);

    	// If not bound, the bind uses the same intent and returns. onServiceConnected then calls
    	// updateSeekBar.
    	if(!audioServiceBound) {
    		audioBindRequested = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		return;
    	}
    	// Only when already bound is the seek bar refreshed at once.
    	updateSeekBar();
    }
    
    // -------------------------------------------------------------------------------------------------------
    // Audio Service 
    // -------------------------------------------------------------------------------------------------------
    
    private SeekBar getSeekBar() {
    	// Lazy lookup, needed because onStop clears the field.
    	if(seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    private boolean isDownloading(String file) {
    	if(audioCacheService == null) return false;
    	// Unbound cache counts as not downloading.
    	return audioCacheService.getStatus(file) == CacheState.DOWNLOADING;
    }
    
    private int getSeekProgress() {
    	if(getSeekBar() != null) {
    		// With no seek bar, playback starts from 0.
    		return seekBar.getProgress();
    	}
    	return 0;
    }
    
    private boolean isQueuedOrDownloading(String file) {
    	if(audioCacheService == null) return false;
    	CacheState state = audioCacheService.getStatus(file);
    	// Both QUEUED and DOWNLOADING count, and unbound counts as neither.
    	return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }
    
    private boolean canDownload(String uri) {
    	if(audioCacheService == null) return false;
    	
    	CacheState state = audioCacheService.getStatus(uri);
    	// Example: NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING,
    	// DOWNLOADED or PLAYING do not. No cache service also gives false.
    	return  !(state == CacheState.QUEUED || state == CacheState.DOWNLOADING ||
    			  state == CacheState.DOWNLOADED || state == CacheState.PLAYING);
    }
    
    private void setCurrentTimeText(String text) {
    	// This lookup is also what lets startBlinking and the blink runnable work, since both need
    	// currentTimeView.
    	if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }
    
	private CacheState getCacheStatus(String filename) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		// Without a cache service, every file reports NONE.
		return CacheState.NONE;
	}
    
    private void setTotalTimeText(String text) {
    	if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
    	if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
    
    /**
     * NONE from the cache falls back to the default. Example: playback reported with cache state
     * NONE shows PLAYING, and with DOWNLOADED shows DOWNLOADED.
     */
    private CacheState resolveCacheStatus(String filename, CacheState defaultState) {
    	CacheState state = CacheState.NONE;
    	if(audioCacheService != null) {
			state = audioCacheService.getStatus(filename);
		}
    	
    	if(state != CacheState.NONE) {
    		return state;
    	}
    	
    	return defaultState;
    }
    
    private void setPlayingUi(boolean playing) 
    {
    	// The views are looked up again when missing, since this can run from receivers after
    	// onCreate.
    	if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    	if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
    	
    	if(buttonsView != null)
    	{
			if(playing)
			{
				// The buttons container acts as a toggle: while playing a tap pauses, otherwise a
				// tap plays.
				buttonsView.setOnClickListener(pauseClickListener);
			} else
			{
				buttonsView.setOnClickListener(playClickListener);
			}
		} 
    	
    	if(playButton != null) 
    	{
		    // Exactly one of play and pause is visible.
		    playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
    	
		if(pauseButton != null) 
		{
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
		}
	}
    
    private void refreshCacheStatus(String filename) {
    	if(audioCacheService != null) {
    		// Without a cache service, the label keeps its text.
    		setStatusText(audioCacheService.getStatus(filename));
    	}
    }
    
    /**
     * Free text, used for buffering, download progress, deletion and error messages.
     */
    private void setStatusMessage(String message) {
    	if(statusView == null) {
    		statusView = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if(statusView != null) {
    		statusView.setText(message);
    	}
    }
    
    private void setStatusText(CacheState status) {
    	if(statusView == null) {
    		statusView = (TextView)findViewById(R.id.status_text);
    	}

    	if(statusView != null) {
	    	// STOPPED and READY clear the label instead of showing a word.
	    	if(status == CacheState.STOPPED || status == CacheState.READY) {
	    		statusView.setText("");
	    	} else {
	    		statusView.setText(status.getLabel(this));
	    	}
    	}
    }
    
    private void setDownloadProgress(int progress, int total) {
    	if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if(downloadProgress != null) {
    		// Example: 512 of 1024 keeps the bar visible, and 1024 of 1024 hides it.
    		downloadProgress.setMax(total);
    		downloadProgress.setProgress(progress);
    		downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
    	}
    }
    
    private void stopBlinking() {
		// The last time-label visibility stays, so a pause can leave the label hidden or shown.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
    }
    
    /**
     * Returns the bar and time label to 0:00 without touching the stored cache progress.
     */
    private void resetProgress() {
    	if(seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if(seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }
    
    /**
     * Maps a broadcast state to UI. syncPlaybackState applies the same mapping to the state read
     * from the service, so changes belong in both.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
    	setPlayingUi(state == PlaybackState.Playing);

    	CacheState displayStatus = null;
    	if (state == PlaybackState.Playing) {
    		// Refreshes position and restarts the progress updater.
    		updateSeekBar();
    		startBlinking();
    		displayStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
    	} else if (state == PlaybackState.Paused) {
    		stopBlinking();
    		displayStatus = CacheState.PAUSED;
    	} else if (state == PlaybackState.Stopped) {
    		// A stop resets the bar to 0:00 and blinks the time.
    		resetProgress();
    		startBlinking();
    		displayStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
    	} else if (state == PlaybackState.Preparing) {
    		// Preparing shows buffering only for a remote file not in the cache, and sets no cache
    		// status.
    		startBlinking();
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(trackIndex);
    			if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
    				setStatusMessage(getString(R.string.buffering));
    			}
    		}
    	}

    	if (displayStatus != null) {
    		setStatusText(displayStatus);
    	}
    }
    
    private void syncPlaybackState() {
		if (audioService != null) {
			// Pulls the state straight from the service and is used by showTrack after a track
			// change.
			boolean sameTrack = isPlayingCurrentTrack();
			boolean playing = audioService.isPlaying() && sameTrack;
			setPlayingUi(playing);
			// For another track, the buttons show play and the time blinks, and the status stays
			// as it was.
			if (!sameTrack) {
				startBlinking();
				return;
			}

			PlaybackState state = audioService.getState();
			CacheState displayStatus = null;

			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				displayStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				displayStatus = CacheState.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				displayStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
			} else if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}

			if (displayStatus != null) {
				setStatusText(displayStatus);
			}
		}
    }
    
    private void updateSeekBar() 
    {
    	// The bar is always looked up again here, not through getSeekBar.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
	    if(seekBar != null) 
	    {
	    	if(audioService != null) 
	    	{
		    	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    			audioService.currentTrackIndex == trackIndex);
		    	
		    	// The live position is used only when the service is ready on this exact track.
		    	if(audioService.isReady() && samePlaylist) {
			    	int duration = audioService.getDuration();
			    	seekBar.setMax(duration);
			    	int currentPosition = audioService.getCurrentPosition();
			    	// A position of 0 or less shows 0:00.
			    	if(currentPosition > 0) {
				    	seekBar.setProgress(currentPosition);
				    	setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
			    	} else {
			    		seekBar.setProgress(0);
			    		setCurrentTimeText("0:00");
			    	}

					duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
			    	
					// start progressbar if audio is already playing
			        if (audioService.isPlaying()) {
			            // Starts the one-second updater chain. progressUpdater reposts itself
			            // while playing.
			            seekBar.postDelayed(progressUpdater, 1000);
			        }
		    	} else {
		    		AudioItem item = null;
		    		if(playlist != null) {
		    			item = playlist.getItem(trackIndex);
		    		}
		    		
		    		if(audioCacheService != null && item != null) {
		    			// Otherwise the last progress stored in the cache for this file is shown.
		    			int progressSeconds = audioCacheService.getProgress(item.url);
		    			if(progressSeconds > 0) {
				    		seekBar.setProgress(progressSeconds);
				    		setCurrentTimeText(TimeFormatter.formatTime(progressSeconds));
		    			} else {
		    				seekBar.setProgress(0);
		    				setCurrentTimeText("0:00");
		    			}
		    		} else {
		    			// Without cache data only the bar resets, and the time text keeps its last
		    			// value.
		    			seekBar.setProgress(0);
		    		}
		    	}
		    	
		        // Setup listener so seek bar can change current position
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		        {    
			            @Override
			            public void onStopTrackingTouch(SeekBar seekBar) {
			            }
			            
			            @Override
			            public void onStartTrackingTouch(SeekBar seekBar) {
			            }

			            @Override
			            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			            {
			            	// Only user drags act. Programmatic setProgress calls are ignored
			            	// here.
			            	if (fromUser && audioService != null) 
			            	{
			            		boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				    	    			audioService.currentTrackIndex == trackIndex);
			            		// The service seeks only when it is on this track. Otherwise the
			            		// drag just sets the start point for the next play.
			            		if(samePlaylist) {
			            			audioService.seekTo(progress);
			                	}
			            		
			            		// update progress bar position
			            		setCurrentTimeText(TimeFormatter.formatTime(progress));
			            		
			            		// update progress 
			            		if(audioCacheService != null) {
			            			// Progress is stored in every case, so a later startPlayback
			            			// resumes from the dragged position.
			            			audioCacheService.setProgress2(getCurrentFile(), progress);
			            		}
			                }
			            }
		        });	
		        
		        // update play or pause button
				boolean playing = audioService.isPlaying();
				// Shows pause only while the service plays this exact track.
				setPlayingUi(playing && samePlaylist);
	    	}
        }
    }

    /**
     * Ticks once per second. The chain ends when the seek bar is gone or the service no longer
     * plays.
     */
    private Runnable progressUpdater  = new Runnable() {
        @Override
        public void run() 
        {
	    	if(seekBar != null) 
	        {
        	// When paused, it updates once more and does not reschedule.
        	if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
        	{
           	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        			audioService.currentTrackIndex == trackIndex);
           	if(samePlaylist) 
           	{
           		int currentPosition = audioService.getCurrentPosition();
           		if(currentPosition > 0) {
           			seekBar.setProgress(currentPosition);
           			setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
           		} else {
           			seekBar.setProgress(0);
           			setCurrentTimeText("0:00");
           		}
           	}
        		
            // The next tick is posted only while playing, so pause or stop ends the chain.
            if(audioService.isPlaying()) {
            	seekBar.postDelayed(progressUpdater, 1000);
            }
	        	}
	        }
        }
    };  
    
    /**
     * Same rules as onPrepareOptionsMenu, applied directly to the captured items so broadcasts can
     * update the menu.
     */
    private void updateOptionsMenu() {
		if(audioCacheService != null && playlist != null) {
        	boolean needsInvalidate = false;
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canShowDownload = (item != null && item.isRemote() && !audioCacheService.hasCachedFile(currentFile));
        	if(downloadItem != null) {
        		boolean current = downloadItem.isVisible();
        		boolean updated = (canShowDownload && canDownload(currentFile));
        		if(current != updated) {
        			downloadItem.setVisible(updated);
        			needsInvalidate = true;
        		}
        	}
        	if(cancelDownloadItem != null) {
        		boolean current = cancelDownloadItem.isVisible();
        		// Here cancel shows only for DOWNLOADING, not QUEUED.
        		boolean updated = (canShowDownload && isDownloading(currentFile));
        		if(current != updated) {
        			cancelDownloadItem.setVisible(updated);
        			needsInvalidate = true;
        		}
        	}
        	if(deleteItem != null) {
        		boolean current = deleteItem.isVisible();
        		boolean updated = (item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFile()));
        		if(current != updated) {
        			deleteItem.setVisible(updated);
        			needsInvalidate = true;
        		}
        	}
        	
        	// The menu is invalidated only when one of the items changed.
        	if(needsInvalidate) {
                supportInvalidateOptionsMenu();
        	}
		} else {
			// With no cache service or no playlist, visible download items are hidden.
			boolean needsInvalidate = false;
        	if(downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
    			needsInvalidate = true;
        	}
        	if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
    			needsInvalidate = true;
        	}
        	if(deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
    			needsInvalidate = true;
        	}
        	if(needsInvalidate) {
                supportInvalidateOptionsMenu();
        	}
		}
    }
    
    /**
     * Restores stored progress when it is above 0; a value of 0 resets the bar to the start.
     */
    private void restoreDownloadProgress(String filename) {
    	// With no cache service, the bar keeps whatever it showed.
    	if(audioCacheService != null) {
			int seconds = audioCacheService.getProgress(filename);
			if(getSeekBar() != null) {
				seekBar.setProgress(seconds > 0 ? seconds : 0);
				setCurrentTimeText(seconds > 0 ? TimeFormatter.formatTime(seconds) : "0:00");
			}
		}
    }
    
    private void hideDownloadProgress() {
    	// The lazy lookup lets cache and downloader events hide the bar at any time.
    	if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if(downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
    }
    
    private void startBlinking() 
    {
       // Blinking needs the time label to have been found already by setCurrentTimeText.
       if(blinkTimer != null && currentTimeView != null) {
	       blinkTimer.start();
	       currentTimeView.setVisibility(View.VISIBLE);
       }
    }

    /* 
     * AudioServiceConnection 
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) 
        {
            // The binder hands over the service through serviceReference. If that yields null, the
            // connection is not marked bound.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            if(audioService == null) return;
            
            // Marked bound before the seek bar sync so later helpers see the live service.
            audioServiceBound = true;
            
            // sync UI with audio service state
            updateSeekBar();
            
            // sync UI with playing track
            if(playlist != null) 
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	// An empty or missing service playlist is simply replaced with this screen's one.
            	if(servicePlaylist == null || servicePlaylist.size() == 0) {
           			audioService.setPlaylist(playlist);
           			audioService.playerType = 2;
            	} else {
            		// if playing same playlist, then take over the service playlist
            		if(playlist.isSamePlaylist(servicePlaylist)) {
            			// For the same playlist, this screen adopts the service's object so
            			// current index and state match the player.
            			playlist = servicePlaylist;
            		} else {
            			// replace the service playlist unless it is active
            			if(servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing
            					&& servicePlaylist.state != PlaybackState.Paused) {
		           			// Another playlist is replaced only while it is not preparing, playing
		           			// or paused, so a running episode elsewhere keeps playing.
		           			audioService.setPlaylist(playlist);
		           			audioService.playerType = 2;
            			}
            		}
            	}	

            	// Menus such as goto-current depend on the service now being known.
            	supportInvalidateOptionsMenu();
            	
            	// set blinking label
            	if(audioService != null && playlist.getCurrentIndex() == trackIndex
            			&& audioService.state == PlaybackState.Paused)
        	    {
        	    	// If the paused item is the one shown, blinking stops so the time stays
        	    	// steady.
        	    	AudioItem currentItem = playlist.getCurrentItem();
        			if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
        				stopBlinking();
        			}
        	    }
            } else {
            	// Without a playlist, the service's playlist is adopted if it uses player type 2
            	// and belongs to this activity.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if(servicePlaylist != null && servicePlaylist.size() > 0 && 
            			audioService.getPlayerType() == 2) {
            		String className = Podcast_1626919752_f45467fbf8_Episode.this.getClass().getName();
            		String playlistName = className;   // default to current activity
            		// It matches when its activityName equals this class name or the class name
            		// contains its activityHint.
            		if(playlistName.equals(servicePlaylist.activityName) || 
            			playlistName.contains(servicePlaylist.activityHint)) {
            			
            			// assumed - set most recently played playlist	
            			playlist = servicePlaylist;
            			// Shows the service's current track in the adopted playlist.
            			showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) 
        {
        	// dereference audio service (but do not stop)
            audioServiceBound = false;
            // An unexpected disconnect clears the reference. The bind request flag stays set until
            // onStop.
            audioService = null;
        }
    };

    /* 
     * CacheServiceConnection 
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) 
        {
        	// cacheBound is set even when the reference turns out null.
        	audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
        	cacheBound = true;

        	// select cache on service
    		if(audioCacheService != null) {
    			// Selects the shared cache file, then merges this podcast's own cache file into
    			// it.
    			audioCacheService.selectFile("audio_cache.dat");
    			audioCacheService.loadAndMerge("Podcast_1626919752_f45467fbf8_cache.dat");
    			
		    	// sync to current track
		    	if(playlist != null) {
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if(item != null) {
		    	    	refreshCacheStatus(item.url); 
		    	    	
		    	    	// When the service is on this track, the live position from updateSeekBar
		    	    	// wins over stored progress.
		    	    	boolean sameTrack = false;
    	    			if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
    	    					audioService.currentTrackIndex == trackIndex) {
    	    				sameTrack = true;
    	    			}
    	    			
    	    			if(!sameTrack) {
    	    				restoreDownloadProgress(item.url);
    	    			}
		    		} 
		    		
		    		// The menu is refreshed once cache data is loaded.
		    		updateOptionsMenu();
		    	}
    		}
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) 
        {
        	// Callers then see NONE statuses and fall back to intents until the next bind.
        	cacheBound = false;
        	audioCacheService = null;
        }
    };
    
    /* 
     * AudioServiceReceiver 
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
                 
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) 
            {
            	// The state extra must name a PlaybackState constant, since valueOf is applied to
            	// it.
            	String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");	
            	int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            	AudioItem serviceItem  = (AudioItem)intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
            	
            	// The UI follows the event only for player type 2, when the playlist's current
            	// item is the one shown and matches the service item.
            	if(type == 2 && playlist != null && serviceItem != null &&
            			playlist.getCurrentIndex() == trackIndex &&
            			serviceItem.isSameAs(playlist.getCurrentItem())) {
            		// update ui for same track
            		onPlaybackStateChanged(PlaybackState.valueOf(state));
            		
            		// Only a Playing state refreshes the goto item here.
            		if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
            			// update goto track button
            			updateGotoItem();
            		}
            	} else {
            		// reset progress if not same track
            		resetProgress();
            		
            		// ALWAYS set play button
					setPlayingUi(false);
					
					// make sure blinking continues
					startBlinking();
            	}
			
            } else if("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
            	// Positions for other files are ignored.
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
            	if(isCurrentFile(filename)) {
		        	int seekPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
		        	if(getSeekBar() != null) {
		        		// update progress bar position
		        		seekBar.setProgress(seekPos);
		        		setCurrentTimeText(TimeFormatter.formatTime(seekPos));
		        	}
		        	
		        	// update progress
		        	if(audioCacheService != null) {
		        		// Each reported position is stored, so the place survives screen changes.
		        		audioCacheService.setProgress2(filename, seekPos);
		        	}
            	}
            } else if("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// nothing to update
            	
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {    
            	// -1 when the extra is missing. showTrack returns early when there is no item at
            	// that index.
            	int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
            	
            	// only show track when different to this tracks original index
            	if(index != trackIndex) {
            		showTrack(index);
            	}
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
            	
            	// check service still exists
            	if(audioService == null) return;
            	
				// handle error
				setStatusText(CacheState.ERROR);	
            }
        }
    }
    
    /* 
     * AudioCacheServiceReceiver 
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
        	// Both actions mean the file is now in the cache.
        	if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || 
        	   "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	
        		// refresh download progress - if track active
        		String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        		if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				hideDownloadProgress();
	    				updateOptionsMenu();
	    				
	    				setStatusText(CacheState.DOWNLOADED);
	    	    		
			    		// update progress to fully downloaded
	    	    		AudioCacheService service = audioCacheService;
			    		// progress -1 stands for an audio service not on this track. In that case
			    		// only the status is set and the stored position stays as it was.
			    		if(filename != null && service != null && playlist != null) {
			    			int progress;
			    			// With the service on this track, the live position is saved together
			    			// with the DOWNLOADED status.
			    			if(isPlayingCurrentTrack())
			    				progress = audioService.getCurrentPosition();
			    			else
			    				progress = -1;
						    if(progress != -1) {
					    		// Example: playing at position 30000 stores 30000 and DOWNLOADED
					    		// in one call.
					    		service.setProgressAndStatus(filename, progress, CacheState.DOWNLOADED);
						    } else {				    	
					    		service.setStatus(filename, CacheState.DOWNLOADED);
						    }
			    		}
	    			}
        		}
        	} else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            	// Cancellations for other files are ignored.
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				setStatusText(CacheState.CANCELLED);
	    				
	    				updateOptionsMenu();
	    			}
            	}
        	} else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {	
        		// refresh download progress - if track active
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				// The deleted message shows first. After the delay below, the normal
	    				// status returns.
	    				setStatusMessage(context.getString(R.string.status_deleted));
	    				
	    				if(handler != null) {
		    				// After 4500 ms the label shows the player state if there is a
		    				// service, or the cache status otherwise, and the menu is refreshed.
		    				handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// reset to current state after this delay
			    					if(audioService != null) {
			    						if(audioService.isPlaying()) {
		    								setStatusText(CacheState.PLAYING);
		    							} else if(audioService.isPaused()) {
		    	    						setStatusText(CacheState.PAUSED);
		    							} else if(audioCacheService != null) {
		    								setStatusText(audioCacheService.getStatus(getCurrentFile()));
		    							}
	    							} else if(audioCacheService != null) {
	    								setStatusText(audioCacheService.getStatus(getCurrentFile()));
	    							}
									updateOptionsMenu();
								}}, 4500);
	    				}
	    				
	    				// The toast tells the user in addition to the status label.
	    				String toastMessage = context.getString (R.string.downloaded_file_deleted);
	    	    		Toast.makeText(Podcast_1626919752_f45467fbf8_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
	    			}
            	}
        	} else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {	
	    			if(filename.equals(getCurrentFile())) {
	    				// A non-empty error message is shown, otherwise the generic ERROR label.
	    				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
	    				if(errorMessage != null && errorMessage.length() > 0) {
	    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    				} else {
	        				setStatusText(CacheState.ERROR);
	        			}

	    				updateOptionsMenu();
	    			}
            	}
        	} else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
            	if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
	    				if(status != null) {
	    					// The status extra must name a CacheState constant, since valueOf is
	    					// applied to it.
	    					CacheState stateFromService = CacheState.valueOf(status);
		    				setStatusText(stateFromService);
		    				updateOptionsMenu();
	    				}
	    			}
            	}
        	} else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            	// Only loads of the two cache files selected in cacheConnection refresh the menu.
            	if(filename != null && (filename.equals("audio_cache.dat") || 
            		filename.equals("Podcast_1626919752_f45467fbf8_cache.dat"))) {
            		updateOptionsMenu();
            	}
            } else if("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	// Refreshes the menu when a download of the shown file begins.
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				updateOptionsMenu();
	    			}
            	}
            }
        }
    }
    
    /* 
     * FileDownloaderReceiver 
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
        	if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		// Progress for other files is ignored.
        		String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        		if(filename != null && filename.length() > 0) {
		    		if(filename.equals(getCurrentFile())) {
		    			long downloadProgress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
		    			long downloadTotal = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
        				// Example: 524288 of 1048576 bytes shows the formatted progress and sets
        				// the bar with both values in kilobytes.
        				if(downloadTotal > 0) {
		    				String message = TimeFormatter.formatProgress(context, downloadProgress, downloadTotal, context.getString(R.string.downloading_x_of_y_bytesize));
		    				setStatusMessage(message);
		    				
		    				// set progress bar
		    				setDownloadProgress(TimeFormatter.toKilobytes(downloadProgress), TimeFormatter.toKilobytes(downloadTotal));
        				} else {
		    				// An unknown total shows only the byte count, with no bar.
		    				String message = TimeFormatter.formatBytes(context, downloadProgress, context.getString(R.string.downloading_x_bytesize));
		    				setStatusMessage(message);
        				}
		    			
		    			updateOptionsMenu();
		    		}
        		}
            } else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {
	    			if(filename.equals(getCurrentFile())) {
	    				setStatusText(CacheState.CANCELLED);
	    				// The bar hides on cancel because no more progress arrives.
	    				hideDownloadProgress();
	    				updateOptionsMenu();
	    			}
            	}
            } else if("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            	if(filename != null && filename.length() > 0) {	
	    			if(filename.equals(getCurrentFile())) {
	    				String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
	    				if(errorMessage != null && errorMessage.length() > 0) {
	    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    				} else {
	        				setStatusText(CacheState.ERROR);
	        			}
	    				
	    				hideDownloadProgress();
	    				updateOptionsMenu();
	    			}
            	}
        	}
    	}
    }

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means no swatch color, so the headers keep their backgrounds and only the tint is
		// reapplied.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout contentHeader = (LinearLayout)findViewById(R.id.music_controls);
			if (contentHeader != null) {
				contentHeader.setBackgroundColor(toolbarColor);
			}
			LinearLayout labelHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (labelHeader != null) {
				labelHeader.setBackgroundColor(toolbarColor);
			}
		}
		
		// A titleTextColor of -1 makes applyColorTint resolve the color from the toolbar theme.
		applyColorTint(titleTextColor);
	}
	
	private void applyColorTint(int textColor) {
		// With -1, the color comes from the toolbar theme attribute. If that attribute does not
		// resolve, the current tintColor is kept.
		if (textColor == -1) {
		   int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		   if (themeAttr != 0) {
				int themeId = ThemeUtils.getThemeStyle(this, themeAttr);
				textColor = ThemeUtils.getColorFromStyle(themeId);
				tintColor = textColor;
		   }
		} else {
			tintColor = textColor;
		}

		ImageView player = (ImageView)findViewById(R.id.play);
		if(player != null) {
		   // SRC_IN recolors the icon while keeping its shape.
		   player.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
		   textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null) {
		   textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
		   textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null) {
		   textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null) {
		   textView.setTextColor(tintColor);
		}
	}
}
