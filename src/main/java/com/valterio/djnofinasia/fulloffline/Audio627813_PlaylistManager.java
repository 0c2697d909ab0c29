/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to local broadcast receivers. A load reads a file through a
 * Playlist.PlaylistLoader, checks its timestamp against a maximum age and, on success, stores the
 * result in the static current playlist. An expand builds a new playlist from four string-array
 * resources on top of that current playlist and can then save it. Each status change is written
 * both to a volatile field and to private SharedPreferences, which the static helpers read. A
 * cancel request is acted on at once in onStartCommand, ahead of queued work, by flagging the
 * loader and the expander.
 */
package com.valterio.djnofinasia.fulloffline;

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

public class Audio627813_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every action and broadcast name below; getActionPrefix exposes it so receivers can
	 * build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.";
	
	/**
	 * Private preferences file whose only entry, under STATUS_KEY, holds the name of the latest
	 * PlaylistStatus.
	 */
	private static final String PREFS_NAME = "com.sampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Used only when a load intent has no MAX_AGE extra; createLoadIntent always supplies 0
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String FILENAME = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so it outlives any one service instance while the process lives; a fresh load and a
	 * successful expand set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	
	/**
	 * Only ever set to true here, so once a cancel arrives, later load or expand intents handled
	 * by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio627813_PlaylistManager() {
		super("Audio627813_PlaylistManager");
		// Only the in-memory value; the preferences entry is not written until the first setStatus
		// call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the loader that is writing the file, so it is left
    	// alone; the expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if ((expander.isPending()) || (expander.isRunning())) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The worker queue is serial, so a cancel left to onHandleIntent would only run after
            // the load or expand it is meant to stop.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                
                // Deal with it NOW, rather than in onHandleIntent().
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, including a cancel, which is a no-op
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // This method executes in a queued way on a worker thread, so let's get started!
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
        	return;
        }
        
        final String action = intent.getAction();
        
        if (LOAD_ACTION.equals(action)) {   

            // Set before the filename is checked, so the persisted status reflects the request
            // even when it fails at once.
            setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(FILENAME);
        	long maxAge = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	// loadPlaylist performs the load on the same thread that onHandleIntent is executing on.
        	else {
        		Playlist playlist = loadPlaylist(filename, maxAge);
        		
                // Checked after the load returns and wins over any result, so a cancelled load
                // never replaces currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
                else if (playlist == null) {
                	// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and the
                	// status extra lets receivers tell these apart.
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra(STATUS, status.name());
        			broadcastIntent.putExtra(FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
        			broadcastIntent.putExtra(FILENAME, filename);
        			broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } 
        else if (EXPAND_ACTION.equals(action)) {
        	
            setStatus(PlaylistStatus.EXPANDING);
            // A null value means no playlist has been loaded or set, so there is nothing to
            // expand.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            String playlistId = oldPlaylist.id;
        	// All four resource extras must be supplied: a missing one defaults to 0, and
        	// getStringArray(0) throws Resources.NotFoundException.
        	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(FILENAME);
        	// An empty filename turns saving off, but a null filename with the flag set still
        	// reaches savePlaylist, which then reports ERROR_SAVING.
        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
        	
        	Playlist newPlaylist = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, oldPlaylist.id);
        		return;
        	}
        	else {
        		if (oldPlaylist != null) {
        			Resources resources = getResources();
        			if (resources != null) {
        				// Stored in the field before expanding, so a cancel arriving on the main
        				// thread can reach it mid-expansion.
        				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
        				if (expander != null) {
	        				String[] urls = resources.getStringArray(filesResId);
	        				String[] titles = resources.getStringArray(titlesResId);
	        				String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	        				// Copies the old playlist's source, type and version so the expanded
	        				// playlist keeps the same identity metadata.
	        				expander.sourceId = oldPlaylist.sourceId;
	        				expander.sourceName = oldPlaylist.sourceName;
                            expander.type = oldPlaylist.type;
                            expander.version = oldPlaylist.version;
	        				// Runs synchronously on the worker thread; a cancel issued during this
	        				// call shows up in the isCancelled check that follows.
	        				newPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
        				}
        			}
        		}
        	}
    
            // Tested before the result is used, so a cancelled expansion reaches neither
            // AudioService nor currentPlaylist.
            if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
            
        	if (newPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives the expanded playlist, which replaces the one it holds.
        		AudioService.onPlaylistExpanded(newPlaylist);
        		if (newPlaylist != null) {
        			Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = newPlaylist;
        			broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
        			broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		// Runs after the expanded broadcast, so the status moves EXPANDED, then SAVING,
        		// then SAVED or ERROR_SAVING.
        		if (saveAfterExpanding) {
        			savePlaylist(newPlaylist, filename);
        		}
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        }
        else if (SAVE_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(FILENAME);
        	// A null currentPlaylist or an empty or null filename makes savePlaylist report
        	// ERROR_SAVING.
        	savePlaylist(currentPlaylist, filename);
        } 
        else if (CANCEL_ACTION.equals(action)) {
        	// Already handled in onStartCommand().
        }
    }

    // Loads the playlist from the given file; returns null if it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
    	// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before the load, so age is measured from when the request started, not
        		// from when reading finished.
        		long millisSinceEpoch = System.currentTimeMillis();
        		
        		// Performs the load using the loader on this worker thread.
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// A file that is not a playlist fails without throwing.
        			if (loader.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return null;
        		}
        		
        		long age = millisSinceEpoch - loader.timestamp;
        		
        		// Check for stale playlist
        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
        			setStatus(PlaylistStatus.STALE);
        		}
        		// If we get here, the load was successful
        		else {
        			playlist = loader.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			// AudioService gets the playlist here, before onHandleIntent checks for
        			// cancellation.
        			AudioService.onPlaylistLoaded(playlist);
        		}
        	} catch (FileNotFoundException e) {
        		// This catch must stay ahead of the IOException one, since FileNotFoundException
        		// is a subclass and would otherwise be reported as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Any failed precondition falls through to the ERROR_SAVING path at the end.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field with one wrapping the playlist; because status is SAVING,
    		// onDestroy will not cancel it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
    			// Reached only when save returns without throwing; an IOException falls through to
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVED);
    			broadcastSaved(filename);
    			return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously on the worker thread, so getStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Stays UNKNOWN when no status has been written yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An explicit component intent; the 0 max age turns off the staleness check, so any readable
     * file is treated as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audio627813_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE, 0L);
		return intent;
    }
    
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Carries the current status name so receivers can tell error and cancel kinds apart; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
