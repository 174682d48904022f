/*
 * Shows one episode of the current podcast playlist and plays, pauses, seeks, streams, downloads
 * or deletes it. onStart looks up the playlist, binds the playback service and the cache service,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both and
 * unregisters the receivers. trackIndex, the shown item, is the state nearly every method shares:
 * it is compared with the playback service's playlist and currentTrackIndex to decide whether live
 * playback belongs to this screen. Service broadcasts and binder callbacks then update the status
 * text, seek bar, play and pause buttons and menu items, and menu visibility changes trigger a
 * menu rebuild.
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

public class Podcast_1626919717_201e2e0806_Episode extends MivorioActivity {
	/**
	 * -1 means not looked up yet. onCreate resolves it from AppUtils by class name, and showTrack
	 * puts the category name into its analytics label.
	 */
	int categoryId = -1;

	/**
	 * Static and only set here. While true, the download, cancel and delete options menu items and
	 * the download context items can appear.
	 */
	private static boolean offlineEnabled = true; 
	private AudioService audioService;
	/**
	 * Set only when onServiceConnected receives a non-null service reference, and cleared on
	 * unbind or disconnect.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set as soon as a bind is requested, before the connection arrives. onStart checks it
	 * together with audioServiceConnected, so a pending bind is not requested twice.
	 */
	private boolean audioServiceBound;		
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set in the cache connection callback. Until it is set, actions go through startService
	 * intents instead of direct calls.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set before the cache service is started and bound, and reset in onStop. This keeps onStart
	 * from issuing a second start and bind while one is pending.
	 */
	private boolean cacheServiceRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * -1 means nothing is shown. Only showTrack assigns it, and only when the playlist has an item
	 * at the index. It is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	private Playlist playlist;		
	private ImageButton playButton;
	private ImageButton pauseButton;	
	private View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	
	private TextView statusTextView;
	/**
	 * STREAM until onStart replaces it with the stored preference. The play button and context
	 * item 15 pass it to playTrack.
	 */
	private PlayerType playMode = PlayerType.STREAM; 
	
	/**
	 * All four menu items stay null until onCreateOptionsMenu inflates the menu, so every method
	 * that changes their visibility checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;
	
	/**
	 * Toggled on every blink tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * An ARGB color used for icons and header text until applyToolbarColor resolves a theme or
	 * swatch color.
	 */
	private int toolbarIconColor = 0xdfffffff;

	/**
	 * Shared by every instance of this activity. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();
	
    /**
     * Created on the thread that builds the activity. Only the delayed status restore after a
     * cache delete uses it.
     */
    private final Handler handler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
            
    	// Must be obtained before onStart runs, because onStart and onStop register and unregister
    	// all three receivers through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Podcast_1626919717_201e2e0806_activity_title);
    	
    	// Swaps the episode_controls layout into the music_controls placeholder. If nothing is
    	// inflated, the stub is hidden so it takes no space.
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null) {
	        stub.setLayoutResource(R.layout.episode_controls);
	        // The inflated root keeps the id from its own layout.
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
    	}
    	    	
    	// Each control is looked up only if still null. updatePlayButtons does the same lookups,
    	// so the two can run in either order.
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}

    	if (playButton != null) {
			playButton.setOnClickListener(this.playClickListener);
			// The play button, pause button and buttons container all open the menu built in
			// onCreateContextMenu on long press.
			registerForContextMenu(playButton);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(pauseButton);
    	}

    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}

    	if (buttonsView != null) {
    		registerForContextMenu(buttonsView);
    	}
    	
    	// The lookup key is the podcast's fully qualified class name.
    	if (this.categoryId == -1) {
    		this.categoryId = AppUtils.getCategoryId(this, "com.mivorio.dev805483.app912635.Podcast_1626919717_201e2e0806");
    	}
    	
    	// Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always writes
    	// "Track". The restored index is shown by onStart once the playlist is loaded.
    	if (savedInstanceState != null) {
    		trackIndex = savedInstanceState.getInt("Track");
    		if (this.playlist != null && trackIndex != -1) {
    			this.showTrack(trackIndex);
    		}
    	}
    	
    	if (this.playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
	    		int index = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast_1626919717_201e2e0806_PlaylistManager.getCurrentPlaylist();
	        	this.showTrack(index);
    		}
    	}
        
        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));  
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 picks the theme's contrast color for now. onToolbarSwatchReady applies a detected
        // color later.
        applyToolbarColor(-1);
	}	
	         
    /**
     * bgColor -1 means no color was detected, so only the icon and text color is reapplied. A
     * textColor of -1 falls back to the theme inside applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    	if (bgColor != -1) {
	       	toolbarColor = bgColor;
	       	// The controls bar and the episode header take the toolbar color so they read as one
	       	// colored block.
	       	LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls); 
	    	if (controlsLayout != null) {
	    		controlsLayout.setBackgroundColor(toolbarColor);
	    	}

	    	LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header); 
	    	if (headerLayout != null) {
	    		headerLayout.setBackgroundColor(toolbarColor);
	    	}
    	}
    	applyToolbarColor(textColor);
    }
    
    /**
     * A color of -1 is resolved from the toolbar_theme attribute: its primary color gives a
     * contrast color. If the attribute resolves to 0, toolbarIconColor keeps its previous value.
     * The color is then pushed to every header control that exists.
     */
    private void applyToolbarColor(int iconColor) {
    	
    	// use theme default color if color detection didn't work
        if (iconColor == -1) {
        	int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0) {
        		int themeColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);		       	     
        		iconColor = ThemeUtils.getContrastColor(themeColor);
        		toolbarIconColor = iconColor;
        	}
        } else {
    		toolbarIconColor = iconColor;
        }
    	
    	ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
    		// SRC_IN keeps the icon's own shape and alpha but replaces its pixels with the icon
    		// color.
    		play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    	if (timeCurrent != null) {
    		timeCurrent.setTextColor(toolbarIconColor);
    	}
    	
    	TextView status = (TextView)findViewById(R.id.status_text);
    	if (status != null) {
    		status.setTextColor(toolbarIconColor);
    	}
    	
    	TextView timeTotal = (TextView)findViewById(R.id.time_total);
    	if (timeTotal != null) {
    		timeTotal.setTextColor(toolbarIconColor);
    	}
    	
    	TextView track = (TextView)findViewById(R.id.track_text);
    	if (track != null) {
    		track.setTextColor(toolbarIconColor);
    	}

		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(toolbarIconColor);
		}
    }
    
    @Override
    public void onBackPressed() {
    	// finish() runs before the default back handling, so the activity closes even if the
    	// superclass handles back differently.
    	this.finish();
        super.onBackPressed();
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast_1626919717_201e2e0806_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }
    
    /**
     * Runs on every start. It reloads the playlist if none is held, shows a track, reads the play
     * mode, binds the services if needed and registers the receivers. It ends with a seek bar
     * refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        
    	// PlaylistManager's current playlist is used only when none is held already. onNewIntent
    	// or the service connection can replace it later.
    	if (playlist == null) {        
    		playlist = Podcast_1626919717_201e2e0806_PlaylistManager.getCurrentPlaylist();
    	}
    	
        if (playlist != null) {
        	// An index kept from earlier or restored from the bundle wins over the intent's
        	// TRACK_INDEX extra.
        	if (this.trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
        		Intent intent = getIntent();
        		if (intent != null) {
        			int index = intent.getIntExtra("TRACK_INDEX", -1);
        			if (index != -1) {
        				showTrack(index);
        			}
        		}
        	}
        }
    	
    	// Read again on each start, so a preference changed in PodcastPreferences applies on
    	// return.
    	this.playMode = PodcastPreferences.getPlayMode(this);

    	// Binds only if neither connected nor pending. PLAYER_TYPE 2 is the same value that the
    	// state receiver and playTrack use for playback owned by this screen.
    	if (!this.audioServiceConnected && !audioServiceBound) {
	        this.audioServiceBound = true;
	                                 	            
	        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
	    	bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	} 

		// The cache service is both started and bound, so it is not tied only to this binding. If
		// it is already bound, the shared cache file is selected and the podcast's own file is
		// merged, as the connection callback does.
		if (!this.cacheServiceBound && !this.cacheServiceRequested) {
	
			cacheServiceRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);	    	
	    	bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE 
	    			| Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			
			if (this.cacheServiceBound && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1626919717_201e2e0806_cache.dat");
			}
		}
    	
        // Each receiver is created only when null, and onStop unregisters and nulls it. Each
        // visible period therefore has exactly one registration of each.
        if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.audioServiceReceiver = new AudioServiceReceiver();		        	
	    	if (this.audioServiceReceiver != null) {
	    		broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	    	}
        }

        // setup file download receiver
        if (this.fileDownloaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");	    		    	
	    	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);	    	
	    	this.fileDownloaderReceiver = new FileDownloaderReceiver();
	    	if (this.fileDownloaderReceiver != null) {
	    		broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
	    	}
	    }
        
        // setup audio cache receiver
        if (this.audioCacheReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
    		this.audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (this.audioCacheReceiver != null) {
    			broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
    		}
	    }
        
        // If the playback service is not yet connected, this only finds the seek bar view.
        // onServiceConnected calls it again with the service.
        updateSeekBar();
    }
    
    /**
     * Saving comes first, while audioCacheService still holds the bound reference. Unbinding
     * resets the flags so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // save cache         
        AudioCacheService.saveCache(this, this.audioCacheService);
        
        // Only an established connection is unbound. A bind that is still pending leaves
        // audioServiceBound as it is.
        if (this.audioServiceConnected) {
        	unbindService(audioServiceConnection);
        	audioServiceConnected = false;
        	audioServiceBound = false;
        	audioService = null;
        }
        
        if (this.cacheServiceBound) {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        	cacheServiceRequested = false;
        	audioCacheService = null;
        }
        
        if (this.audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(this.audioServiceReceiver);
        	this.audioServiceReceiver = null;
        }
        
        if (this.fileDownloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
        	this.fileDownloaderReceiver = null;        	
        }
        
        if (this.audioCacheReceiver != null) {
        	broadcastManager.unregisterReceiver(this.audioCacheReceiver);
        	this.audioCacheReceiver = null;
        }
        
        // The cached view references are dropped, so setStatusText and getSeekBar look them up
        // again next time.
        this.statusTextView = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink ticks before teardown, so the runnable no longer fires.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. The value is -1 if no track was ever shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * setIntent replaces the stored intent, so a later getIntent in onStart sees this one. The
     * held playlist is kept if PlaylistManager has none.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		
    		Playlist playlist = Podcast_1626919717_201e2e0806_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) {
        		this.playlist = playlist;
        	}
        	
    		int index = intent.getIntExtra("TRACK_INDEX", -1);
    		// An intent without TRACK_INDEX leaves the shown track unchanged.
    		if (index != -1) {
    			showTrack(index);
    		}    		
    	}
    }
    
    /**
     * Keeps references to the goto, download, cancel and delete items for the visibility updaters.
     * The share item is made an always-visible action, or removed from the menu when sharing is
     * off.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);     
        
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
		if (this.showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }     
    
    /**
     * Download, cancel and delete act on the shown episode's URL. When the cache service is not
     * bound yet, they fall back to a startService intent carrying FROM_URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        
        switch (menuItem.getItemId()) {
            case R.id.delete:
            {                	
            	if (this.audioCacheService != null) {            		
            		this.audioCacheService.deleteCachedFile(getCurrentFileUrl());
            	} else {
	            	intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					String uri = getCurrentFileUrl();
					intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", uri);
					startService(intent);
				}
            	
                return true;
            }
        	case R.id.cancel_download: {
        		if (this.audioCacheService != null) {
    				// Cancelling needs the bound service. There is no intent fallback, so without
    				// it the tap does nothing.
    				this.audioCacheService.cancelDownload(getCurrentFileUrl());
        		}
        		return true;
        	}        	        	
            case R.id.download: {                                          

    			if (this.audioCacheService != null) {
    				// false is the no-autoplay flag. The unbound path sends the same choice as
    				// AUTOPLAY=false.
    				this.audioCacheService.download(getCurrentFileUrl(), false);     
    			} else {
    				intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, 
    						getApplicationContext(), AudioCacheService.class);
    				String uri = getCurrentFileUrl();
    				intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", uri);
    				intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
    				startService(intent);
    			}
    			
                return true;
            }   
            // Jumps to the playlist's current index. If there is none, or no playlist, a toast
            // explains why.
            case R.id.goto_current_track: {
            	if (this.playlist != null) {
            		int currentTrack = this.playlist.getCurrentIndex();
            		if (currentTrack != -1) {
            			showTrack(currentTrack);
            		} else {
                		String error = this.getString(R.string.no_current_track);                			
                		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            		}
            	} else {
            		String error = this.getString(R.string.error_no_playlist);                			
            		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            	}
            	return true;
            }
			// Acts only while the service holds this playlist. The stored progress is cleared for
			// the playlist's current item, which may differ from the shown one. The seek bar
			// resets only when the shown track is the live one.
			case R.id.rewind: {																					
				if (this.isPlaylistPlaying()) {
					this.audioService.seekTo(0);		
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem item = this.playlist.getCurrentItem();
						if (item != null) { 
							this.audioCacheService.setProgress(item.url, 0);
						}
					}
                	
					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
	                	this.seekBar.setProgress(0);
	                	this.setCurrentTime("0:00");
                	}
				}				
				return true;
			}
			case R.id.stop: {
			
				if (this.isPlaylistPlaying()) {
					// Stop is sent as a service action rather than a direct call, so it works the
					// same whether or not the binder is held.
					intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}
			// Builds share text as "title (author, album, date) url". Missing parts drop out: with
			// only an album and a date, "Ep" becomes "Ep (Album, date) url". Without a playlist
			// the activity title is shared, and a missing item gives an empty title.
			case R.id.share: {
				String title = "";
				
				title = this.getTitle().toString();
				
				if (this.playlist != null) {
					title = "";
					AudioItem item = this.playlist.getItem(trackIndex);
					if (item != null) {
						String itemTitle = item.title;

						boolean hasAuthor = false;
						boolean hasAlbum = false;
						boolean hasPubDate = false;
						String author = item.author;
						String album = item.album;
						Date pubDate = null;
						String pubDateString = item.pubDate;

						if (author != null && author.length() > 0) { 
							hasAuthor = true;
						}

						if (album != null && album.length() > 0) { 
							hasAlbum = true;
						}

						// hasPubDate is set even when the date fails to parse. The date then drops
						// out, and a pubDate-only item gives "Ep () url".
						if (pubDateString != null && pubDateString.length() > 0) {
							pubDate = DateParser.parse(pubDateString);
							hasPubDate = true;
						}

						if (hasAuthor || hasAlbum || hasPubDate) {
							itemTitle += " (";
							if (hasAuthor) { 
								itemTitle += author;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
								if (hasPubDate && pubDate != null) {
									// The date is formatted with abbreviated names and only the
									// date part.
									itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}								
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasPubDate && pubDate != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}								
							} else if (hasPubDate && pubDate != null) {
								itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							itemTitle += ")";
						}

						title = itemTitle + " " + item.url;
					}
				}

		        Intent sendIntent = new Intent();
		        sendIntent.setAction(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        // The built title is passed into the listening_to format string as its argument.
		        sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
		        startActivity(sendIntent);
				
				return true;    	
			}
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }     
        
    /**
     * Is true when the service holds the same playlist and its currentTrackIndex is the shown
     * trackIndex. It says nothing about playing or paused, which callers check separately.
     */
    private boolean isPlayingCurrentTrack() {

    	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) 
    		&& this.audioService.currentTrackIndex == this.trackIndex;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {	    	

    	if (this.gotoTrackItem != null) {
    		// Goto is offered only when the service holds this playlist, the playlist has a
    		// current index, and that index is not the shown one.
    		if (playlist != null && audioService != null) {
    	    	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());        	
    	    	int currentTrack = playlist.getCurrentIndex();
    	    	this.gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
    		} else {
    			this.gotoTrackItem.setVisible(false);
    		}	    		
    	}

		if (Podcast_1626919717_201e2e0806_Episode.offlineEnabled) {
			if (this.audioCacheService != null && this.playlist != null) {
				String url = this.getCurrentFileUrl();
				AudioItem item = this.playlist.getItem(this.trackIndex);
				// Downloadable means remote and not yet cached. Download also needs canDownload,
				// and cancel needs a QUEUED or DOWNLOADING state. For a QUEUED file, download is
				// hidden and cancel is shown.
				boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(url);

				if (this.downloadItem != null) {
					this.downloadItem.setVisible(downloadable && this.canDownload(url));
				}

				if (this.cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(url));
				}

				if (this.deleteItem != null) {
					// Delete appears only for a remote item whose file is already in the cache.
					deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUrl()));				
				}     		
			} else {
				if (this.downloadItem != null) {
					this.downloadItem.setVisible(false);
				}

				if (this.cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}

				if (this.deleteItem != null) {
					deleteItem.setVisible(false);				
				}     			    		
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				deleteItem.setVisible(false);				
			}     			    		
		}
    	
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() { 
    	// The checker is static, so every instance shares it.
    	return materialChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	// The names come from a string array resource rather than code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    /**
     * Builds the long-press menu from the shown item's cache and playback state. Ids 11 to 19 are
     * matched in onContextItemSelected. Without a bound cache service or a playlist, only the
     * header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);  
    	if (menu == null) {
    		return;
    	}
    	    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if (this.audioCacheService != null && this.playlist != null) {
    		
    		AudioItem item = this.playlist.getItem(this.trackIndex);
    		boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(this.getCurrentFileUrl());
    		
    		// Downloadable items get download, cancel and stream options. Other items, whether
    		// cached or local, get only play, pause and stop.
    		if (downloadable) {
    					    			
	    		// Download and Play option
	    		if (Podcast_1626919717_201e2e0806_Episode.offlineEnabled && this.canDownload(this.getCurrentFileUrl())) {
	    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    		}
	    		
	    		if (this.isQueuedOrDownloading(this.getCurrentFileUrl())) {
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		}
	    		
	    		if (this.audioCacheService != null) {
		    		// Stream is offered only when nothing is already streaming, downloading,
		    		// downloaded, playing or paused for this URL. For example, NONE or QUEUED
		    		// shows it.
		    		CacheState currentState = this.audioCacheService.getStatus(this.getCurrentFileUrl());
		    		boolean showOption = currentState != CacheState.STREAMING 
		    				&& currentState != CacheState.DOWNLOADING 
		    				&& currentState != CacheState.DOWNLOADED
		    				&& currentState != CacheState.PLAYING 
		    				&& currentState != CacheState.PAUSED;
		    			
		    		if (showOption) {
		    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		    		}    		  			
	    		}
	    		
		    	// Pause needs the shown track to be live and playing. Stop also accepts paused.
		    	if (this.isPlayingCurrentTrack() && audioService.isPlaying()) {    		        			    				
		    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);			    		        		
		    	}    		        			    		
				
                if (this.isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {    		        			    				
		    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);			    		        		
	            }    		        	        				
	            
    		} else {
    			
    			if (this.audioService != null) {
	    			// Play is offered unless the shown track is the one currently playing.
	    			if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {    		        		    				
	    	        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    		}
		    		if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {    		        			    				
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);			    		        		
		    		}
	
	                if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {    		        			    				
		    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);			    		        		
	    			}
    			} else {
	    			// With no audio service, isPlayingCurrentTrack is false and the condition
	    			// short-circuits, so Play is always added.
	    			if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {    		        		    				
	    	        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    		}
    			}
    		}
    		
    		// rewind
    		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    		}
    		
    		// Delete is offered for any cached file, local or remote, as long as the cache service
    		// knows the URL.
    		if (this.audioCacheService.isCached(this.getCurrentFileUrl())) {
    			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    		}
    	}
    }

    /**
     * Skips an id already present, so building the menu again does not duplicate an entry. Every
     * entry uses group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
    	if (menu.findItem(id) == null) {
    		menu.add(0, id, 0, title);
    	}
    }
    
	/**
	 * Cases that return true skip the trailing analytics event. Case 11 with an item, and cases 14
	 * and 15, break out and log a "Play" event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case 11: {
			  
			  if (this.playlist != null) { 
				  AudioItem audioItem = this.playlist.getItem(this.trackIndex);
				  if (audioItem != null) { 
					  // A fresh notification id and a pending intent that plays this track are
					  // built before the download starts, so the cache side can start playback
					  // when the download finishes.
					  int notificationId = IdGenerator.nextId();
					  PendingIntent onDownloadedIntent = Podcast_1626919717_201e2e0806.createPlayPendingIntent(this, this.playlist, this.trackIndex, 
							  audioItem.title, notificationId);
					  
					  if (this.audioCacheService != null) {
						  this.audioCacheService.downloadWithOptions(this.getCurrentFileUrl(), false, true, onDownloadedIntent);
					  } else {
						   // The unbound fallback sends AUTOPLAY true together with the pending
						   // intent under AUTOPLAY_INTENT.
						   Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, 
								   getApplicationContext(), AudioCacheService.class);
								    
						   downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentFileUrl());
						   downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
						   downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", onDownloadedIntent);
				
						   startService(downloadIntent);              			    			
					  }
					  break;
				  }
			  }
			  // Without a playlist or item, nothing is downloaded and no event is sent.
			  return true;
		  }
		  case 12: {
			   if (this.audioCacheService != null) {
				   this.audioCacheService.download(this.getCurrentFileUrl(), false);
		       } else {
				   Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, 
						   getApplicationContext(), AudioCacheService.class);
				    
				   intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentFileUrl());
				   intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
					
				   startService(intent);
		       }
			  return true;
		  }
		  case 13: {
			  if (this.audioCacheService != null) {
				  this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
			  }
			  return true;
		  }
		  case 14: {
			  // Forces streaming regardless of the stored play mode. Case 15 uses the preference.
			  this.playTrack(PlayerType.STREAM);
			  break;
		  }
		 
		  case 15: {
			  this.playTrack(this.playMode);
			  break;
		  	}	
		
		  case 16: {
			  // Pausing is ignored unless the shown track is the service's current one.
			  if (this.isPlayingCurrentTrack()) {
				  this.pausePlayback();
			  }
			  return true;
	  	  }		
		  case 17: {
			  if (this.isPlaylistPlaying()) {
			      Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			      this.startService(intent);
			  }
			  
			  return true;
		  }
		  
		  case 18: {																					
				// Same steps as the rewind options menu item.
				if (this.isPlaylistPlaying()) {
					this.audioService.seekTo(0);																		
				
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem playlistItem = this.playlist.getCurrentItem();
						if (playlistItem != null) { 
							this.audioCacheService.setProgress(playlistItem.url, 0);
						}
					}
                	
					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
	                	this.seekBar.setProgress(0);
	                	this.setCurrentTime("0:00");
                	}
				}		
			  return true;
		  }
		  	
		  case 19: {   
				  if (this.audioCacheService != null) {
					  this.audioCacheService.deleteCachedFile(this.getCurrentFileUrl());
		          } else {
					  Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, 
							  getApplicationContext(), AudioCacheService.class);
					    
					  intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentFileUrl());
					  
					  startService(intent);			    	
     		      }
                
		    	  return true;
		  }
		  default: {	 
			  return super.onContextItemSelected(item);	
	      }
		}

		this.getActivityTitleForAnalytics();
		Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919717_201e2e0806");
		return true;  
	}    
	
	/**
	 * Created once and reused. updatePlayButtons also attaches it to the buttons container when
	 * not playing.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Uses the stored play mode, then logs a Play analytics event.
			playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919717_201e2e0806");
		}
	} 
	
	private final PauseClickListener pauseClickListener  = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Does nothing when the shown track is not the live one.
			pausePlayback();
		}
	}

	/**
	 * Handles the playback service's broadcasts. State changes update the controls only when they
	 * concern the shown track; positions update only the shown file; a track change switches the
	 * shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 	        
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");	
				
				// Reacts only to playback of type 2 with an item attached. Other state changes
				// reset the controls to idle.
				if (playerType == 2 && playlist != null && item != null) {
					// The playlist's current index must equal the shown index, and the broadcast
					// item must match the playlist's current item. Otherwise the controls are
					// reset and the play button shown.
					if (playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
					
						// STATE must name a PlaybackState constant. valueOf throws for any other
						// string, including null.
						PlaybackState playBackState = PlaybackState.valueOf(state);
						updatePlayButtons(playBackState == PlaybackState.Playing);

		    			if (playBackState == PlaybackState.Preparing) {
			    			startBlink();
			        		if (playlist != null) {
			        			AudioItem selectedItem = playlist.getItem(trackIndex);
			        			// Buffering is shown only for a remote file not in the cache.
			        			// Cached files start without a network wait.
			        			if (selectedItem != null && selectedItem.isRemote() && 
			        					(audioCacheService == null || !audioCacheService.isCached(selectedItem.url))) {
				    				setStatusMessage(getString(R.string.buffering));
			        			}
			        		}	
		    			} else if (playBackState == PlaybackState.Playing || playBackState == PlaybackState.Paused
		    					|| playBackState == PlaybackState.Stopped) {
		    				CacheState status;
		    				
	    	    			if (playBackState == PlaybackState.Playing) {
	    	    				updateSeekBar();		    	    				
	    	    				startBlink();
	    	    				
	    	    				String filename = getCurrentFileUrl();
	    	    				// Cache status wins unless it is NONE. A downloaded file that is
	    	    				// playing therefore shows DOWNLOADED, and an unknown one shows
	    	    				// PLAYING.
	    	    				status = resolveCacheState(filename, CacheState.PLAYING);
	    	    			} else if (playBackState == PlaybackState.Paused) {

	    	    				stopBlink();
	    	    				
	    	    				status = CacheState.PAUSED;		    	    				
	    	    			} else {		    	    							    	       	       					
	    	    				// Stopped rewinds the displayed position to 0:00 and blinks the
	    	    				// time until playback resumes.
	    	    				resetProgress();  
	    	    				startBlink();
	    	    				
	    	    				String filename = getCurrentFileUrl();
	    	    				status = resolveCacheState(filename, CacheState.STOPPED);
	    	    			}
	    					setStatusText(status);
	    				}

            			// Only the Playing state also refreshes the goto item, then returns.
            			if (PlaybackState.valueOf(state) == PlaybackState.Playing) {        					        					
							updateGotoTrackItem();
							return;
						}	
				    } else {
    					resetProgress();          		    			
    					updatePlayButtons(false);    
    					startBlink();
				    }
				} else {
					resetProgress();
		    		updatePlayButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
				
				// Positions for any other file are ignored. The position is in milliseconds and is
				// also stored in the cache service, so reopening the episode restores it.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);                	
	            	if (getSeekBar() != null) {
	                	seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.formatMillis(position));				                	
	            	}
	            	
	            	if (audioCacheService != null) {
	            		audioCacheService.setProgress(filename, position);
	            	}
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track. showTrack switches only if the playlist
				// returns an item for the index, and -1 is the default when the extra is missing.
				int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// The error text is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Returns the cache service's status for the file, or defaultState when the service is not
	 * bound or reports NONE.
	 */
	private CacheState resolveCacheState(String filename, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (this.audioCacheService != null) {
			state = this.audioCacheService.getStatus(filename);				    				
		}
		if (state == CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}
	
	/**
	 * Copies the service's live state onto the controls after a track is shown. If the shown track
	 * is not the service's, only the play button and the blink are set. The branches match the
	 * state broadcast handling.
	 */
	private void syncWithService() {
    	if (this.audioService != null) {
    		boolean sameTrack = isPlayingCurrentTrack();
    		updatePlayButtons(this.audioService.isPlaying() && sameTrack);
    		if (!sameTrack) {
    			startBlink();
    			return;
    		}
    		PlaybackState state = audioService.getPlaybackState();
    		if (state == PlaybackState.Playing) {
    			updateSeekBar();
    			startBlink();
				String filename = getCurrentFileUrl();
				setStatusText(resolveCacheState(filename, CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {  	    				
				stopBlink();
				setStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {		
				resetProgress();
				startBlink();
				String filename = getCurrentFileUrl();
				setStatusText(resolveCacheState(filename, CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {		
				startBlink();
				if (this.playlist != null) {
        			AudioItem selectedItem = this.playlist.getItem(this.trackIndex);
        			if (selectedItem != null && selectedItem.isRemote() && 
        					(audioCacheService == null || !audioCacheService.isCached(selectedItem.url))) {
	    				this.setStatusMessage(getString(R.string.buffering));
        			}
        		}
			}
    	}
	}
	
	/**
	 * Handles cache service broadcasts. Each branch acts only when the URL extra equals the shown
	 * episode's URL; STATUS_CHANGE reads FILE, the others FROM_URI. It then refreshes status text
	 * and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");		    			
    			// Reacts only to the two files selected and merged when the cache connection is
    			// made.
    			if (filename != null && (filename.equals("audio_cache.dat") 
    					|| filename.equals("Podcast_1626919717_201e2e0806_cache.dat"))) {
    				updateDownloadMenuItems();
    			}

			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				
    			String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
    			if (filename != null && filename.length() > 0) {
    				if (filename.equals(getCurrentFileUrl())) {
    					updateDownloadMenuItems();
    				}
    			}
				
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || 
	    			"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	     
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");				
				if (filename != null && filename.length() > 0) {
    				if (filename.equals(getCurrentFileUrl())) {
	        			hideDownloadProgress();
	        			updateDownloadMenuItems();
	        			setStatusText(CacheState.DOWNLOADED);
	        			
	        			if (audioCacheService != null &&  playlist != null) {

		        			// -1 means no live position for this track. Then only the status is
		        			// stored and the saved progress is kept.
		        			int position = -1;
		        			// A live position is available only when the shown track is the
		        			// service's current one.
		        			if (isPlayingCurrentTrack()) { 
		        				position = audioService.getCurrentPosition();
		        			}
		        			
		        			if (position != -1) {
		        				audioCacheService.setProgressAndStatus(filename, position, 
		        						CacheState.DOWNLOADED);
		        			} else {			        				 
		        				audioCacheService.setStatus(filename, 
		        						CacheState.DOWNLOADED);
		        			}			        		 
	        			}       			 
    				}
    			}
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						
						// The deleted message shows first. After 4500 ms the normal status is
						// restored from the playback state, or from the cache status when nothing
						// is playing or paused.
						setStatusMessage(context.getString(R.string.status_deleted));
						
				        if (handler != null) {
			                handler.postDelayed(new Runnable() {
		
			                    @Override
			                    public void run() {
			                    	// The runnable reads the fields when it runs. If both services
			                    	// were released meanwhile, only the menu items are updated,
			                    	// and they are hidden.
			                    	if (audioService != null) {
					                	if (audioService.isPlaying()) {
					                		setStatusText(CacheState.PLAYING);
					                	} else if (audioService.isPaused()) {
					                		setStatusText(CacheState.PAUSED);
					                	} else {
					                		if (audioCacheService != null) {
							                	setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
					                		}
					                	}
					                } else {
					                	if (audioCacheService != null) {
						                	setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
				                		}
				                    }
			                    	updateDownloadMenuItems();

			                    }
			                }, 4500);						
			            }
				        
			    		Toast.makeText(Podcast_1626919717_201e2e0806_Episode.this, 
			    				context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();				        					    		
					}					
				}				
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
				
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						setStatusText(CacheState.CANCELLED);
	
						updateDownloadMenuItems();
					}
				}				
				
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						// Includes the service's error text when it sends one, and otherwise shows
						// the generic error state.
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
	
						updateDownloadMenuItems();
					}
				}
				
			} else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
    			if (filename != null && filename.length() > 0) {
    				if (filename.equals(getCurrentFileUrl())) {
    					
    					String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
    					
    					if (status != null) {
    						// STATUS must be a CacheState constant name. valueOf throws for
    						// anything else.
    						CacheState currentState = CacheState.valueOf(status);
    						setStatusText(currentState);
    						updateDownloadMenuItems();
    					}
    				}		    										
    			}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors reported by the file downloader for the
	 * shown URL, keeping the progress bar and menu items in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
						// A total of 0 means the size is unknown. Only the byte count is then
						// shown, and the progress bar is left as it is.
						if (totalBytes > 0L) {
							setStatusMessage(TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both values pass through TimeFormatter.scaleBytes, which yields the
							// int values ProgressBar accepts.
							showDownloadProgress(TimeFormatter.scaleBytes(progressBytes), TimeFormatter.scaleBytes(totalBytes));
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						// Cancellation and errors both hide the progress bar and refresh the menu
						// items, so download can be offered again.
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Saved progress of 0 or less resets the seek bar to the start.
	 */
	private void restoreProgress(String filename) {
		// With no bound cache service, the seek bar is left as it is.
		if (this.audioCacheService != null) {
			final int progress = this.audioCacheService.getProgress(filename);
			
			if (progress > 0) {
				if (this.getSeekBar() != null) {
					this.seekBar.setProgress(progress);
					this.setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			} else if (this.getSeekBar() != null) {
				this.seekBar.setProgress(0);
				this.setCurrentTime("0:00");
			}
		} 
	}
	
	/**
	 * Does nothing until the cache service is bound. The cache connection callback calls this
	 * again once it is.
	 */
	private void updateStatus(String filename) {
		if (this.audioCacheService != null) {
			CacheState status = this.audioCacheService.getStatus(filename);			
			setStatusText(status);
		}		
	}		                          

	/**
	 * Visible when the service holds this playlist, a track is shown, and the shown track is not
	 * the playlist's current index. The menu is invalidated only when the visibility actually
	 * flips.
	 */
	private void updateGotoTrackItem() {
		if (this.gotoTrackItem != null) {
    		boolean prevState = this.gotoTrackItem.isVisible();
    		boolean newState = this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && !this.isCurrentTrack(); 
			if (prevState != newState) {
				gotoTrackItem.setVisible(newState);
				this.supportInvalidateOptionsMenu();
			}	      
		}
	}
	
	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel here needs DOWNLOADING
	 * only. It invalidates the menu only if some item changed, which avoids rebuilding the menu on
	 * every progress broadcast.
	 */
	private void updateDownloadMenuItems() {
		
		boolean stateChanged = false;
		if (this.audioCacheService != null && this.playlist != null) {
			final String url = this.getCurrentFileUrl();			
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);			
   
			if (this.downloadItem != null) {
				boolean prevState = this.downloadItem.isVisible();
	    		boolean newState = downloadable && this.canDownload(url);
				if (prevState != newState) {
					this.downloadItem.setVisible(newState);
					stateChanged = true;
				}
			}

			if (this.cancelDownloadItem != null) {
	    		boolean prevState = this.cancelDownloadItem.isVisible();
	    		boolean newState = downloadable && this.isDownloading(url);
	    		if (prevState != newState) {
	    			this.cancelDownloadItem.setVisible(newState);
	    			stateChanged = true;
	    		}
			}

			if (this.deleteItem != null) {
	    		boolean prevState = this.deleteItem.isVisible();
	    		boolean newState = item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUrl());
	    		if (prevState != newState) {
	    			this.deleteItem.setVisible(newState);
	    			stateChanged = true;
	    		}
			}
			
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				stateChanged = true;
	       	}
			
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				stateChanged = true;
	       	}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				stateChanged = true;
	       	}
		}			
        
       	if (stateChanged) {
       		supportInvalidateOptionsMenu();
       	}
	}
	
	private boolean isCurrentTrack() {
		// Compares with the playlist's own current index, not the service's track.
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * Returns "" when there is no playlist or item. The receivers and isCurrentFile require a
	 * non-empty name, so "" never matches a broadcast.
	 */
	private String getCurrentFileUrl() {
		String filename = "";
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				filename = item.url;
			}
		}
		return filename;
	}	
	
	/**
	 * Is true when the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(this.getCurrentFileUrl());
	}
	
	private boolean isQueuedOrDownloading(String filePath) {
		boolean result = false;				
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getStatus(filePath);
			// Is false when the cache service is not bound, so cancel options stay hidden until it
			// is.
			result = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		} 	
		
		return result;
	}
	
	private CacheState getCacheState(String filePath) {
		// NONE stands for both "unbound" and "no entry".
		CacheState state = CacheState.NONE;
		if (this.audioCacheService != null) {
			state = this.audioCacheService.getStatus(filePath);
		} 
		return state;
	}
	
	private boolean isDownloading(String filePath) {
		boolean result = false;				
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getStatus(filePath);
			result = state == CacheState.DOWNLOADING;
		} 	
		
		return result;
	}
	
	/**
	 * Is false without the cache service. Otherwise it is true for any state but QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, PAUSED, CANCELLED or ERROR.
	 */
	private boolean canDownload(String filePath) {
		boolean result = false;				
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getStatus(filePath);
			result = state != CacheState.QUEUED && state != CacheState.DOWNLOADING 
				&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		}  	
		return result;
	}
	
	private void setStatusText(CacheState state) {
		if (this.statusTextView == null) {
			this.statusTextView = (TextView)this.findViewById(R.id.status_text);
		}         	
		if (this.statusTextView != null) { 
			
			// STOPPED and READY clear the text rather than showing a label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				this.statusTextView.setText("");
			} else {
				this.statusTextView.setText(state.getStatusText(this));	
			}
		}
	}
	
	/**
	 * Local and embedded items and live streams play directly. Remote items need the cache
	 * service. If the file is cached, it plays from the cache. In STREAM mode it streams. Otherwise
	 * it downloads with the true flag, where the plain download actions pass false together with
	 * AUTOPLAY=false.
	 */
	private void playTrack(PlayerType playMode) {
	
		// Without a playlist or a valid shown index nothing happens, and the service is not
		// touched.
		if (this.playlist == null) return;
		
		if (!this.playlist.isValidIndex(this.trackIndex)) return;
		
		// The service gets this playlist and type 2 before the branch is chosen, so the later PLAY
		// intent's TRACK_INDEX refers to this playlist.
		if (audioService != null) {
	    	audioService.setPlaylist(this.playlist);
	    	audioService.playerType = 2;    		    	    		    
	    	audioService.setPlayRequested(true);
    	}
    	
		AudioItem item = this.playlist.getItem(this.trackIndex);
		if (item == null) return;
		
    	// Local, embedded and live items skip the cache and go to the direct play branch. A
    	// non-remote item that is none of these starts nothing.
    	if (!item.isLocal() && !item.isEmbedded() && !item.isLiveStream()) {
	    	if (!item.isLiveStream() && item.isRemote()) {
				if (audioCacheService != null) {
					
					if (audioCacheService.isCached(item.url)) {
				    	Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    	intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						
						// check for restored progress
						final int position = this.getSeekPosition();
						
						intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
	        			audioCacheService.setProgress(item.url, position);														
						
				        // The status is PLAYING unless the service's now-playing file is this one
				        // and is streaming.
				        CacheState status = CacheState.PLAYING;
				        if (this.audioService != null) { 
					        String filename = this.audioService.getNowPlayingItem().url;
					        if (this.isCurrentFile(filename)) { 
					        	if (this.audioService.isStreaming()) {
					        		status = CacheState.STREAMING;			        		
					        	}				        		
					        }
				        }				        
						this.setStatusText(status);				        
					    this.startAudioService(intent);
					} else if (playMode == PlayerType.STREAM) {
						
						Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    	intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
						intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
						
						// check for restored progress
						final int position = this.getSeekPosition();
						
						intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);						
	        			audioCacheService.setProgress(item.url, position);														
						
				        // The status is STREAMING unless the service reports that this same file
				        // already plays from the cache.
				        CacheState status = CacheState.STREAMING;

				        if (this.audioService != null) { 
					        String filename = this.audioService.getNowPlayingItem().url;
					        if (this.isCurrentFile(filename)) {
					        	
					        	if (this.audioService.isPlayingCachedFile()) {
					        		status = CacheState.PLAYING;					        		
					        	}					        		
					        }
				        }				        

						this.setStatusText(status);					        
					    this.startAudioService(intent);
	        			
					} else {	  
						// If canDownload is false, for example while the file is queued, nothing
						// happens. An unwritable external storage or a refused download each
						// produce a toast.
						if (this.canDownload(item.url)) {			
							
							String filePath = item.url;
							
							if (filePath != null && filePath.length() > 0) {
								if (StorageUtils.isExternalStorageWritable()) {
										
									// check for restored progress
									final int position = this.getSeekPosition();
														
									audioCacheService.setProgress(item.url, position);														
									
									boolean result = this.audioCacheService.download(filePath, true); 
									if (!result) {
					                		String error = this.getString(R.string.error_unable_to_start_download);
					                		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
									}			
								} else { 
					                 	String error = this.getString(R.string.error_external_storage_not_available);
					                 	Toast.makeText(this, error, Toast.LENGTH_LONG).show();					                 	 
								}
							}
						}           				
					}
				} else {
               		// A remote item cannot be played at all until the cache service is bound.
               		String error = this.getString(R.string.error_unable_to_access_cache);
               		Toast.makeText(this, error, Toast.LENGTH_LONG).show();                    	
				}
	    	}
    	} else {
    		Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
		
			// check for restored progress
			final int position = this.getSeekPosition();
			
			intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
						
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.url, position);
			}
			
	        final CacheState status = CacheState.PLAYING;

			this.setStatusText(status);				        
		    this.startAudioService(intent);
    	}
	}

	/**
	 * Only pauses when the service's playlist and track match the shown ones. The cache entry is
	 * marked PAUSED before the PAUSE action is sent.
	 */
	private void pausePlayback() {
		
		if (this.audioService != null && this.playlist != null) {
	    	boolean samePlaylist =  this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	    	boolean sameTrack = this.audioService.currentTrackIndex == this.trackIndex;	    	
	    	if (samePlaylist && sameTrack) {

	    		if (audioCacheService != null) {
	    			audioCacheService.setStatus(this.getCurrentFileUrl(), CacheState.PAUSED);
		    	}
	    		
				Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);	        
		        startService(intent);	        
			}
    	}
	}
	
    /**
     * The position in milliseconds from the seek bar, or 0 if the bar is not in the layout.
     */
    private int getSeekPosition() {
       return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;		
	}

	/**
	 * Looks the bar up lazily, since onStop nulls the field.
	 */
	private SeekBar getSeekBar() {
    	if (this.seekBar == null) {
    		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    	}
    	return this.seekBar;
	}
	   
    /**
     * Always looks the bar up again. For a prepared live track it shows the service's duration and
     * position and keeps polling while playing; otherwise it shows the saved progress. It also
     * reattaches the change listener and sets the buttons.
     */
    private void updateSeekBar() {
    	this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    	
    	if (this.seekBar != null && this.audioService != null) {
    		
	    	boolean samePlaylist =  this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	    	boolean sameTrack = this.audioService.currentTrackIndex == this.trackIndex;
	    	
	    	if (this.audioService.isPrepared() && samePlaylist && sameTrack) {
	    		
	    		// get track length
	    		this.seekBar.setMax(this.audioService.getDuration());
	    		
	    		int position = this.audioService.getCurrentPosition();
	    		
	    		if (position > 0) {
	    			this.seekBar.setProgress(position);
	    			this.setCurrentTime(TimeFormatter.formatMillis(position));
	    		} else {
	    			this.seekBar.setProgress(0);
	    			this.setCurrentTime("0:00");
	    		}
	    		
	    		final int length = this.audioService.getDuration();
	    		this.setTotalTime(length > 0 ? TimeFormatter.formatMillis(length) : "0:00");
    		
	    		if (this.audioService.isPlaying()) {
	    			// Starts the one-second polling loop. progressUpdater keeps reposting itself
	    			// while playing.
	    			this.seekBar.postDelayed(progressUpdater, 1000);
	    		}	    		
	    		
	    	} else {

	    		AudioItem selectedItem = null;	    	
	    		if (this.playlist != null) {	        	
	    			selectedItem = this.playlist.getItem(this.trackIndex);
	    		}
	    		    		
        		if (this.audioCacheService != null && selectedItem != null) {
        			int progress = this.audioCacheService.getProgress(selectedItem.url);				    			

        			if (progress > 0) {
        				seekBar.setProgress(progress);
        				this.setCurrentTime(TimeFormatter.formatMillis(progress));
    	    		} else {
    	    			seekBar.setProgress(0);
    	    			this.setCurrentTime("0:00");
    	    		}
        		} else {
        			// With no saved progress source, only the bar is reset and the time label is
        			// left alone.
        			seekBar.setProgress(0);
        		}      			    	    	
	    	}
	    	
	    	this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    		
	    	    @Override
	    	    public void onProgressChanged(SeekBar seekBar, int progress,
	    	            boolean fromUser) {
	                // Only user drags react. Seeking reaches the service only for the live track,
	                // but the progress is always stored, so a later playTrack starts from the
	                // dragged point through getSeekPosition.
	                if (fromUser && audioService != null) {

	                	boolean samePlaylist =  playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	    	    		boolean sameTrack = audioService.currentTrackIndex == trackIndex;	                	
	    	    	
	                	if (samePlaylist && sameTrack) {
	                		audioService.seekTo(progress);
	                	}
	    			                			
	                	setCurrentTime(TimeFormatter.formatMillis(progress));	    				                
	                		
	                	if (audioCacheService != null) {
	                		audioCacheService.setProgress(getCurrentFileUrl(), progress);			                		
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
	    	
	    	// Reuses the playlist and track checks made before the listener was attached.
	    	boolean isActiveTrack = samePlaylist && sameTrack;
	    	
	    	updatePlayButtons(audioService.isPlaying() && isActiveTrack);
    	}    	    
	}
    
    /**
     * Exactly one of play or pause is visible. A tap on the whole buttons container toggles to the
     * other action.
     */
    private void updatePlayButtons(boolean isPlaying) {

    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	
    	if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
    	}
    	
    	if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }

	private void setCurrentTime(String value) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);			
		}         	
		if (this.timeCurrentView != null) { 
			this.timeCurrentView.setText(value);			
		}
	}	
	
	/**
	 * Resets both the bar and the time label. The stored cache progress is left unchanged.
	 */
	private void resetProgress() {
    	if (this.seekBar == null) {
    		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    	}		    	    		    
    	
		if (this.seekBar != null) {
	    	this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	
	private void setStatusMessage(String message) {
		if (this.statusTextView == null) {
			this.statusTextView = (TextView)this.findViewById(R.id.status_text);		
		}         	
		if (this.statusTextView != null) { 
			this.statusTextView.setText(message);
		}
	}	
	
	/**
	 * The start delivers the action. A bind follows only when not yet connected, and then
	 * onServiceConnected refreshes the seek bar; otherwise it is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);	
		
		if (!this.audioServiceConnected) {
			this.audioServiceBound = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);	         
		} else {
			updateSeekBar();
		}		
	}		

	private void setTotalTime(String value) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView)this.findViewById(R.id.time_total);			
		}         	
		if (this.timeTotalView != null) { 
			this.timeTotalView.setText(value);			
		}
	}

    /**
     * Makes the item at index the shown episode and fills the header, date, description and times.
     * If the playlist has no item there, nothing changes and the previous trackIndex stays.
     */
    private void showTrack(int index) {
    	if (this.playlist != null) {
    		final AudioItem item = this.playlist.getItem(index);
    		if (item != null) {
    			this.trackIndex = index;
    			
    			String title = item.title;
    			String description = item.description;
    			Date pubDate = null;
    			String date = "";
    		   	
    			if (item.pubDate != null && item.pubDate.length() > 0) {
    				String pubDateString = item.pubDate; 
    				// A parsable date shows as relative time with abbreviated units and month, and
    				// an unparsable one shows as the raw string.
    				pubDate = DateParser.parse(pubDateString);
    				Date currentDate = new Date();
    				if (pubDate != null) {							    		  	
    					date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), 
    							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();        		
    				} else {
    					date = pubDateString;
    				}        	       								    	  				
    			}		    	
    			
        		TextView titleView = (TextView)this.findViewById(R.id.title_text);
        		if (titleView != null) {
        			titleView.setText(title);
        		}

    			if (this.trackIndex != -1 && playlist != null) {
    	    		// trackIndex 2 in a playlist of size 10 passes 3 and 10 to the x_of_y format.
    	    		String label = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())); 
    	    		TextView indexView = (TextView)this.findViewById(R.id.track_text);
    	    		
    	    		if (indexView != null) { 
    	    			indexView.setText(label);
    	    			indexView.setVisibility(View.VISIBLE);
    	    		}
    	    	} else {
    	    		TextView indexView = (TextView)this.findViewById(R.id.track_text);
    	    		if (indexView != null) {
    	    			indexView.setVisibility(View.GONE);
    	    		}
    	    	}
    			
    			TextView dateView = (TextView)this.findViewById(R.id.date_text);    		
    			if (date != null && date.length() > 0) {
    				if (dateView != null) { 
    					dateView.setText(date);
    					dateView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (dateView != null) {
    					dateView.setVisibility(View.GONE);
    				}
    			}          	        	
    	        
    			TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
        		if (descriptionView != null) { 
        			// A null description falls back to the no_description string, while an empty
        			// one is shown as empty.
        			if (description == null) {
        				description = getString(R.string.no_description);
        			}
        			descriptionView.setText(description);
        		}

        		// artist is always empty here, so the artist heading, divider and text are always
        		// hidden.
        		String artist = "";
        		TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
        		View artistDivider = this.findViewById(R.id.artist_line);
        		TextView artistView = (TextView)this.findViewById(R.id.artist_text);        		
        		
        		if (artist.length() > 0) {
        			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        			if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
        			if (artistView != null) {
        				artistView.setText(artist);
        				artistView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        			if (artistDivider != null) artistDivider.setVisibility(View.GONE);
        			if (artistView != null) artistView.setVisibility(View.GONE);        			
        		}

        		// Order matters. Saved status and progress are applied first, then the duration,
        		// menu items and syncWithService, so live service state overrides the saved
        		// values.
        		this.updateStatus(item.url);
        		// The download bar stays visible only while the shown file is still downloading.
        		if (this.getCacheState(item.url) != CacheState.DOWNLOADING) {
        			this.hideDownloadProgress();
        		}
       			this.restoreProgress(item.url);
            	
				// duration is in seconds. An item of 125 seconds sets the bar maximum to 125000 to
				// match the millisecond positions.
				if (item.duration > 0) {
		    		this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
		    		if (this.getSeekBar() != null) {
		    			seekBar.setMax(item.duration * 1000);
		    		}
		    	}

    			this.updateGotoTrackItem();
				
    			this.updateDownloadMenuItems();	
    			this.syncWithService();

                this.getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast ("
                                + AppUtils.getCategoryName(this, this.categoryId)
                                + ")", "Show Track",
                        title);
    		}        		
    	}
    }		    

	/**
	 * The bar is shown only while progress is below max. 50 of 100 shows it, and 100 of 100 hides
	 * it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (this.downloadProgressBar == null) {
			this.downloadProgressBar = (ProgressBar)this.findViewById(R.id.download_progress);
		}
		if (this.downloadProgressBar != null) {
			this.downloadProgressBar.setMax(max);
			this.downloadProgressBar.setProgress(progress);
			this.downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
    
	private void hideDownloadProgress() {
		if (this.downloadProgressBar == null) {
			this.downloadProgressBar = (ProgressBar)this.findViewById(R.id.download_progress);		
		}         	
		if (this.downloadProgressBar != null) { 
			this.downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
    /**
     * Each tick flips the current-time view between visible and invisible. Until setCurrentTime
     * has found that view, the tick does nothing.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	   @Override
    	    public void run() {

		    	  if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);					
					}
					blinkVisible = !blinkVisible;
				}			    
			}
		});	

	private void startBlink() {
    	// Blinking starts only once the time view is known, and the view is made visible at once
    	// so the first tick hides it.
    	if (this.blinkTimer != null && this.timeCurrentView != null) {
	    	this.blinkTimer.start();
    		this.timeCurrentView.setVisibility(View.VISIBLE);
    	}
	}
	
	private void stopBlink() {
    	if (this.blinkTimer != null) {
	    	this.blinkTimer.stop();
    	}
	}

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Runs only while the service plays or is paused, and moves the bar only for the live
        	// shown track. It reposts itself every 1000 ms while playing, and the chain stops on
        	// pause until updateSeekBar starts it again.
        	if (seekBar != null && audioService != null && 
        			(audioService.isPlaying() || audioService.isPaused())) {
        		boolean updateSeekBar = false;
        		
        		if (playlist != null) {
	        		boolean samePlaylist =  playlist.isSamePlaylist(audioService.getPlaylist());
	    	    	boolean sameTrack = audioService.currentTrackIndex == trackIndex;
	
	    	    	updateSeekBar = samePlaylist && sameTrack;
    	    	} else {
    	    		updateSeekBar = false;
    	    	}
        		
        		if (updateSeekBar) {
	            	int position = audioService.getCurrentPosition();	                	
	            	
	            	if (position > 0) { 
	            		seekBar.setProgress(position);
	            		setCurrentTime(TimeFormatter.formatMillis(position));
	            	} else {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
        		}
        		if (audioService.isPlaying()) {
        			seekBar.postDelayed(progressUpdater, 1000);
        		}	     
    		}
        }
    };	
    
	/**
	 * On connect it takes the service from the binder and reconciles playlists. A held playlist is
	 * adopted from the service if it is the same; otherwise it replaces the service's playlist,
	 * unless the service is busy with its own. Without a held playlist, the service's own playlist
	 * is adopted if it fits this screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	
	        ServiceBinder binder = (ServiceBinder) service;	 
	    	audioService = (AudioService)binder.serviceReference.get();	    	
	        // A binder with an empty reference leaves the connection unmarked, so every service
	        // call stays skipped.
	        if (audioService == null) return;		        
	        audioServiceConnected = true;	    	

	    	updateSeekBar();	    	
	    	if (playlist != null) {
	        	// get current playlist from service
	    		Playlist currentPlaylist = audioService.getPlaylist();
	    		
	        	// check if it is not empty
	    		if (currentPlaylist != null && currentPlaylist.size() != 0) {
	    			
		        	// check if currentPlaylist is the same as passed playlist		    			
		    		if (playlist.isSamePlaylist(currentPlaylist)) {
		            	// sync playlist from service
		            	playlist = currentPlaylist;
		            	
		    		} else {    			
		    			PlaybackState audioState = currentPlaylist.playbackState; 
		    			// A service that is preparing, playing or paused keeps its own playlist,
		    			// so opening this screen does not interrupt other playback.
		    			if (audioState == PlaybackState.Preparing || audioState == PlaybackState.Playing 
		    					|| audioState == PlaybackState.Paused) { 
		    				// do nothing
		    			} else {
				        	// replace with new playlist
				       		audioService.setPlaylist(playlist);
			    			audioService.playerType = 2;    			
		    			}		    			
		    		}		    		
	        	} else {
	        		// replace with new playlist
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        	}
	    		// Rebuilds the menu so the goto and download items reflect the connected service.
	    		supportInvalidateOptionsMenu();

		    	// Paused on the shown track stops the blink, so the time stays steady while
		    	// paused.
		    	if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		    		PlaybackState playbackState = audioService.playbackState;
					if (playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameItem(audioService.getNowPlayingItem())) {
							stopBlink();
		    			}
		    		}    	    					    		
		    	}
	    		
	    	} else {
	    		// get playlist from service
	    		Playlist currentPlaylist = audioService.getPlaylist();
	        	if (currentPlaylist != null && currentPlaylist.size() > 0) {	        		
	        		// A type 2 playlist is adopted when this class name equals its
	        		// activityClassName or contains its sourceName. Its current index is then
	        		// shown.
	        		if (audioService.getPlayerType() == 2) {
		    			String activityClassName = Podcast_1626919717_201e2e0806_Episode.this.getClass()
		    					.getName();
		    			boolean fitsPlaylist = activityClassName.equals(currentPlaylist.activityClassName) || activityClassName
		    					.contains(currentPlaylist.sourceName);
		    			if (fitsPlaylist) {
		    				playlist = currentPlaylist;
		    				showTrack(playlist.getCurrentIndex());
		    			}
	        		}
	        	}
	    	}
	    } 
	    
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Clears the reference, so every check treats the service as absent until the next
	    	// bind.
	    	audioServiceConnected = false;
	    	audioService = null;	    	
	    }		         
	}; 	   
	
    /**
     * On connect it selects the shared cache file, merges the podcast's own file, and then
     * refreshes the shown item's status, saved progress and menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	
	        ServiceBinder binder = (ServiceBinder) service;	    	
	    	audioCacheService = (AudioCacheService)binder.serviceReference.get();	    
	    	cacheServiceBound = true;
	    	if (audioCacheService != null) {
	    		audioCacheService.selectFile("audio_cache.dat");
	    		audioCacheService.loadAndMerge("Podcast_1626919717_201e2e0806_cache.dat");
	    		
	    	    if (playlist != null) {
	    			AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null) {
						updateStatus(item.url);
					
						// Saved progress is restored only when the shown track is not the live
						// one. For the live track, updateSeekBar shows the service's position
						// instead.
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.currentTrackIndex == trackIndex)) {
		    				restoreProgress(item.url);		    				
		    			}
	    			}
					updateDownloadMenuItems();
   		    	}				
	    	}
	    } 
	    
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Clears the flag and reference, so actions go back to the startService intent
	    	// fallbacks.
	    	cacheServiceBound = false;
	    	audioCacheService = null;		    	
	    }		         
	}; 
}
