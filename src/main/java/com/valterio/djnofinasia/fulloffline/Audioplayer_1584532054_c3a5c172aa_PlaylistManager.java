/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one at a time, and
 * reports each outcome as a local broadcast. The static current playlist is shared with callers:
 * loading or expanding replaces it, and saving writes it to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * query it through readStatus and the is... helpers. Cancel requests are handled in onStartCommand
 * on the main thread, before any queueing. They set flags and loader or expander state, which the
 * worker checks once a load or expand returns.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Audioplayer_1584532054_c3a5c172aa_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and callers; set by a successful load or expand, and read by expand
   * and save.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;

  /**
   * Written on the worker thread and read from onDestroy and broadcastError; volatile makes each
   * write visible across threads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save, so cancel and onDestroy can reach it while it
   * runs.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Only ever set to true here; nothing in this class clears it, so it holds for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audioplayer_1584532054_c3a5c172aa_PlaylistManager() {
    // The name is passed to IntentService, which uses it for its worker thread.
    super(Audioplayer_1584532054_c3a5c172aa_PlaylistManager.class.getSimpleName());

  }

  static void setCurrentPlaylist( Playlist playlist ) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Obtain a broadcast manager for publishing
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so a save in progress is not interrupted; only loads
    // are cancelled here.
    if ( status != PlaylistStatus.SAVING ) {
      if ( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
        // Cancel a running load or save
        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }

    if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) ) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    String action = null;
    if ( intent != null ) {
      action = intent.getAction();
      if ( ACTION_CANCEL.equals( action ) ) {
        cancelled = true;

        if ( playlistLoader != null ) {
          playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( playlistExpander != null ) {
          playlistExpander.cancel();
        }

        // The cancel intent still goes on to super and is queued, but onHandleIntent does nothing
        // with it.
        stopSelf();
      }
    }

    // onHandleIntent is called after the following, not before:
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  protected void onHandleIntent( Intent intent ) {
    if ( intent != null ) {
      String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) ) {

        setStatus( PlaylistStatus.LOADING );

        final String filename = intent.getStringExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME );
        // Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns the
        // staleness check in loadPlaylist off.
        final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis( 1 ) );

        // Fails before any loader is created; with a null name the error broadcast carries no
        // filename extra.
        if ( filename == null || "".equals( filename ) ) {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
          return;
        }

        final Playlist playlist = this.loadPlaylist( filename, maxAgeMillis );
        // Checked after the load returns, so a playlist read just before a cancel is discarded and
        // currentPlaylist keeps its old value.
        if ( cancelled
             || ( playlistLoader != null && playlistLoader.isCancelled() )
           || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
          return;
        }

        // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
        if ( playlist == null ) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status was set inside loadPlaylist, so it names the reason the load produced
          // nothing.
          notLoadedIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_STATUS, status.name() );
          notLoadedIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME, filename );
          broadcaster.sendBroadcast(notLoadedIntent);

        } else {
          if ( playlist != null ) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(EVENT_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The loaded playlist becomes current before the broadcast, so a receiver that sends
            // EXPAND or SAVE at once acts on it.
            currentPlaylist = playlist;

            loadedIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME, filename );
            loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

            broadcaster.sendBroadcast(loadedIntent);
          }
        }

      }
      else if ( ACTION_EXPAND.equals( action ) ) {

        setStatus( PlaylistStatus.EXPANDING );

        // Expanding needs a current playlist, which a prior load or setCurrentPlaylist provides.
        final Playlist playlist = currentPlaylist;
        if ( playlist == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }

        String playlistId = playlist.id;
        // All four resource ids default to 0 when missing; each is resolved through getStringArray
        // below.
        final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
        final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        final int descrsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // A null filename passes the first test; if the flag is set, savePlaylist then rejects the
        // name and broadcasts ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals( filename )
            && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

        Playlist expandedPlaylist = null;

        if ( cancelled ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlist.id );
          return;

        } else if ( playlist != null ) {
          final Resources resources = getResources();
          if ( resources != null ) {

            // Stored in the field, not a local, so cancel and onDestroy can stop it mid-expansion.
            playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
            if ( playlistExpander != null ) {
              final String[] files = resources.getStringArray( filesResId );
              final String[] titles = resources.getStringArray( titlesResId );
              final String[] descrs = resources.getStringArray( descrsResId );
              String[] trackTypes = resources.getStringArray( typesResId );
              // Preserve sourceId, title, description and trackType
              playlistExpander.sourceId = playlist.sourceId;
              playlistExpander.title = playlist.title;
              playlistExpander.description = playlist.description;
              playlistExpander.trackType = playlist.trackType;

              // Builds a new playlist from the four resource arrays and the fields copied above;
              // the current playlist is not changed here.
              expandedPlaylist = playlistExpander
                  .expand(
                      files,
                      titles,
                      descrs,
                      trackTypes
                  ).build();
            }
          }
        }

        // Cancellation is checked before success, so a cancelled expansion never replaces the
        // current playlist, even if build returned one.
        if ( playlistExpander != null && playlistExpander.isCancelled() ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
          return;

        } else if ( expandedPlaylist != null ) {
          setStatus( PlaylistStatus.EXPANDED );

          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded( expandedPlaylist );

          if ( expandedPlaylist != null ) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(EVENT_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;

            expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

            broadcaster.sendBroadcast(expandedIntent);
          }

          // The save sends its own SAVED or ERROR broadcast in addition to the EXPANDED one
          // already sent.
          if ( saveAfterExpanding ) {
            savePlaylist( expandedPlaylist, filename );
          }

        } else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }

      }
      else if ( ACTION_SAVE.equals( action ) ) {

        setStatus( PlaylistStatus.SAVING );

        // Saves whatever is current at the time this request is handled; a null playlist ends in
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra( EXTRA_FILENAME );

        savePlaylist( playlist, filename );

      }
      else if ( ACTION_CANCEL.equals( action ) ) {

        // handled in onStartCommand()

      }

    } // End if intent != null

  }

  /**
   * Returns a playlist only when the file was read, is neither cancelled nor failed, and is fresh;
   * otherwise it returns null and the status says why. With maxAgeMillis of one day (86,400,000)
   * and a file stamped two days ago, age is 172,800,000, so the status is STALE. A timestamp later
   * than now gives a negative age, which also counts as stale. A maxAgeMillis of 0 or less accepts
   * any age.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if ( playlistLoader != null ) {
      try {

        // Check staleness of loaded file
        long now = System.currentTimeMillis();
        // The time is taken before the load, so the age is measured from when the request was
        // handled.
        playlistLoader.load(this, filename);

        // If the loader was cancelled but did not fail, the status stays LOADING and null is
        // returned; onHandleIntent then reports CANCELLED_LOADING.
        if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
          long age = ( now - playlistLoader.timestamp );
          if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
            setStatus( PlaylistStatus.STALE );
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus( PlaylistStatus.FRESH );

            // AudioService is told before onHandleIntent replaces currentPlaylist and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if ( playlistLoader.hasFailed() ) {
          // A file that is not a playlist fails without throwing.
          setStatus( PlaylistStatus.ERROR_LOADING );
        }

      } catch ( FileNotFoundException fnfe ) {
        // Nothing saved under that name
        setStatus( PlaylistStatus.NOT_FOUND );

      } catch ( IOException ioe ) {
        // Any other read error is logged, and the method still returns null.
        ioe.printStackTrace();

        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  /**
   * Every path ends in one broadcast: SAVED on success, or ERROR with ERROR_SAVING for a null
   * playlist, an empty or null name, or a write error.
   */
  private void savePlaylist( Playlist playlist, String filename ) {
    if ( playlist != null && filename != null && !"".equals( filename ) ) {
      setStatus( PlaylistStatus.SAVING );
      // Replaces the load loader. Because the status is already SAVING, onDestroy leaves this
      // loader running.
      playlistLoader = new Playlist.PlaylistLoader( playlist );
      if ( playlistLoader != null ) {

        try {
          playlistLoader.save( this, filename );

          setStatus( PlaylistStatus.SAVED );
          broadcastSaved( filename );
          return;

        } catch (IOException ioe ) {
          ioe.printStackTrace();
        }

      }
    }
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * The field is set first, so broadcasts sent after this call carry the new status. The
   * preferences copy is what other components read.
   */
  private void setStatus( PlaylistStatus newStatus ) {
    status = newStatus;
    storeStatus( "STATUS", status );
  }

  private void storeStatus( String key, PlaylistStatus value ) {
    // The file name and the key here must match those in readStatus, or readers see UNKNOWN.
    SharedPreferences preferences = getSharedPreferences( "com.sampledev.djnofinasia.fulloffline.Audioplayer_1584532054_c3a5c172aa.PlaylistManager", MODE_PRIVATE );
    if ( preferences != null ) {
      SharedPreferences.Editor editor = preferences.edit();
      if ( editor != null ) {
        editor.putString( key, value.name() );
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Gives UNKNOWN when no status has ever been stored; otherwise it returns the last status any
   * instance stored.
   */
  static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences( "com.sampledev.djnofinasia.fulloffline.Audioplayer_1584532054_c3a5c172aa.PlaylistManager", MODE_PRIVATE );
    if ( preferences != null ) {
      if ( preferences.contains( "STATUS" ) ) {
        result = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      }
    }
    return result;
  }
  /**
   * True only while an expand is in progress, as recorded in preferences.
   */
  static boolean isExpanding( ContextWrapper contextWrapper ) {
    return PlaylistStatus.EXPANDING == readStatus( contextWrapper );
  }
  /**
   * True while a load or an expand is in progress.
   */
  static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
    final PlaylistStatus readStatus = readStatus( contextWrapper );
    return PlaylistStatus.LOADING == readStatus
        || PlaylistStatus.EXPANDING == readStatus;
  }
  /**
   * True while a save or an expand is in progress; an expand with save-after-expanding goes from
   * EXPANDING to SAVING.
   */
  static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
    final PlaylistStatus readStatus = readStatus( contextWrapper );
    return PlaylistStatus.SAVING == readStatus
        || PlaylistStatus.EXPANDING == readStatus;
  }

  /**
   * Sets the maximum age to 0, so loads started this way skip the staleness check.
   */
  static Intent createLoadIntent( Context context, String filename ) {
    Intent loadIntent = new Intent( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1584532054_c3a5c172aa_PlaylistManager.class );
    loadIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME, filename );
    loadIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
    return loadIntent;
  }


  private void broadcastSaved( String filename ) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(EVENT_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME, filename );

    broadcaster.sendBroadcast(savedIntent);
  }

  /**
   * Always includes the current status name, so receivers can tell cancel, not-found and error
   * cases apart. The filename and id extras are added only when given.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(EVENT_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_STATUS, status.name() );
    if ( filename != null ) {
      errorIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_FILENAME, filename );
    }
    if ( playlistId != null ) {
      errorIntent.putExtra( Audioplayer_1584532054_c3a5c172aa_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Actions and events share this prefix; events add "broadcast.". Extras use their own prefix.
   */
  private static final String ACTION_PREFIX = "com.sampledev.djnofinasia.fulloffline.Audioplayer_1584532054_c3a5c172aa.PlaylistManager.";
  public static String getActionPrefix() { return ACTION_PREFIX; }
  private static final String EXTRA_PREFIX = "com.sampledev.djnofinasia.fulloffline.PlaylistManager.extra.";
  private static final String EVENT_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * Expands tracks to 1 playlist, which replaces the current playlist.
   * If a file name is given and EXTRA_SAVE_AFTER_EXPANDING is set, the expanded playlist is saved under that name.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EVENT_PLAYLIST_EXPANDED = EVENT_PREFIX + "PLAYLIST_EXPANDED";
  /**
   * Loads a playlist from file.
   * The extras EXTRA_FILENAME must be set.
   * The extra EXTRA_MAX_AGE_MILLISECS marks a saved playlist older than the specified time as stale.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EVENT_PLAYLIST_LOADED = EVENT_PREFIX + "PLAYLIST_LOADED";
  private static final String EVENT_PLAYLIST_NOT_LOADED = EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
  /**
   * Saves current playlist to file.
   * Filename to save to must be supplied as EXTRA_FILENAME.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String EVENT_PLAYLIST_SAVED = EVENT_PREFIX + "PLAYLIST_SAVED";
  private static final String EVENT_ERROR = EVENT_PREFIX + "ERROR";

  /**
   * Handled only in onStartCommand; onHandleIntent ignores it.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
}
