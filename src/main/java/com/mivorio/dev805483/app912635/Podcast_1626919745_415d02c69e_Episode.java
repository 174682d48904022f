/*
 * Shows one podcast episode from the current playlist and drives its playback and offline download
 * through two bound services, one for audio and one for the audio cache. onStart loads the
 * playlist, shows the chosen track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so the service references and
 * receivers are held only between those two calls. The connection callbacks reconcile this
 * screen's playlist with whatever the audio service already holds. The receivers turn state,
 * position, track, download and cache broadcasts into updates of the seek bar, status text,
 * play/pause buttons, blinking time and menus, all keyed by trackIndex and the shown item's url.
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

public class Podcast_1626919745_415d02c69e_Episode extends MivorioActivity {
	/**
	 * -1 means the theme has not been looked up yet. onCreate resolves it once, and showTrack uses
	 * it to build the analytics category.
	 */
	int themeId = -1;	
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each receiver is non-null only while registered. onStart creates and registers it only when
	 * the field is null, and onStop unregisters it and sets it back to null, so a restart never
	 * registers a second copy.
	 */
	private AudioServiceReceiver audioServiceReceiver;		
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private AudioService audioService;
	// set to true after connected to the service.  
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    /**
     * The bind-requested flags are set when bindService is called, before the connection callback
     * arrives. A second onStart in that window therefore issues no second bind. onStop clears them
     * together with the bound flags.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;    
    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    
    private Playlist playlist;	
	/**
	 * -1 means no track is shown. showTrack changes it only when the playlist has an item at the
	 * requested index, and getCurrentFile, the receivers and the menus all read it.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * Static switch that onPrepareOptionsMenu and onCreateContextMenu check before offering
	 * download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Re-read from PodcastPreferences on every onStart. The play button and the context menu's
	 * play entry pass it to playEpisode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	// Menu items that are referenced during menu creation and option selection  
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
		
	// Controls frequently referenced in multiple functions 
    private ProgressBar downloadProgress;    
    private SeekBar seekBar;        
    private TextView currentTimeText;  
    private TextView totalTimeText;  
    private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	// Handle modifying the UI from the main thread
	private final Handler handler = new Handler();
    
	/**
	 * Holds the colour applied to the controls until applyTintColor replaces it with a theme or
	 * swatch colour.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Looks the view up lazily and caches it. onStop clears the field, so the first call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/** 
	 * Get the cached state of the file or the state passed in if not available
	 */
	private CacheState getCacheStateOrDefault(String name, CacheState state) {
		// A cache state other than NONE wins over the fallback. For example, with fallback PLAYING
		// and the cache reporting DOWNLOADED the result is DOWNLOADED, and with no cache service
		// bound the result is PLAYING.
		CacheState cacheState = CacheState.NONE;
		if (this.audioCacheService != null) {
			cacheState = this.audioCacheService.getStatus(name);			
		}
		
		if (cacheState != CacheState.NONE) {
			return cacheState;  
		}
		
		return state;
	}
	
	private final PlayClickListener playClickListener = new PlayClickListener(); 
	
	/**
	 * Set on the play button in onCreate and on the buttons area whenever updatePlayPauseButtons
	 * shows the not-playing look. It plays in the preferred mode and records an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {						           	    	 	
			playEpisode(playMode);
	        getActivityTitleForAnalytics(); Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919745_415d02c69e");	        
		}
	}
	
	
	private final PauseClickListener pauseClickListener = new PauseClickListener(); 
	
	/**
	 * Counterpart used while playing. pausePlayback ignores the click unless the audio service is
	 * on this exact track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {						           	    	 	
			pausePlayback();			
		}
	}
	
	
	private void applyTintColor(int tintColor) {
		// Opaque white is treated as a request for the toolbar theme's colour. If the theme
		// attribute resolves to 0, the previous this.tintColor is kept. onCreate passes this
		// value, and onToolbarSwatchReady passes its text colour, which takes the same path if
		// that colour is opaque white.
		if (tintColor == 0xffffffff) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.getColor(ThemeUtils.obtainThemeArray(this, theme));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
		// Views are found again on each call rather than through the cached fields, and any view
		// missing from the layout is skipped.
		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) 
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);		
		
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(this.tintColor);
		
		TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.tintColor);
		
		TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(this.tintColor);
		
		TextView trackText = (TextView) this.findViewById(R.id.track_text);		
		if (trackText != null) 
			trackText.setTextColor(this.tintColor);
		
		TextView dateText = (TextView) this.findViewById(R.id.date_text);		
		if (dateText != null) 
			dateText.setTextColor(this.tintColor);
	}
	
	 private ServiceConnection audioConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName name, IBinder binder) {
	        	// The binder carries a reference to the service. If get() yields null, the method
	        	// returns before the bound flag is set, so the screen behaves as still unbound.
	        	ServiceBinder sb = (ServiceBinder) binder;
	        	audioService = (AudioService) sb.serviceReference.get();
	        	if (audioService == null) {
	        		return;
	        	}
	        	audioServiceBound = true;
	        	// Fills the seek bar and total time from the service straight away, before any
	        	// position broadcast arrives.
	        	updateSeekBar();
	        	if (playlist != null) {
	        		// First playback after activity start
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
	        			// No playlist already playing; start this one 
	        			audioService.setPlaylist(playlist);
	        			// The same 2 is sent as the player type in every PLAY intent here, and the
	        			// resume branch below compares getPlayerType() with it to tell whether the
	        			// service's playlist belongs to this kind of screen.
	        			audioService.playerType = 2;
	        		} else if (playlist.isSameAs(servicePlaylist)) {
	        			// Already playing the same playlist; keep using it
	        			playlist = servicePlaylist;
	        		} else {
	        			// A different playlist is already playing.  If it's
	        			// not playing or paused, reset it to ours.
	        			if (servicePlaylist.state == PlaybackState.Preparing ||
	        				servicePlaylist.state == PlaybackState.Playing || 
	        				servicePlaylist.state == PlaybackState.Paused) {
	        				// The other playlist is active; don't replace it with ours
	        			} else {
	        				// The other playlist is inactive, so replace it with
	        				// this one. 
	        				audioService.setPlaylist(playlist);
		        			audioService.playerType = 2;
	        			}
	        		}
					// Forces onPrepareOptionsMenu to run again now that the service is known, so
					// the go-to-current-track entry reflects the reconciled playlist.
					supportInvalidateOptionsMenu();

					// If this track is currently loaded and paused, stop blinking
	        		if (audioService != null && 
	        			playlist.getCurrentIndex() == trackIndex &&
	        			audioService.currentState == PlaybackState.Paused) {
	    				AudioItem currentTrack = playlist.getCurrentItem();
	    				if (currentTrack != null && 
	    					currentTrack.isSameAs(audioService.getCurrentItem())) {
		    				stopBlinking();	            		
		        		}	            		        		
	        		}
	        	} else {
	        		// Resume after activity stopped
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		// When the activity was recreated without a playlist, it adopts the service's
	        		// playlist only if the service holds one for player type 2 and that playlist
	        		// was created by this class, either matching its full name or containing the
	        		// recorded suffix. showTrack then jumps to the item the service is on.
	        		if (servicePlaylist != null && servicePlaylist.getSize() > 0 &&
	        			audioService.getPlayerType() == 2) {
	        			String className = getClass().getName();
	        			if (className.equals(servicePlaylist.className) || 
	        				className.contains(servicePlaylist.classNameSuffix)) {
	        					playlist = servicePlaylist;
	        					showTrack(playlist.getCurrentIndex());
	        			}
	        		}
	        	}
	        }

	        // The service process went away without an unbind. Clearing the reference makes every
	        // later null check fall back to the no-service paths.
	        public void onServiceDisconnected(ComponentName name) {
	        	audioServiceBound = false;
        		audioService = null;
	        }
	 };
	 
	 private ServiceConnection cacheConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName name, IBinder binder) {	        	
	        	ServiceBinder sb = (ServiceBinder) binder;
	        	audioCacheService = (AudioCacheService) sb.serviceReference.get();
	        	cacheServiceBound = true;
	        	// The shared cache file is selected first and the app's own file is merged into
	        	// it. Both names also match what the LOADED broadcast handler accepts.
	        	if (audioCacheService != null) {
	        		// Load the shared and the app's cache files
	        		audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.loadAndMerge("Podcast_1626919745_415d02c69e_cache.dat");
					if (playlist != null) {
						AudioItem currentTrack = playlist.getItem(trackIndex);
						if (currentTrack != null) {
							// The status text shows the cache state as soon as it is known. The
							// saved position is restored only when the audio service is not
							// already on this same playlist and track, because in that case the
							// seek bar follows the live position instead.
							updateStatusForFile(currentTrack.url);
							boolean didRestore = false;
							if (audioService != null) {
								Playlist playingPlaylist = audioService.getPlaylist();
								if (playlist.isSameAs(playingPlaylist) && audioService.trackIndex == trackIndex) {
									didRestore = true;
								}								
							} 							
							if (!didRestore) {
								restoreProgressForFile(currentTrack.url);
							}
						} 
							
						// Download, cancel and delete visibility depend on the cache service, so
						// the menu is recomputed once it is bound.
						updateMenuItems();	
					}	        					        		
	        	}
	        }

	        public void onServiceDisconnected(ComponentName name) {	        	
        		cacheServiceBound = false;
        		audioCacheService = null;	        	        
	        }
	 };
	
	 private void startAudioService(Intent startIntent) {		
		// startService comes first so the service keeps running after this screen unbinds in
		// onStop. A bind is issued only when none is held; otherwise the seek bar is refreshed
		// from the already bound service.
		startService(startIntent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();	        		
		}		
	 }
	 
	 private static void addMenuItemIfMissing(ContextMenu menu, int id, int textResourceId) {
		 // The context menu is rebuilt on every long press, and this check keeps an id from being
		 // added twice. The fixed ids 11 to 19 are the ones onContextItemSelected switches on.
		 if (menu.findItem(id) == null) {
			 menu.add(Menu.NONE, id, Menu.NONE, textResourceId);				
		 }
	 }
	 
	 private void updateStatusText(CacheState state) {
		 if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);					
		 }
		 if (statusText != null) {
			 // STOPPED and READY clear the text, and every other state shows its label. For
			 // example, PAUSED shows its label, while a stopped track shows nothing.
			 if (state != CacheState.STOPPED && state != CacheState.READY) {
				 statusText.setText(state.getLabel(this));
			 } else {
				 statusText.setText("");
			 }					 
		 }					 
	 }
	 
	 private boolean canDownload(String file) {
		 // Returns false when no cache service is bound, or when the file is queued, downloading,
		 // downloaded or playing. Every other state, including NONE, allows a download.
		 if (audioCacheService == null) {
			 return false;
		 } 
		 CacheState status = audioCacheService.getStatus(file);
		 // Don't allow downloading if already downloading or currently downloaded
		 if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING ||
			status == CacheState.DOWNLOADED ||
			 status == CacheState.PLAYING) {
			 return false;
		}
		 
		return true;
	 }
	
	 /**
	  * Reacts to the audio service's broadcasts, which LocalBroadcastManager delivers only within
	  * this process.
	  */
	 public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");							
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
	        	AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");	        	
	        	
	        	// A state change applies to this screen only when it comes from player type 2, the
	        	// service's item equals the playlist's current item, and that current item is the
	        	// one shown here. Anything else drops to the else branch, which shows the stopped
	        	// look.
	        	if (playerType == 2 &&
	        		playlist != null && item != null && 
	        		playlist.getCurrentIndex() == trackIndex &&
	        		item.isSameAs(playlist.getCurrentItem())) { 
	        		
	        		// The state extra must be the exact name of a PlaybackState constant;
	        		// Enum.valueOf throws for any other string and for null.
	        		PlaybackState playbackState = PlaybackState.valueOf(state);

	        		updatePlayPauseButtons(playbackState == PlaybackState.Playing); 
	        		
	        		if (playbackState == PlaybackState.Playing) { 	        			
	        			
	        			updateSeekBar();	        		 
	        			
	        			startBlinking();
	        			// While playing, the status prefers the cache's own state for the file,
	        			// for example DOWNLOADED, and falls back to PLAYING when the cache has
	        			// none.
	        			CacheState currentState = getCacheStateOrDefault(getCurrentFile(), CacheState.PLAYING);
	        			updateStatusText(currentState);
	        			
	        		} else if (playbackState == PlaybackState.Paused) {	        			
	        				stopBlinking();		                			                		
	                		updateStatusText(CacheState.PAUSED);	        			
	        		} else if (playbackState == PlaybackState.Stopped) {
	                		// A stop clears the position to 0:00 and blinks the time. The status
	                		// falls back to STOPPED, which updateStatusText shows as empty text.
	                		resetProgress();	                			                		
	                		startBlinking();
	                		CacheState currentState = getCacheStateOrDefault(getCurrentFile(), CacheState.STOPPED);
	        				updateStatusText(currentState);
	        		} else if (playbackState == PlaybackState.Preparing) {
                		// Preparing a downloadable file that is not cached means it is fetched
                		// over the network, so the status reads buffering. A cached or
                		// non-downloadable file keeps its previous status.
                		startBlinking();
                		
                		if (playlist != null) {
                			AudioItem audioItem = playlist.getItem(trackIndex);
                			if (audioItem != null && audioItem.isDownloadable() &&
                				(audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                				// This is a downloadable file that's not in the cache yet,
                				// so it's likely being buffered
                				setStatusMessage(getString(R.string.buffering));                					
                			}
                		}
	        		}
	        		
	        		// The go-to-track menu entry is refreshed only on Playing, when the playlist's
	        		// current index is the shown track.
	        		if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
	        			updateGotoTrackItem();
	        		}
	        	} else {	
	        		// Playing from another playlist; update UI in case we need to un-pause
	        		// play button. 
	        		resetProgress();
					updatePlayPauseButtons(false);
	        		startBlinking();
	        	}				
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {		    	
		    	// Positions for other files are ignored. The position is shown and also stored
		    	// with the cache service, which lets restoreProgressForFile and updateSeekBar put
		    	// the bar back later.
		    	String positionFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
		    	if (isCurrentFile(positionFile)) {
		    			int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
			    		if (getSeekBar() != null) {
			    			seekBar.setProgress(seekPosition);
			    			setCurrentTime(TimeFormatter.formatPosition(seekPosition));
				   		}
				    	if (audioCacheService != null) {
				    		audioCacheService.setProgress2(positionFile, seekPosition);
				    	}		            		
		        }				
			
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {				
				// Nothing to update
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service when it moves to another item, for example at the end of a
				// track. A broadcast for the index already shown changes nothing.
				int change = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);							
				if (change != trackIndex) {
					showTrack(change);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// Only handle while connected to the audio service
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}								
			}
		}  	
    }
	 
	// Download progress, cancellation or error
    public class FileDownloaderReceiver extends BroadcastReceiver {

 		@Override
 		public void onReceive(Context context, Intent intent) {
 			String action = intent.getAction();
 			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (localFile != null && localFile.length() > 0) {
 					if (localFile.equals(getCurrentFile())) {
 						long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
 						long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
 						
 			 			// With a known total size, the status shows bytes of total and the
 			 			// progress bar is driven. Without a total, only the byte count is shown
 			 			// and the bar is left as it is.
 			 			if (totalBytes > 0) {
 			 				setStatusMessage(TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
 			 				
 			 				// Update the progress bar
				 			int progress = TimeFormatter.toProgressValue(progressBytes);
				 			int totalProgress = TimeFormatter.toProgressValue(totalBytes);				 			
				 			
				 			if (downloadProgress == null) {
				 				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);									 				
				 			}
				 			if (downloadProgress != null) {				 				
				 				downloadProgress.setMax(totalProgress);
				 				downloadProgress.setProgress(progress);
				 				downloadProgress.setVisibility(progress < totalProgress ? View.VISIBLE : View.GONE);
				 			}
 			 			} else {
 			 				setStatusMessage(TimeFormatter.formatBytesProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));				 			
 			 			} 			 			
 			 			
 			 			// Progress can change which of download and cancel should be visible, so
 			 			// the menus are recomputed on each update.
 			 			updateMenuItems();
 					}
 				}
 			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (localFile != null && localFile.length() > 0) {
 					if (localFile.equals(getCurrentFile())) {
 			 			// A cancelled download clears the bar and shows the cancelled label, and
 			 			// the menu again offers download.
 			 			updateStatusText(CacheState.CANCELLED);
 			 			hideDownloadProgress();
 			 			updateMenuItems();
 					}
 				}
 			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (localFile != null && localFile.length() > 0) {
 					if (localFile.equals(getCurrentFile())) {
 			 			// A non-empty message from the downloader is shown inside the error
 			 			// string; otherwise the generic ERROR label is used.
 			 			String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
 			 			if (errorMessage != null && errorMessage.length() > 0) {
 			 				setStatusMessage(context.getString(R.string.error_message, errorMessage));
 			 			} else {
 			 				updateStatusText(CacheState.ERROR);
 			 			}
 						hideDownloadProgress();
 			 			updateMenuItems();
 					}
 				}
 			}
     	}
    }
    
    
    // Cache loading, download, deletion, cancellation, error and status changes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

 		@Override
 		public void onReceive(Context context, Intent intent) {
 			String action = intent.getAction();
 			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
 				String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
 				// Only the two cache files this screen selects and merges trigger a menu refresh.
 				// A LOADED broadcast for any other cache file is ignored.
 				if (fileName != null && (fileName.equals("audio_cache.dat") ||
 					fileName.equals("Podcast_1626919745_415d02c69e_cache.dat"))) {
 					updateMenuItems();
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (isCurrentFile(localFile)) {
 					updateMenuItems();
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
 				"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (isCurrentFile(localFile)) {
 					// Finishing a download and finding the file already cached are treated the
 					// same. The progress bar is hidden, the menus switch to delete, and DOWNLOADED
 					// is stored together with the playback position when the service is on this
 					// track.
 					hideDownloadProgress();
 					updateMenuItems();
 					updateStatusText(CacheState.DOWNLOADED);
 					saveCacheState(localFile, CacheState.DOWNLOADED);
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (isCurrentFile(localFile)) {
 					// The deleted message is temporary. After 4500 ms the runnable below replaces
 					// it with the current state.
 					setStatusMessage(context.getString(R.string.status_deleted));
 					if (handler != null) {
 						// Show the current state again after a while
 						handler.postDelayed(new Runnable() {
 							@Override
 							public void run() {
 								// The replacement state is chosen in order: playing, then paused,
 								// then whatever the cache reports for the file. The cache is also
 								// asked when no audio service is bound.
 								if (audioService != null) {
 									if (audioService.isPlaying()) {
 										updateStatusText(CacheState.PLAYING);
 									} else if (audioService.isPaused()) {
 										updateStatusText(CacheState.PAUSED);
 									} else if (audioCacheService != null) {
 										updateStatusText(audioCacheService.getStatus(getCurrentFile()));
 									}
 								} else if (audioCacheService != null) {
 									updateStatusText(audioCacheService.getStatus(getCurrentFile()));
 								}
 								updateMenuItems();
 							}
 						}, 4500);
 					}
 					// Shown in addition to the status text, because the status is overwritten
 					// after the delay.
 					Toast.makeText(Podcast_1626919745_415d02c69e_Episode.this,
 						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (isCurrentFile(localFile)) {
 					updateStatusText(CacheState.CANCELLED);
 					updateMenuItems();
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
 				if (isCurrentFile(localFile)) {
 					String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
 					if (errorMessage != null && errorMessage.length() > 0) {
 						setStatusMessage(context.getString(R.string.error_message, errorMessage));
 					} else {
 						updateStatusText(CacheState.ERROR);
 					}
 					updateMenuItems();
 				}
 			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
 				String localFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
 				if (isCurrentFile(localFile)) {
 					String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
 					if (status != null) {
 						// The status extra must name a CacheState constant exactly, or valueOf
 						// throws. A null extra is skipped.
 						CacheState cacheState = CacheState.valueOf(status);
 						updateStatusText(cacheState);
 						updateMenuItems();
 					}
 				}
 			}
 		}
    }
    
    
    // Store the cache state of the file, along with the playback position if known
    private void saveCacheState(String file, CacheState state) {
    	// Nothing is stored unless a file is given, the cache service is bound and a playlist is
    	// loaded.
    	if (file != null && audioCacheService != null && playlist != null) {
    		int position;
    		if (isPlayingCurrentTrack()) {
    			position = audioService.getPosition();
    		} else {
    			position = -1;
    		}
    		// -1 here means the audio service is not on this track. In that case only the state is
    		// stored and any saved position is left as it was.
    		if (position != -1) {
    			audioCacheService.setStatusWithProgress(file, position, state);
    			return;
    		}
    		audioCacheService.setStatus(file, state);
    	}
    }
     
    
    /**
     * Stopping may leave the time text hidden if it happens between ticks.
     */
    private void stopBlinking() {
    	
    	if (this.blinker != null) {
			this.blinker.stop();			
		} 
    	
    }
    
    
    private void startBlinking() {
    	
		// Does nothing until currentTimeText has been found by setCurrentTime, so the first blink
		// can be skipped if no time has been written yet.
		if (this.blinker != null && currentTimeText != null) {
			this.blinker.start();	    			        				
			
			// Restore the visible state if previously set hidden during blinking
			currentTimeText.setVisibility(View.VISIBLE);
		}		
    }
    
       
    /**
     * Each tick toggles the current-time text between visible and invisible. The timing comes from
     * BlinkTimer, and onDestroy stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});	  
    
    
    private void setStatusMessage(String message) {
    	// Looks the status view up lazily. The cached reference is cleared in onStop and found
    	// again on the next call.
    	if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);					
		}
		if (statusText != null) {
			statusText.setText(message);								 			
		}									 		
    }
        
    
    private String getCurrentFile() {
    	// Returns the shown item's url, which is also the key for every cache call. It returns an
    	// empty string when no track can be found, and isCurrentFile never matches that because it
    	// requires a non-empty name.
    	if (this.playlist != null) {
    		AudioItem item = this.playlist.getItem(trackIndex);
    		if (item != null) {
    			return item.url;
    		}
	    }
    	return "";
    }
    
    
    private void updateStatusForFile(String file) {
    	// Without a cache service the status text is left unchanged.
    	if (this.audioCacheService != null) {			
			CacheState status = this.audioCacheService.getStatus(file);
			updateStatusText(status);
		}    	
    }
    
    
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);									 				
			}
			if (downloadProgress != null) {				 				
				downloadProgress.setVisibility(View.GONE);
			}			
    }
    
    
    private boolean isCurrentFile(String playerFile) {
    	// A null or empty name never matches, so broadcasts missing the file extra are ignored.
    	return playerFile != null && playerFile.length() > 0 && playerFile.equals(getCurrentFile());
    }
    
    
    private void restoreProgressForFile(String file) {
    	if (this.audioCacheService != null) {
			// Try to restore progress on last play
			int progress = this.audioCacheService.getProgress(file);	        			
			// A stored position above zero is shown on the bar; zero or less resets to 0:00. For
			// example, a stored 90000 sets the bar to 90000 and formats that as the current time.
			// Nothing changes when no cache service is bound.
			if (progress > 0 && getSeekBar() != null) {										
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatPosition(progress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}  		
    }
    
    
    private void setTotalTime(String totalTime) {
    	if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);			        		
		}    	    	
    }
    
    
    private void setCurrentTime(String currentTime) {
    	if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);		   			    		       		
		}
    }
    
    
	private void updatePlayPauseButtons(boolean isPlaying) {		
		// Missing views are looked up once and cached. Exactly one of play and pause is visible,
		// and the whole buttons area gets the matching listener, so a tap anywhere on it pauses
		// while playing and plays otherwise.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);					 		
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);				
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (this.playButton != null) 
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);		
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);		            				    						
	}
	
	
    private void resetProgress() {
    	// Clears the bar to zero and the time text to 0:00 without touching the stored progress in
    	// the cache.
    	if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
    	if (seekBar != null) {
			seekBar.setProgress(0);
		}        		
		setCurrentTime("0:00");
    }

    
    private void updateMenuItems() { 
		// Visibility is changed only where it differs from the wanted value, and the menu is
		// invalidated only if something changed. This avoids rebuilding the menu on every progress
		// broadcast.
		boolean changed = false;
		
		// Update menu items
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to a downloadable item that is not yet cached. Cancel
			// here requires DOWNLOADING, while queued files show neither download nor cancel.
			boolean canDownload = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(file));
			
			if (downloadItem != null) { 
    			boolean checkValue = canDownload && canDownload(file);
    			if (downloadItem.isVisible() != checkValue) {
    				downloadItem.setVisible(checkValue);
    				changed = true;
    			}
			}
			if (cancelDownloadItem != null) { 
    			boolean checkValue = canDownload && this.isDownloading(file);
    			if (cancelDownloadItem.isVisible() != checkValue) {
    				cancelDownloadItem.setVisible(checkValue);
    				changed = true;
    			}
			}
			if (deleteItem != null) {
    			// Delete depends only on whether the cache already holds the file.
    			boolean checkValue = audioCacheService.hasCachedFile(getCurrentFile());
    			if (deleteItem.isVisible() != checkValue) {
    				deleteItem.setVisible(checkValue);
    				changed = true;
    			}
			}
		} else { 
			// Without a cache service or playlist, all three download entries are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed) {
			supportInvalidateOptionsMenu();
		}
    }
    
    
    private boolean isQueuedOrDownloading(String file) {
    	if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(file);
		// Used by the options and context menus, so they offer cancel for queued files as well as
		// for running downloads.
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }
    
    
    private boolean isPlayingCurrentTrack() {
	    // True only when the service holds the same playlist and sits on this screen's track.
	    // Seeking, pausing and live seek-bar updates all depend on it.
	    return audioService != null && playlist != null &&
	    	playlist.isSameAs(audioService.getPlaylist()) &&
	    	audioService.trackIndex == trackIndex;
    }
    
    
    private boolean isPlaylistActive() {
    	// True when the service holds the same playlist, whichever track it is on. Stop and rewind
    	// act on that condition.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    private boolean isDownloading(String file) {
    	if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(file);
		return status == CacheState.DOWNLOADING;
    }
    
    
    private int getSeekProgress() {
    	// The seek bar's value is the position used as SEEK_TO when playback starts.
    	if (getSeekBar() != null) {
    		return seekBar.getProgress(); 		
		} 
    	return 0;
    }
    
    
    private void goToCurrentTrack() {
		// Callers must ensure the playlist is non-null. An index of -1 means the playlist has no
		// current item, so a toast is shown instead.
		int currentIndex = playlist.getCurrentIndex();									
		if (currentIndex != -1) {
			showTrack(currentIndex);
		} else {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
    }
    
    
	// Show the details of the track at the given index
	private void showTrack(int index) {
				
		// An index with no item leaves trackIndex and the whole display unchanged.
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				// trackIndex is set before anything else so that getCurrentFile and the later
				// helpers in this method refer to the new track.
				this.trackIndex = index;
				
				String title = item.title;
				String desc = item.description;
				
				boolean showPaging = false;
				
				TextView titleTextView =  (TextView) this.findViewById(R.id.title_text);
				if (titleTextView != null) { titleTextView.setText(title); }

				String pubDate = "";
				// A parsable date becomes a relative span such as a few days ago, abbreviated at
				// minute resolution. An unparsable one is shown as written, and an empty or null
				// date hides the date view.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date parsedDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (parsedDate != null) {
						pubDate =  DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate =  item.pubDate; 
					}
				} 

				// Show the # of this track out of the total number
				String trackCount = "";
				showPaging = this.trackIndex != -1 && playlist != null;
				if (showPaging) {
    				// The displayed number is one-based. For example, index 2 in a playlist of 10
    				// items passes 3 and 10 to the x_of_y string.
    				trackCount = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.getSize());
				}
            	TextView trackView = (TextView) this.findViewById(R.id.track_text);				
            	if (showPaging) {					
					if (trackView != null) {
						trackView.setText(trackCount);
						trackView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
            	
            	TextView dateView = (TextView) this.findViewById(R.id.date_text);
            	
            	// showPaging is reused here to decide whether the date view is shown.
            	showPaging = pubDate != null && pubDate.length() > 0;
            	if (showPaging) {					
					if (dateView != null) {
						dateView.setText(pubDate);
						dateView.setVisibility(View.VISIBLE);
					}					
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descTextView = (TextView) this.findViewById(R.id.description_text);
				// A null description shows the no-description text instead of an empty view.
				if (descTextView != null) { descTextView.setText(desc == null ? getString(R.string.no_description) : desc); }

				TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.findViewById(R.id.artist_text);
				
				String artists = "";
				if (artists.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE); 
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE); 
					}					
					if (artistView != null) {
						artistView.setText(artists);
						artistView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE); 
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE); 
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Check in case the track was previously downloaded so we can show the status
				updateStatusForFile(item.url);				
				
				// Keep the download progress shown while the track is downloading
				if (getCacheState(item.url) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Puts the bar back at the stored position before the duration sets its max.
				restoreProgressForFile(item.url);
				
				// The max is set in milliseconds from the item's seconds. For example, a
				// 1800-second episode gives a max of 1800000. Items without a duration keep the
				// previous max and total time.
				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				// After a track switch, the menus and play/pause state are recomputed against the
				// service.
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();
				
				// Records the track shown under a category that includes the theme name looked up
				// from themeId.
				getActivityTitleForAnalytics(); Analytics.trackEvent("Podcast (" + 
					AppUtils.getThemeName(this, this.themeId) + ")", "Show Track", title);
			}
		}
	}    
    
    private CacheState getCacheState(String file) {
    	// Returns NONE when no cache service is bound, so showTrack then hides the download
    	// progress.
    	if (audioCacheService != null) {
			return audioCacheService.getStatus(file);			
		}
    	return CacheState.NONE;
    }
    
    
    private void syncWithService() {
    	// When the service is on another track, this screen shows the play button and blinks the
    	// time. Only when it is on this track does the live state pick the status and seek-bar
    	// handling.
    	if (this.audioService != null) {
    		boolean sameTrack = isPlayingCurrentTrack();
    		updatePlayPauseButtons(this.audioService.isPlaying() && sameTrack);
    		if (!sameTrack) {
    			startBlinking();
    			return;
    		}
    		PlaybackState state = this.audioService.getState();
			if (state == PlaybackState.Playing) {		
				// Update the progress bar so it keeps progressing
				updateSeekBar();
				startBlinking();	        				
				updateStatusText(this.getCacheStateOrDefault(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {	  
        		// Paused stops the blink so the time stays steady at the paused position.
        		stopBlinking();		                			                		                			
        		updateStatusText(CacheState.PAUSED);	        				
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
								
				updateStatusText(this.getCacheStateOrDefault(getCurrentFile(), CacheState.STOPPED));						
			} else if (state == PlaybackState.Preparing) {
				startBlinking();
				
				if (playlist != null) {
        			AudioItem item = playlist.getItem(trackIndex);
        			if (item != null && item.isDownloadable() &&
        				(this.audioCacheService == null || !this.audioCacheService.hasCachedFile(item.url))) {
        				// This is a downloadable file that's not in the cache yet,
        				// so it's likely being buffered
        				setStatusMessage(getString(R.string.buffering));        					
        			}
        		}								
			}
		}    
    }
    
    
    private void playEpisode(PlayerType playerType) {
    	// Precondition: a loaded playlist and a valid trackIndex; otherwise nothing happens.
    	if (playlist == null || !playlist.isValidIndex(trackIndex)) {
    		return;
    	}
    	
    	if (audioService != null) {
			// The service is switched to this playlist before any PLAY intent, so the intent's
			// track index refers to this playlist. Keep-alive is enabled as well.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setKeepAlive(true);
		}
    	
    	AudioItem item = playlist.getItem(trackIndex);    	    	
    	if (item == null) {
    		return;
    	}
    	
    	// Order matters. Local or already downloaded items and live streams play straight away,
    	// non-downloadable items stop here, and only the remaining items go through the cache
    	// service.
    	if (item.isDownloaded() || item.isLocalFile() || item.isStreamOnly()) {
    		// Play the local file directly
			Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);						
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);											
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);			
			
			// Playback starts from where the bar stands, for example a restored position, and the
			// same value is stored as the file's progress.
			int seekPosition = getSeekProgress();			
			playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null) {
				audioCacheService.setProgress2(item.url, seekPosition); 
			}
		
			// The status is set before the service reports back, so the user sees feedback
			// immediately.
			updateStatusText(CacheState.PLAYING);			

			startAudioService(playIntent);
			         
    	} else if (item.isStreamOnly() || !item.isDownloadable()) {
    		// Nothing to do for non-downloadable items
    	} else {
    		if (audioCacheService != null) {
    			if (audioCacheService.hasCachedFile(item.url)) {
    				// Play from the cache
					Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);						
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);											
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
					
					int seekPosition = getSeekProgress();			
					playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);										
									
					audioCacheService.setProgress2(item.url, seekPosition); 
				
					// The status says STREAMING only if the service is already on this file and
					// streaming it; otherwise it says PLAYING.
					boolean isActive = audioService != null && isCurrentFile(audioService.getCurrentItem().url);
					updateStatusText(isActive && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

					startAudioService(playIntent);
    				
    			} else {					
					// Streaming mode plays at once without caching. Other modes download first,
					// and playback then depends on the cache service.
					boolean willStream = playerType == PlayerType.STREAM;					
						
					if (willStream) {
						// Just stream, regardless of cache state	 
						Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);						
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);											
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						
						int seekPosition = getSeekProgress();			
						playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
										
						audioCacheService.setProgress2(item.url, seekPosition); 					
						
						boolean isActive = audioService != null && isCurrentFile(audioService.getCurrentItem().url);
						// Set the cache state ASAP so it's displayed immediately
						updateStatusText(isActive && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);												
						startAudioService(playIntent);	    						
						
					} else if (canDownload(item.url)) {
						// Reached only when canDownload allows it. The position is stored first so
						// playback can resume there once the download is done. A failed start or
						// missing external storage is reported with a toast.
						String fileToDownload = item.url;			
						if (fileToDownload != null && fileToDownload.length() > 0) {
    						if (NetworkState.isExternalStorageAvailable()) {
    							int seekPosition = getSeekProgress();								
								audioCacheService.setProgress2(item.url, seekPosition); 							
    							if (!audioCacheService.download(fileToDownload, true)) {
    								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    							}
    						} else {
    							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    						}
						}
					}
    			}  			
    		} else {
    			// No cache service available
    			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    		}
    	}
    	
    }
   
    
    private void updateGotoTrackItem() {
    	// Visible only while the service plays this playlist and its current item is a different
    	// track from the one shown. The menu is rebuilt only when the visibility flips.
    	if (gotoCurrentTrackItem != null) { 
			boolean oldVisible = gotoCurrentTrackItem.isVisible();			
			boolean newVisible = this.audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack(); 
			if (oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
	            supportInvalidateOptionsMenu();					            
	        }
		}
    }
    
    
    private boolean isCurrentTrack() {
    	// Compares the playlist's current index with the shown track; false when no playlist is
    	// loaded.
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
   
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "Track", which onCreate reads back when the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater(); 
		// The four items are kept in fields so updateMenuItems and onPrepareOptionsMenu can toggle
		// them later. Share is either pinned to the toolbar with its icon or removed, depending on
		// showShareOption.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}    
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track shows only when the service holds this playlist and its current
		// index is a real track other than the shown one.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Same rules as updateMenuItems, except that cancel also appears for queued files and
		// everything is hidden when downloads are disabled.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(file));
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	
    	// Share text is built from the shown item. For example, title Ep 5, author Host, album
    	// Show and a dated item give Ep 5 (Host, Show, date) followed by the url; without an
    	// author it is Ep 5 (Show, date), and with no extra details just Ep 5 and the url.
    	Intent intent = null;
		switch (item.getItemId()) {		
		
			case R.id.share:				
        		String shareText = "";
        		String playlistToShare = getTitle().toString();
        		
        		if (playlist != null) {
        			AudioItem item2 = playlist.getItem(trackIndex);
        			if (item2 != null) {
        				String title = item2.title; 
        				String artists = item2.author;
        				String albumTitle = item2.album;
        				String pubDate = item2.pubDate;

						boolean hasArtists = false;
        				boolean hasAlbumTitle = false;
        				boolean hasPubDate = false;
						
						if (artists != null && artists.length() > 0) {
							hasArtists = true;
						}
						if (albumTitle != null && albumTitle.length() > 0) {
							hasAlbumTitle = true;
						}
						if (pubDate != null && pubDate.length() > 0) {
							hasPubDate = true;
						}
						
						String albumString = title;
						if (hasArtists || hasAlbumTitle || hasPubDate) {
							albumString = title + " (";
							if (hasArtists) {
    							albumString += artists;
    							if (hasAlbumTitle) {
    								albumString += ", " + albumTitle;
    							}
    							if (hasPubDate) {
    								Date parsedDate = DateParser.parse(pubDate);
    								if (parsedDate != null) {
        								albumString += ", " + DateUtils.formatDateTime(this, 
        										parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
        										DateUtils.FORMAT_SHOW_DATE);  				    						
    								}
    							}
    						} else if (hasAlbumTitle) {
    							albumString += albumTitle;
    							if (hasPubDate) {
    								Date parsedDate = DateParser.parse(pubDate);
    								if (parsedDate != null) {
        								albumString += ", " + DateUtils.formatDateTime(this, 
        										parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
        										DateUtils.FORMAT_SHOW_DATE);  				    						
    								}
    							}
    						} else if (hasPubDate) {
	        					// Only the publication date is available
	        					Date parsedDate = DateParser.parse(pubDate);
								if (parsedDate != null) {
            						albumString += DateUtils.formatDateTime(this, 
            							parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
            							DateUtils.FORMAT_SHOW_DATE);  	
								}								
							}
							albumString += ")";
						}
						shareText = albumString + " " + item2.url;
        			}
        			// With a playlist loaded, the text shared is the built episode text rather
        			// than the screen title.
        			playlistToShare = shareText;
            	}
        		
        		intent = new Intent(android.content.Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, playlistToShare));
        		
	        	startActivity(intent);
	        	return true;
			
			case R.id.download:								
				// Downloads through the bound cache service when there is one. Otherwise an intent
				// starts the cache service with the file and AUTOPLAY set to false.
				if (audioCacheService != null) {					
					String file = getCurrentFile();					
					audioCacheService.download(file, false);
				} else {
					String fileToDownload = getCurrentFile();					
					Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fileToDownload);
					downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					startService(downloadIntent);										
				}				
				return true;
			
        	case R.id.cancel_download:        		
    			if (audioCacheService != null) {
    				// Cancel is possible only through a bound cache service; without one the
    				// selection does nothing.
    				audioCacheService.cancelDownload(getCurrentFile());		
    			}	        		
        		return true;
        		
	        case R.id.delete:        	
        		// Deleting falls back to an intent when unbound. The DELETED broadcast then
        		// updates the status and menus.
        		if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {		
					Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
	            return true;
	        	
	        case R.id.goto_current_track:
	        	if (playlist != null) {
	        		goToCurrentTrack(); 
	        	} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	            return true;
	            
	        case R.id.rewind:
	        	// Rewind seeks the service and clears the stored progress of the playlist's
	        	// current item, the one actually playing. The seek bar is reset only if this
	        	// screen shows that same track.
	        	if (isPlaylistActive()) {
		            audioService.seekTo(0);
		            if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress2(audioItem.url, 0);
						}
					}

    				if (getSeekBar() != null) {
    					if (isPlayingCurrentTrack()) {
	            				seekBar.setProgress(0);
	            				setCurrentTime("0:00");
    					}	
    				}	        		
	        	}	        	
	            return true;
	            
	        case R.id.stop:
	        	// Stop is sent as an intent to the audio service, and the STATE_CHANGED broadcast
	        	// it produces updates the UI.
	        	if (isPlaylistActive()) {	            
					startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));					
	        	}
	            return true;
	            
	        case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
    
    @Override
    protected void setContentView() {
    	// Supplies the layout to the base activity.
    	setContentView(R.layout.audio_episode_main);
    }
		
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returns false, so the base class does not manage a custom window colour for this screen.
		return false;
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
	    // Returns this screen's title string for analytics.
	    return getString(R.string.Podcast_1626919745_415d02c69e_activity_title);	    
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
	protected String getActivityTypeForAnalytics() {
		// Fixed analytics type for this screen.
		return "Podcast Episode";
	}
	
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Title
		setToolbarTitle(R.string.Podcast_1626919745_415d02c69e_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
			// Inflates the episode controls into the stub. If inflation yields no view, the stub
			// is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id from its own layout rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
			}
	    }
		
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);					 		
		}
		// Attach events to play button
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		
		// Attach events to pause button
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);				
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);				
		}
		
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);								
		}
		
		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}
		
		if (this.themeId == -1) {
			this.themeId = AppUtils.getThemeId(this, "com.mivorio.dev805483.app912635.Podcast_1626919745_415d02c69e");    		
		}
		
		// After recreation, the saved track index is restored. It is shown here only if a playlist
		// is already set; otherwise onStart shows it once the playlist is loaded.
		if (savedInstanceState != null) {
		    // Restore value of members from saved state
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}		    
		}
		    
		if (this.playlist != null && this.trackIndex == -1) {
			Intent handledIntent = getIntent();
			if (handledIntent != null) {
				// A TRACK_INDEX extra of -1 means none was given, and showTrack then shows
				// nothing.
				int trackIndex = handledIntent.getIntExtra("TRACK_INDEX", -1);			
				this.playlist = Podcast_1626919745_415d02c69e_PlaylistManager.getCurrentPlaylist(); 
				showTrack(trackIndex);
			}
		}		
		
		// Ads
		LinearLayout banner = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// Loads the banner into its layout; onDelayedAdLoad repeats this later.
		AdManager.loadBanner(this, banner); 
		
		// Set volume keys to control media stream instead of ringer stream 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Opaque white asks applyTintColor for the toolbar theme's colour.
		applyTintColor(0xffffffff);   
	}


	@Override
    public void onDestroy() {
		// Stops the blinker so its runnable no longer toggles the time view after the activity is
		// gone.
		this.blinker.stop();
		super.onDestroy();
    }
	
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    
	@Override
	public void onNewIntent(Intent intent) {
		// The running instance is reused for a new episode. It adopts the manager's current
		// playlist if there is one and shows the requested track; a missing TRACK_INDEX keeps the
		// track already shown.
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1626919745_415d02c69e_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	    
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);		
		AdManager.loadBanner(this, layout); 
	}
	
	
	/** Nothing to handle currently */
	@Override
	public void onPause() {
		super.onPause();
	}

	
	/** Nothing to handle currently */
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	
	@Override
	protected boolean isParentReachable() {		
		// Asks the shared static checker whether the "material" parent can be reached.
		return parentCheck.isReachable(this, "material");
	}
	
	
	/** Return an array of String values representing the parents desired for this activity */ 
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, so the backgrounds are left alone while the text colour is
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}
	
	
	/**
	 * Show the track, connect to the services and register the receivers
	 */
	@Override
	public void onStart() {
		super.onStart();		
			
		// The playlist is taken from the playlist manager on the first start and kept after that.
		// A known trackIndex is shown again; otherwise the intent's TRACK_INDEX is used when
		// present.
		if (this.playlist == null) {
			playlist = Podcast_1626919745_415d02c69e_PlaylistManager.getCurrentPlaylist();
		}						
		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);	        				
			} else {
				Intent handledIntent = getIntent();
				if (handledIntent != null) {
					int trackIndex = handledIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);	        				
					}
				}															
			}	
		}
		
		// Re-read on every start so a changed preference applies when the user returns.
		playMode = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the audio service if needed without starting it.
		// startAudioService starts it later, when playback begins.
		if (!audioServiceBound) {
			if (!audioBindRequested) {	
				audioBindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this.getApplicationContext(), AudioService.class);						
				startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);											
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}			
		}
		
		if (!cacheServiceBound) {
			if (!cacheBindRequested) {	
				// The cache service is started and bound together, with BIND_IMPORTANT. If it is
				// already bound, the shared and app cache files are reloaded directly, since the
				// connection callback will not run again.
				cacheBindRequested = true;
				Intent cacheStartIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);						
				startService(cacheStartIntent);											
				bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}			
		} else {
			if (audioCacheService != null) {				
				// Load the shared and the app's cache files
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919745_415d02c69e_cache.dat");
			}
		}
		
		
        // All three receivers are registered here, after the binds, and onStop unregisters them.
        // Broadcasts arriving before a service connects take the paths that handle null service
        // references.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
        		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}             
        }  
        
        if (fileDownloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	fileDownloaderReceiver = new FileDownloaderReceiver();
        	if (fileDownloaderReceiver != null) {
        		localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        	}             
        }
        
        if (audioCacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");  	
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheReceiver = new AudioCacheServiceReceiver();
        	if (audioCacheReceiver != null) {
        		localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        	}             
        }
        
        // Refreshes the bar if the audio service is still bound. Before the first connection,
        // audioConnection makes this call itself.
        updateSeekBar();		
	}
	
	
	private void updateSeekBar() {
		// The view is looked up on every call rather than taken from the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {    		
    		boolean isCurrentTrack = isPlayingCurrentTrack();
    		// When the service is prepared on this track, the bar takes the live duration and
    		// position; otherwise it shows the position stored in the cache for the shown file.
    		if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());	                   
				int position = audioService.getPosition();
				if (position > 0) { 
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();    			
				setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
				
				// The once-per-second updater starts only while the service is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); 
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {	
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.url);	        			
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatPosition(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}	        			
    		
    		// The listener is replaced on each refresh. A user drag seeks the service only when it
    		// is on this track, but the new position is always shown and stored, so a later play
    		// starts from there through SEEK_TO.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {																	
						if (fromUser && audioService != null) {	
							if (isPlayingCurrentTrack()) {
						    	audioService.seekTo(progress);								    	
							}
							
							setCurrentTime(TimeFormatter.formatPosition(progress));								
							
							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentFile(), progress);	
							}
							
					    }	        					    						    												
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
						
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
						
				}    			
    		});
    		
    		// Sync the play/pause button UI
    		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    		
    	}        	
	}
	 
	
	/**
	 * Posts itself again every 1000 ms while the service plays. The bar moves only when the
	 * service is on this screen's playlist and track, and pausing ends the chain.
	 */
	private Runnable progressUpdater = new Runnable () {

		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {					
				// Programmatic updates don't invoke the seek bar listener, so use a
				// repeating timer that updates the position once per second.
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
	    			    		audioService.trackIndex == trackIndex) {
    				int position = audioService.getPosition();    			    				
    				if (position > 0) { 
    					seekBar.setProgress(position);
    					setCurrentTime(TimeFormatter.formatPosition(position));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
	    		}
			
				// Only keep updating while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}    	
		}
	};    	
	

	@Override
	public void onStop() {
			super.onStop();
			// The cache is saved while the reference is still set, before the unbind below clears
			// it.
			AudioCacheService.saveCache(this, audioCacheService);
			
			// Unbinding clears both the bound and requested flags, so the next onStart binds again
			// from scratch.
			if (audioServiceBound) {
				unbindService(audioConnection);                
				audioServiceBound = false;
				audioBindRequested = false;
				audioService = null;
			}
			if (cacheServiceBound) {
				unbindService(cacheConnection);                
				cacheServiceBound = false;
				cacheBindRequested = false;
				audioCacheService = null;
			}
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}
			
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
				fileDownloaderReceiver = null;
			}
			
			if (audioCacheReceiver != null) {
				localBroadcastManager.unregisterReceiver(audioCacheReceiver);
				audioCacheReceiver = null;
			}
			
			// Clear handles to UI views
			statusText = null;	
			seekBar = null;
		}

	    
        @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    		super.onCreateContextMenu(menu, v, menuInfo);
    		
    		// Entries appear only when the cache service and playlist are available. Each id is
    		// added through addMenuItemIfMissing so repeated builds do not duplicate it.
    		if (menu == null) {
    			return;
    		}
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		
    		if (audioCacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				boolean canDownload = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile()));
				if (canDownload) {														
	    			// Downloadable and not yet cached: download entries appear only if a download
	    			// is allowed, cancel only if one is queued or running.
	    			if (downloadEnabled && canDownload(getCurrentFile())) {
	    				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
	    				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);    					
	    			}	
	    			
	    			if (isQueuedOrDownloading(getCurrentFile())) {
	    				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
	    			}
	    			
	    			boolean showStream = false;
	    			String file = getCurrentFile();  
	    			
					if (audioCacheService != null) {
						CacheState cacheState = audioCacheService.getStatus(file);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						if (cacheState != CacheState.STREAMING &&
    						cacheState != CacheState.DOWNLOADING &&
    						cacheState != CacheState.DOWNLOADED &&
    						cacheState != CacheState.PLAYING && 
							cacheState != CacheState.PAUSED) {
							showStream = true;
						}
					}
					if (showStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
					
	    								
				} else {
		        	// Not downloadable or already cached
					
					if (audioService == null) {	
						// With no audio service, isPlayingCurrentTrack is false, so the play entry
						// is added and the right-hand check is never evaluated.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}													
					} else {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        			    	addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				
				// Rewind is offered only when the bar shows a position past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if (audioCacheService.hasCachedFile(getCurrentFile())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
    		}    		    	
    }  
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) { 		   		       
        // Cases that return skip the analytics call at the end. Only the breaks reach it:
        // download-and-play with a found item, stream and play.
        switch (item.getItemId()) { 
	    case 11:
	    	// Download and play
				if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) { 
	    				// A fresh notification id and a pending intent for this playlist and track
	    				// go with the download request, so the download can hand back to playback
	    				// when it finishes.
	    				int notificationId = IdGenerator.nextId();
	    				PendingIntent caller = Podcast_1626919745_415d02c69e.createDownloadIntent(this, playlist, trackIndex, audioItem.title, notificationId);				

	    				if (audioCacheService != null) {					
		    				audioCacheService.downloadWithOptions(getCurrentFile(), false, true, caller);
		    			} else {
	        	    		Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	        	    		downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
	        	    		downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);			        	    		
	        	    		downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", caller);
	        	    		startService(downloadIntent);
	        	    	}		    			
	    				break;
        	    	}        	    	
				}
				
        		return true;
			
        case 12: 	
        	// Download only
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {        		
        		Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
        		downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
        		downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);			        		
        		startService(downloadIntent);
        	}        	
    		return true;
    		
        case 13:
        	// Cancel download
    		if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentFile());
    		}
    		return true;
	    		   	        
        case 14:
        	// Stream file
    		playEpisode(PlayerType.STREAM);    			
        	break;
        	
        case 15:
        	// Play file    			        
        		playEpisode(playMode);        		        	       
	        break;
    			          
        case 16:
        	// Pause
        	if (isPlayingCurrentTrack()) {
	        	pausePlayback();
				return true;
        	}
        	return true;
        	
        case 17:
        	// Stop
        	if (isPlaylistActive()) {	            
				startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				return true;
        	}
            return true;
            
        case 18:
        	// Rewind
        	if (isPlaylistActive()) {
	            audioService.seekTo(0);
	            if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress2(audioItem.url, 0);
					}
				}
	            
	            if (getSeekBar() != null) {
	            	if (isPlayingCurrentTrack()) {
	    	            seekBar.setProgress(0);
	    	            setCurrentTime("0:00");
	            	}
	            }	         
        	}        	
            return true;
        	
        case 19:
        	// Same delete as the options menu, with the intent fallback when the cache service is
        	// not bound.
        	if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {		
				Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}        	
        	return true;
        
        default:
		    return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics(); Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919745_415d02c69e");
		return true;
    }
    
    
    private void pausePlayback() {
    	// Pausing applies only when the service is on this exact playlist and track. The cache is
    	// marked PAUSED before the PAUSE intent is sent, and the service's STATE_CHANGED broadcast
    	// then updates the buttons and status.
    	if (audioService != null && playlist != null && 
	  			playlist.isSameAs(audioService.getPlaylist()) &&
	  		audioService.trackIndex == trackIndex) {
    		
			// Mark the file as paused in the cache
    		if (audioCacheService != null) {
    			audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
    		}

			startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
    }	
}
