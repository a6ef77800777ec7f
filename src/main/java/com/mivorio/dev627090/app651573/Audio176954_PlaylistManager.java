/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, reports each outcome as a broadcast, and writes every status change to a private
 * preferences file. A load reads a file through Playlist.PlaylistFile, rejects it when it is older
 * than a maximum age, and makes the result the shared static current playlist. An expand builds a
 * new playlist from that current playlist and four string-array resources, makes it current, and
 * can save it. A cancel intent is intercepted in onStartCommand, so it flags running work while
 * the worker thread is still busy. Static readers let other components query the stored status.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager service: loads, expands and saves playlists and records its status
// in a preferences file so that other components can read it.
// The current playlist is kept in a static field, so setCurrentPlaylist() and
// getCurrentPlaylist() set/get a static variable
public class Audio176954_PlaylistManager extends IntentService
{
	// Some system wide constants
	static final String PLAYLIST_MANAGER = "com.mivorio.dev627090.app651573.Audio176954.PlaylistManager";
	
	// Actions
	static final String ACTION_LOAD                			= PLAYLIST_MANAGER + ".action.LOAD"; 
	static final String ACTION_EXPAND            			= PLAYLIST_MANAGER + ".action.EXPAND"; 
	static final String ACTION_SAVE           				= PLAYLIST_MANAGER + ".action.SAVE"; 
	static final String ACTION_CANCEL          				= PLAYLIST_MANAGER + ".action.CANCEL"; 
	
	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED           = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED       = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED         = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED            = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR            			= PLAYLIST_MANAGER + ".broadcast.ERROR";
	
	// Extras
	static final String EXTRA_FILENAME               		= "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds, one day by default. A value of zero or less turns off the staleness
	 * check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS      		= "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four resource ids are read with getIntExtra defaulting to 0 and passed to
	 * Resources.getStringArray during an expand.
	 */
	static final String EXTRA_FILES_RES_ID     				= "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID    				= "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID       	= "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID        	= "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only by an expand, and only when the filename extra is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING    		= "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS             			= "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID    		        = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
	
	// Class fields
	private volatile Playlist.PlaylistFile store;
	/**
	 * Like store, it is kept in a field so that onStartCommand and onDestroy, which run on the
	 * main thread, can cancel work that the worker thread is doing.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is set on the main thread and read on the worker thread, hence volatile. Once it is
	 * set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * An in-memory copy of the last status written. onStartCommand and onDestroy check it so they
	 * do not cancel a save, and broadcastError sends it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static, so it outlives a service instance and is shared within the process. A
	 * successful load or expand replaces it.
	 */
	static private Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Sets the current playlist
	static void setCurrentPlaylist(Playlist p_playlist)
	{
		currentPlaylist = p_playlist;
	}
	
