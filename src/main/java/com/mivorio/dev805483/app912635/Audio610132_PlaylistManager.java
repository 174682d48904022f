/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, while cancel requests are acted on at once on the main thread in onStartCommand through
 * the volatile cancelled flag and the loader and builder fields. Each step records a
 * PlaylistStatus in the status field and in private shared preferences, so readStatus and its
 * helpers can poll progress, and each outcome is sent as a local broadcast. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later expand and save requests read, so
 * expanding needs an earlier load or setCurrentPlaylist call. Loaded and expanded playlists are
 * also handed to AudioService.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load, expand or save a playlist.
 * <p/>
 * Requests are queued and handled one at a time.  Results, both success and failure, are reported through local broadcasts,
 * and the latest status is also stored in shared preferences so it can be read with {@link #readStatus(ContextWrapper)}.
 */
public class Audio610132_PlaylistManager extends IntentService
{

  /**
   * Each ACTION_ constant below spells out this prefix followed by "action.", so getActionPrefix
   * is a prefix of every action name.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.";
  /**
   * Broadcast names share the action prefix, so a single prefix covers both requests and results.
   */
  private static final String BCAST_PREFIX = ACTION_PREFIX;

  /**
   * Action to load a playlist from a given filename.
   * <p/>
   * Expected parameters:
   * <ul>
   * <li>{@link #EXTRA_FILENAME}</li>
   * <li>{@link #EXTRA_MAX_AGE_MILLISECS}</li>
   * </ul>
   */
  private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.LOAD";
  /**
   * Action to expand the playlist currently being managed by the service.
   * <p/>
   * Expected parameters:
   * <ul>
   * <li>{@link #EXTRA_FILES_RES_ID}</li>
   * <li>{@link #EXTRA_TITLES_RES_ID}</li>
   * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
   * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
   * <li>{@link #EXTRA_FILENAME}</li>
   * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li>
   * </ul>
   */
  private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.EXPAND";
  /**
   * Action to save the playlist currently being managed by the service.
   * <p/>
   * Required parameters:
   * <ul>
   * <li>{@link #EXTRA_FILENAME}</li>
   * </ul>
   */
  private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.SAVE";
  /**
   * Action to cancel the running load or expansion.
   * <p/>
   * This action is handled in {@link #onStartCommand(android.content.Intent, int, int)} so it takes effect without waiting for
   * the intents queued for {@link #onHandleIntent(android.content.Intent)}.
   * <p/>
   * Required parameters: none
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager.action.CANCEL";

  /**
   * Broadcast sent when a playlist has been loaded.
   * <p/>
   * Parameters:
   * <ul>
   * <li>{@link #EXTRA_FILENAME}</li>
   * <li>{@link #EXTRA_PLAYLIST_ID}</li>
   * </ul>
   */
  private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when loading ends with no playlist and no cancel, carrying EXTRA_STATUS (such as STALE,
   * NOT_FOUND or ERROR_LOADING) and EXTRA_FILENAME.
   */
  private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Carries EXTRA_PLAYLIST_ID of the expanded playlist.
   */
  private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Carries EXTRA_FILENAME of the file written.
   */
  private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Always carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the failing
   * step knew them.
   */
  private static final String BCAST_ERROR = BCAST_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * When a load intent lacks this extra, onHandleIntent uses 86400000 ms; a value of 0 or below
   * turns the stale check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  /**
   * Resource ids of string arrays for the expanded tracks; a missing extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Saving after expansion also needs a non-empty EXTRA_FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key that hold the status as the enum constant's name, so readStatus can
   * rebuild it with valueOf.
   */
  private static final String STATUS_PREFS = "com.mivorio.dev805483.app912635.Audio610132.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;

  /**
   * Set only by a cancel request; checked after a load finishes and before an expansion starts.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;
  /**
   * onDestroy reads this field so that it does not cancel the loader while a save is running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // latest status, sent along with error broadcasts

  /**
   * Static, so the playlist outlives each service instance and is shared by load, expand and save
   * and by the static accessors.
   */
  private static Playlist currentPlaylist;

  public Audio610132_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super( "Audio610132_PlaylistManager" );
  }

  /**
   * Builds an intent that makes this service load the given playlist file, without checking the age of the file.
   */
  static Intent createLoadIntent( Context context, String filename )
  {
    Intent myIntent = new Intent( ACTION_LOAD, null, context, Audio610132_PlaylistManager.class );
    myIntent.putExtra( EXTRA_FILENAME, filename );
    myIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); // 0 disables the stale check
    return myIntent;
  }

  /**
   * Creates a fresh loader each call and keeps it in the field so a cancel can reach it. Returns
   * null when the loader was cancelled or failed (status stays LOADING), when the file is stale,
   * or when an exception is caught; otherwise returns the playlist with status FRESH.
   */
  private Playlist fetchPlaylist( String filename, long maxAgeMilliSecs )
  {
    loader = new Playlist.PlaylistLoader();
    Playlist m = null;
    if( loader != null )
    {
      try
      {
        long loadStart = System.currentTimeMillis(); // used for detecting stale files
        loader.load( this, filename );
        // Leaves the status unchanged; onHandleIntent then tells a cancel apart from a failure.
        if( loader.isCancelled() || loader.hasFailed() )
        {
          return m;
        }

        // a playlist file older than maxAgeMilliSecs is reported as stale
        long fileAge = loadStart - loader.lastModified;
        // Example: with a 86400000 ms limit and a file last modified 90000000 ms before loadStart,
        // fileAge is 90000000 and the file is stale; a modification time after loadStart gives a
        // negative age and is stale too.
        if( ( maxAgeMilliSecs > 0L ) && ( ( fileAge < 0 ) || ( fileAge > maxAgeMilliSecs ) ) )
        {
          setStatus( PlaylistStatus.STALE );
          return m;
        }

        m = loader.getPlaylist( this );
        setStatus( PlaylistStatus.FRESH );
        // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded( m );
      }
      catch( FileNotFoundException e )
      {
        // This catch has to come before the IOException one because FileNotFoundException is a
        // subclass of it.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return m;
  }

  /**
   * Reads the status last stored by any service instance, returning UNKNOWN if none was ever
   * saved; a stored string that is not a PlaylistStatus name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus( ContextWrapper context )
  {
    PlaylistStatus temp = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences( STATUS_PREFS, Context.MODE_PRIVATE );
    if( settings != null && settings.contains( STATUS_KEY ) )
    {
      temp = PlaylistStatus.valueOf( settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
    }
    return temp;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Sets the playlist managed by the service.
   *
   * @param playlist the playlist to manage
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
   * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename when one
   * was given. On success the status is SAVED and the saved broadcast goes out.
   */
  private void savePlaylist( Playlist m, String filename )
  {
    if( ( m != null ) && ( filename != null ) && !( "".equals( filename ) ) )
    {
      setStatus( PlaylistStatus.SAVING );
      // Replaces the loader field with one wrapping the playlist to save, which onDestroy then
      // spares while the status is SAVING.
      loader = new Playlist.PlaylistLoader( m );
      if( loader == null )
      {
        return;

      }
      try
      {
        loader.save( this, filename );
        setStatus( PlaylistStatus.SAVED );
        broadcastSaved( filename );
        return;
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
    }
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * Every status change goes through here, so the field and the stored copy stay equal.
   */
  private void setStatus( PlaylistStatus newStatus )
  {
    status = newStatus;
    saveStatus( STATUS_KEY, newStatus );
  }

  private void broadcastSaved( String filename )
  {
    Intent bcast = new Intent();
    bcast.setAction( BCAST_PLAYLIST_SAVED );
    bcast.addCategory( Intent.CATEGORY_DEFAULT );
    bcast.putExtra( EXTRA_FILENAME, filename );
    broadcaster.sendBroadcast( bcast );
  }

  /**
   * commit writes on the calling thread, so the new status is stored before the broadcast that
   * follows it is sent.
   */
  private void saveStatus( String key, PlaylistStatus newStatus )
  {
    SharedPreferences settings = getSharedPreferences( STATUS_PREFS, Context.MODE_PRIVATE );
    if( settings != null )
    {
      SharedPreferences.Editor editor = settings.edit();
      if( editor != null )
      {
        editor.putString( key, newStatus.name() );
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the status field, so setStatus must run before this call to report the
   * right failure.
   */
  private void broadcastError( String filenameToBcast, String playlistIdToBcast )
  {
    Intent bcast = new Intent();
    bcast.setAction( BCAST_ERROR );
    bcast.addCategory( Intent.CATEGORY_DEFAULT );
    bcast.putExtra( EXTRA_STATUS, status.name() );
    if( filenameToBcast != null )
    {
      bcast.putExtra( EXTRA_FILENAME, filenameToBcast );
    }
    if( playlistIdToBcast != null )
    {
      bcast.putExtra( EXTRA_PLAYLIST_ID, playlistIdToBcast );
    }
    broadcaster.sendBroadcast( bcast );
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the stored status, so they work from any context, even when no service
   * instance exists.
   */
  static boolean isExpanding( ContextWrapper context )
  {
    return readStatus( context ) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context );
    // Expansion counts as saving here because it may be followed by a save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, since every broadcast path uses it.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  /**
   * Runs after a cancel's stopSelf or when the queue is empty; it stops a loader or builder that
   * is still pending or running.
   */
  @Override
  public void onDestroy()
  {
    // stop a load that is still going on, unless a save is in progress
    if( status != PlaylistStatus.SAVING && loader != null && ( ( loader.isPending() || loader.isRunning() ) ) )
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // stop an expansion that is still going on
    if( builder != null && ( ( builder.isPending() || builder.isRunning() ) ) )
    {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // The action checks are separate ifs, but each action string matches only one of them.
    if( intent != null )
    {
      final String action = intent.getAction();

      if( ACTION_LOAD.equals( action ) )
      {
        // Stored before the filename is checked, so pollers see LOADING even for a request that
        // fails at once.
        setStatus( PlaylistStatus.LOADING );
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        long maxAgeMilliSecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 86400000L );
        if( filename != null && !( "".equals( filename ) ) )
        {
          Playlist m = fetchPlaylist( filename, maxAgeMilliSecs );
          // Checked before the result, so a load cancelled by either the flag or the loader is
          // reported as CANCELLED_LOADING even if a playlist was returned.
          if( cancelled
              || loader != null && loader.isCancelled()
              || builder != null && builder.isCancelled() )
          {
            // a cancel request arrived while loading
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else if( m != null )
          {
            if( m != null )
            {
              Intent bcast = new Intent();
              bcast.setAction( BCAST_PLAYLIST_LOADED );
              bcast.addCategory( Intent.CATEGORY_DEFAULT );
              // Set before the broadcast so receivers can read the new playlist through
              // getCurrentPlaylist.
              currentPlaylist = m;
              bcast.putExtra( EXTRA_FILENAME, filename );
              bcast.putExtra( EXTRA_PLAYLIST_ID, m.id );
              broadcaster.sendBroadcast( bcast );
            }
          }
          else
          {
            Intent bcast = new Intent();
            bcast.setAction( BCAST_PLAYLIST_NOT_LOADED );
            bcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The status here is the one fetchPlaylist left, which stays LOADING when the loader
            // failed.
            bcast.putExtra( EXTRA_STATUS, status.name() );
            bcast.putExtra( EXTRA_FILENAME, filename );
            broadcaster.sendBroadcast( bcast );
          }
        }
        else
        {
          // no filename passed in
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
      }
      if( ACTION_EXPAND.equals( action ) )
      {
        // Expansion works on currentPlaylist; without one it ends as ERROR_EXPANDING with no ids.
        setStatus( PlaylistStatus.EXPANDING );
        String playlistId = null;
        Playlist m = null;
        m = currentPlaylist;
        boolean playlistNeedsSaving = false;
        if( m != null )
        {
          playlistId = m.id;
          int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0 );
          int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0 );
          String filename = intent.getStringExtra( EXTRA_FILENAME );
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          if( !"".equals( filename )
              && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) )
          {
            playlistNeedsSaving = true;
          }
          Playlist expandedManager = null;
          // A cancel that arrived before this point stops the expansion before any resources are
          // read.
          if( cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, m.id );
            return;
          }
          else if( m != null )
          {
            Resources r = getResources();
            if( r != null )
            {
              builder = new Playlist.PlaylistBuilder(
                  m.id, m.title );
              if( builder != null )
              {
                String[] files = r.getStringArray( filesResId );
                String[] titles = r.getStringArray( titlesResId );
                String[] descriptions = r.getStringArray( descriptionsResId );
                String[] trackTypes = r.getStringArray( trackTypesResId );
                builder.description = m.description;
                builder.artwork = m.artwork;
                builder.author = m.author;
                builder.copyright = m.copyright;
                // The four arrays are passed in the same order as the resource ids and are read as
                // parallel track data.
                expandedManager = builder
                    .setTracks( files, titles, descriptions,
                        trackTypes ).build();
              }
            }
          }
          if( builder != null )
          {
            // Catches a cancel that arrived during the build, even if build returned a playlist.
            if( builder.isCancelled() )
            {
              setStatus( PlaylistStatus.CANCELLED_EXPANDING );
              broadcastError( null, playlistId );
              return;
            }
          }
          if( expandedManager != null )
          {
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService receives the expanded playlist.
            AudioService.onPlaylistExpanded( expandedManager );
            if( expandedManager != null )
            {
              Intent bcast = new Intent();
              bcast.setAction( BCAST_PLAYLIST_EXPANDED );
              bcast.addCategory( Intent.CATEGORY_DEFAULT );
              // Set before the broadcast so receivers see the expanded playlist as current.
              currentPlaylist = expandedManager;
              bcast.putExtra( EXTRA_PLAYLIST_ID, expandedManager.id );
              broadcaster.sendBroadcast( bcast );
            }

            if( playlistNeedsSaving )
            {
              // Runs after the expanded broadcast, so the status moves EXPANDED, SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist( expandedManager, filename );
            }
            return;
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
        return;
      }
      if( ACTION_SAVE.equals( action ) )
      {
        // savePlaylist sets SAVING again when its inputs are valid.
        setStatus( PlaylistStatus.SAVING );
        Playlist m = null;
        m = currentPlaylist;
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        savePlaylist( m, filename );
      }
      if( ACTION_CANCEL.equals( action ) )
      {
        // already handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
   * running loader or builder at once; stopSelf asks the system to stop the service, which calls
   * onDestroy.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      if( ACTION_CANCEL.equals( action ) )
      {
        cancelled = true;
        if( loader != null )
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( builder != null )
        {
          builder.cancel();
        }
        stopSelf();
      }
    }
    // The superclass queues every intent, cancels included, for onHandleIntent.
    return super.onStartCommand( intent, flags, startId );
  }

    // The names Audio610132 uses for the methods above.
    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    public static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * True while the stored status is LOADING or EXPANDING.
     */
    static boolean hasPlaylist(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isBusy(ContextWrapper context) { return isExpanding(context); }
    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
}
