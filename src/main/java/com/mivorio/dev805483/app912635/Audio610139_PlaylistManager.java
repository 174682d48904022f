/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the intent action choosing which job runs. Each phase is stored as a PlaylistStatus name in
 * private SharedPreferences, so other components can poll it through the static read helpers.
 * Results go out through LocalBroadcastManager. The loaded or expanded playlist is kept in a
 * static field that outlives the service instance, and expand builds on whatever that field holds,
 * so a load or setCurrentPlaylist must come first. Cancel is caught in onStartCommand so it can
 * flag the job already running.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// TODO: Quando carregar uma playlist, libere o memory garbage (disponibilize o controle) ?

public class Audio610139_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string is built from this prefix; getActionPrefix exposes it so
	 * receivers can match the broadcasts.
	 */
	private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio610139.PlaylistManager.";
	private final static String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent only through the LocalBroadcastManager, so a receiver must register with that
	 * manager to see them.
	 */
	private final static String BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Name of the preferences file; the status is stored under PREF_KEY_STATUS as the enum
	 * constant's name.
	 */
	private final static String PREFS = "com.mivorio.dev805483.app912635.Audio610139.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * This prefix is not built from PLAYLIST_MANAGER_ACTION_PREFIX, so callers must use these
	 * constants rather than composing keys.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 turns the age check off; when the extra is absent, onHandleIntent uses one day.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * In-memory copy of the persisted status, volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static so it survives after the IntentService stops; expand reads it as its base, and the
	 * loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile so the main thread can cancel a running load. savePlaylist also replaces it with a
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so once set, any later load or expand in this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio610139_PlaylistManager() {
		super("Audio610139_PlaylistManager");
		// Stays UNKNOWN and unpersisted until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check, so the file is used however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null /* no URI */, context, Audio610139_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// Sempre carrega
		return intent;
	}

	/**
	 * Returns null on cancel or abort, stale data, a missing file or an IO error. Each failure
	 * except cancel or abort sets its own status; those two leave the caller's LOADING for its
	 * cancel check. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms old gives an age
	 * above the limit, so STALE and null. A timestamp in the future gives a negative age and is
	 * also stale.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// Taken before reading, so the file's read time is not counted in the age.
				long now = System.currentTimeMillis();
				loader.loadFile(this, playlistFileName);
				if(loader.isCancelled() || loader.isAborted()){
					// Operação abortada/cancelada.
					
				} else {
					// Dados carregados
					// Verifica idade.
					long age = now - loader.timestamp;
					
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)){
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts it.
						AudioService.playlistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException fnf){
				// Caught ahead of IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static so callers with any context can poll progress; returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREF_KEY_STATUS)){
				// TODO ao mudar a lista do enum, vai dar erro...
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Memory and preferences are updated together so readStatus and the broadcast extras agree.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		storeStatus(PREF_KEY_STATUS, status);
	}
	
	private void storeStatus(String prefKey, PlaylistStatus value){
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(prefKey, value.name());
				// commit writes synchronously on the worker thread, so a poller that reads right
				// after setStatus sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Publishes the playlist in the static field before sending, so a receiver calling
	 * getCurrentPlaylist finds it. The playlist must be non-null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// Envia através do broadcastManager (local)
		broadcastManager.sendBroadcast(intent);
	
	}

	/**
	 * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Envia através do broadcastManager (local)
		broadcastManager.sendBroadcast(intent);
	
	}

	private void broadcastPlaylistSaved(String playlistFileName){
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Envia através do broadcastManager (local)
		broadcastManager.sendBroadcast(intent);
	
	}

	private void broadcastPlaylistExpanded(Playlist playlist){
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Replaces the base playlist with the expanded one, so a later save or expand uses the
		// expanded version.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// Envia através do broadcastManager (local)
		broadcastManager.sendBroadcast(intent);
	
	}

	/**
	 * Either identifier may be null and is then left out; the status extra carries the failure
	 * code set just before.
	 */
	private void broadcastError(String playlistFileName, String playlistId){
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
	    
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// Envia através do broadcastManager (local)
		broadcastManager.sendBroadcast(intent);
	
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the persisted status, not the instance field, so it
	 * works without a service reference.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader to reuse its saveFile, which makes that loader the one
	 * onDestroy would cancel.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		if (playlist == null || fileName == null ||  "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null){
			try {
				loader.saveFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} 
			catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so no job can report before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Não pode cancelar se estiver gravando (para não ficar com arquivo pela metade)
		if (status != PlaylistStatus.SAVING) {
			// Cancela Loader, se estiver ativo.
			if(loader != null){
				if (loader.isStarted() || loader.isRunning()) {
					// The state is set directly, so the running loadFile must notice it for the
					// cancel to take effect.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancela Builder, se estiver ativo.
		if(expander != null ){
			// The expander is cancelled even during a save, since saving goes through the loader
			// only.
			if(expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
			    setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if (playlistFileName == null ||  "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
				// The expander check can also match an expander left cancelled by an earlier
				// expand in this instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);			// TODO dar mensagem que a operacao foi cancelada pelo usuario
					broadcastError(playlistFileName, null);
					return;
				}
				// A null playlist here means stale, not found or an IO error, and the not-loaded
				// broadcast carries which.
				if(playlist != null){
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistFileName);
					}
				} else {
					broadcastPlaylistNotLoaded(playlistFileName);
				}
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// A playlist base deve estar em memória (PlaylistManager.getCurrentPlaylist())
				Playlist basePlaylist = getCurrentPlaylist();
				String basePlaylistId = null;
				Playlist playlist = null;
				Resources resources;
				String[] extrasFiles;
				String[] titleSuffixes;
				String[] descriptions;
				String[] trackTypes;
				String playlistFileName = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;
				
				if(basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// All four array ids must be supplied, because each is passed to
					// getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null file name with the flag true passes this test, because ""
					// does not equal null; savePlaylist then rejects the name with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled){
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						// TODO dar mensagem que a operacao foi cancelada pelo usuario
						broadcastError(null, basePlaylistId);
						return;
					} else if(basePlaylist != null
							&& (resources = this.getResources()) != null){
							// The builder starts from the base id and title, and the directories
							// copied below let the added tracks resolve against the base
							// playlist's locations.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if(expander != null){
								extrasFiles = resources.getStringArray(filesResId);
								titleSuffixes = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.rootDirectory = basePlaylist.rootDirectory;
								builder.descriptionDirectory = basePlaylist.descriptionDirectory;
								builder.audioDataDirectory = basePlaylist.audioDataDirectory;
								builder.imageFileName = basePlaylist.imageFileName;
								playlist = builder
										.addTracks(extrasFiles, titleSuffixes, descriptions, trackTypes)
										.build();
							}
					}
					// Checked after build, so a cancel that arrives while tracks are being added
					// is reported instead of the result.
					if((expander != null) && expander.isCancelled()){
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						// TODO dar mensagem que a operacao foi cancelada pelo usuario
						broadcastError(null, basePlaylistId);
					} else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);									// TODO dar mensagem de que foi carregado
						// Avisa o serviço que a playlist foi expandida.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, playlistFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No base playlist is in memory, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no current playlist or no name.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)){
				// Tratado em onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so cancel reaches the job
		// already running on the worker.
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued for onHandleIntent, where cancel does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