	// Status table: supports getting status from other components, e.g. activities
	private void updateStatus(final PlaylistStatus p_status)
	{
		// The field is set first, because broadcastError and the NOT_LOADED broadcast read it
		// right after this call.
		status = p_status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS",  status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows. A receiver that calls readStatus sees it.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper p_this)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = p_this.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper p_this)
	{
		return (readStatus(p_this) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller polling either check treats an
	 * expand as busy.
	 */
	static boolean isLoading(final ContextWrapper p_this)
	{
		PlaylistStatus status = readStatus(p_this);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper p_this)
	{
		PlaylistStatus status = readStatus(p_this);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Private methods
	// Loads the playlist from the given file; returns null if it is missing, stale,
	// cancelled or could not be read
	private Playlist loadPlaylist(final String p_filename, final long p_maxAgeMillisecs)
	{
		Playlist result = null;
		// Replacing the field lets onStartCommand and onDestroy cancel this particular load.
		store = new Playlist.PlaylistFile();
		
		if (store != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				
				store.load(this, p_filename);
				
				// On a cancel without a failure, the status stays LOADING. onHandleIntent then
				// detects store.isCancelled() and records CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed())
				{
					// result is null
					if (store.hasFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else 
				{
					// Example: with the default max age of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE and null is returned. A timestamp in the
					// future gives a negative age, which is also STALE.
					final long age = now - store.timestamp; 
					if (p_maxAgeMillisecs > 0L && (age < 0L || age > p_maxAgeMillisecs))
						updateStatus(PlaylistStatus.STALE);
					else
					{
						result = store.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}	

	private void savePlaylist(final Playlist p_playlist, final String p_filename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
		// the end.
		if (p_playlist != null && p_filename != null && !"".equals(p_filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// While the status is SAVING, onStartCommand and onDestroy leave this store alone, so
			// a write in progress is not cancelled.
			store = new Playlist.PlaylistFile(p_playlist);
			if (store != null)
			{
				try
				{
					store.save(this, p_filename);
					
					updateStatus(PlaylistStatus.SAVED);
					
					// Broadcast that we finished and explicitly specify the file saved to
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
						
						sendBroadcast(broadcastIntent);
					}
					
					// Returning here skips the error status and error broadcast below, which every
					// other path reaches.
					return ;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}	
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename, null);
	}
	
	private void broadcastError(final String p_filename, final String p_id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers learn which failure or cancellation happened from the status name, for example
		// ERROR_SAVING or CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (p_filename != null) 
			broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
		if (p_id != null) 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p_id);
		
		sendBroadcast(broadcastIntent);
	}
	
	public Audio176954_PlaylistManager()
	{
		super("Audio176954_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is allowed to finish, and only a load is asked to cancel. The expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			// If store is loading/decoding, ask it to cancel
			if (store != null && (store.isRunning() || store.isPending()))
			{
				store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		
		// If expander is busy, ask it to cancel
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent p_intent)
	{
		if (p_intent != null)
		{
			final String action = p_intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, which is one day.
				final long maxAgeMillisecs = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
		
				// A filename is required to load
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result. A cancelled load also
					// returns null, and it must report CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast that we finished and explicitly specify the file loaded from
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is set before the broadcast goes out, so receivers that
							// call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that we finished but failed and explicitly specify the file loaded from
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist recorded, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// An expand works on the playlist left by an earlier load or by
				// setCurrentPlaylist. Without one, it reports ERROR_EXPANDING with no id.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					// The id is kept so the error broadcast can name the source playlist.
					final String playlistId = sourcePlaylist.id;
					
					// Build the expanded playlist from the resource arrays
					Playlist expandedPlaylist = null;
					// All four extras must name string-array resources. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, and nothing here
					// catches it.
					final int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still passes this test.
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null)
					{
						final Resources rsrcs = getResources();
						if (rsrcs != null)
						{
							// The builder takes the source id and title, and the lines below copy
							// the remaining metadata so the expanded playlist keeps it.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								final String files[] = rsrcs.getStringArray(filesResId);
								final String titles[] = rsrcs.getStringArray(titlesResId);
								final String descriptions[] = rsrcs.getStringArray(descriptionsResId);
								final String types[] = rsrcs.getStringArray(typesResId);
			
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.link = sourcePlaylist.link;
								
								// The four arrays are handed to expand, and then build produces
								// the new playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation takes priority over a built result. A playlist built after a
					// cancel is therefore discarded rather than made current.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast that we finished and explicitly specify the id of the expanded playlist 
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Keep this playlist as the current one
							setCurrentPlaylist(expandedPlaylist);
							
							// The expand broadcast names the playlist by id, whereas load and save
							// name the file.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// And if user wants it then save it
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), p_intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	// Override onStartCommand() so that we can catch the cancel operation.
	@Override
	public int onStartCommand(final Intent p_intent, final int p_flags, final int p_startId)
	{
		if (p_intent != null)
		{
			final String action = p_intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread, so the flag is seen by an intent the worker is
				// already handling.
				cancelled = true;
				
				// A save in progress is never interrupted, matching the check in onDestroy.
				if (status != PlaylistStatus.SAVING && store != null)
				{
					store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}

				if (expander != null)
					expander.cancel();
				
				// Best to tell the service to stop
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included. It later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(p_intent, p_flags, p_startId);
	}
	
	
}
