/*
 * Runs playlist work on a single background worker, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age. EXPAND builds the current playlist's tracks from four
 * string-array resources and can then save the result. SAVE writes the current playlist to a file.
 * Each step records its progress through setStatus, both in a field and in shared preferences, so
 * other components can poll it with the static readers. Each outcome is announced by a broadcast,
 * and the resulting playlist is handed over through the static currentPlaylist, while CANCEL is
 * caught on arrival in onStartCommand.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background.
public class Audio176955_PlaylistManager extends IntentService {
	// action constants
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.action.CANCEL";
	
	// extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";	
	
	// broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176955.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread; volatile lets each side see the other's writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared on this instance, so any intent handled afterwards also sees
	 * a cancel.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Static, so the playlist outlives the service instance; LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	// Gets the status last saved in the shared preferences, which may be out of date.
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus statusCopy = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176955.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			statusCopy = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 		return statusCopy;
	}
	
	/**
	 * Because the status lives in preferences, these checks need no running service, and a value
	 * written by an interrupted run keeps being read until setStatus writes again.
	 */
	static boolean isExpanding(ContextWrapper ctxt) { 
		PlaylistStatus statusCopy = readStatus(ctxt);
		return (statusCopy == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus statusCopy = readStatus(ctxt);
		return (statusCopy == PlaylistStatus.LOADING || statusCopy == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus statusCopy = readStatus(ctxt);
		return statusCopy == PlaylistStatus.SAVING || statusCopy == PlaylistStatus.EXPANDING;
	}
	
	public Audio176955_PlaylistManager() {
		super("Audio176955_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only other file work is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (playlistBuilder != null && 
				(playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on arrival instead of waiting behind the running intent; it
			// is still queued, but onHandleIntent ignores it because no branch matches.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (status != PlaylistStatus.SAVING && playlistFile != null)
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylistFile(filename, maxAge);
					// The cancel checks come first, so a cancel wins over any partial result; a
					// cancelled load returns null and ends as CANCELLED_LOADING.
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// load successful
						if (p != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					} else {
						// load failed
						final Intent resultIntent = new Intent();
						// This branch also covers a file that was found but stale, so EXTRA_STATUS
						// (STALE, NOT_FOUND or ERROR_LOADING) tells listeners which case happened.
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it
				// ends as ERROR_EXPANDING and the broadcast carries no id.
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					String playlistId = p.id;
					// A missing id reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here, so callers must
					// supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean shouldSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelRequested) {
						// cancelled before starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder goes into the field before expand runs so that a CANCEL
							// on the main thread can stop it; only tracks come from the arrays,
							// and the metadata is copied from the current playlist.
							playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.title);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descr = resources.getStringArray(descrResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = p.description;
								playlistBuilder.album = p.album;
								playlistBuilder.artist = p.artist;
								playlistBuilder.genre = p.genre;
								expanded = playlistBuilder.expand(files, titles, descr, 
										trackTypes).build();
							}
						}
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							// expanding was ok
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expanded);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);		
								sendBroadcast(resultIntent);
							}
							// EXPANDED is broadcast before the save starts; the save then sends
							// its own SAVED or ERROR broadcast.
							if (shouldSave) {
								// save the expanded playlist
								savePlaylist(expanded, filename);
							}
						} else {
							// playlist is null - something went wrong
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh;
	 * every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A load that was cancelled but did not fail sets no status here, leaving LOADING
				// for onHandleIntent to turn into CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// cached playlist loaded - check age
					long age = now - playlistFile.timestamp;
					// A maxAge of 0 or less disables the check. With the one-day default, a file
					// stamped 36 hours ago gives age 129600000 > 86400000 and is STALE; a future
					// timestamp gives a negative age and is STALE too.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						p = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so that a missing file reads as NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return p;
	}
	
	/**
	 * Only a successful write returns early; a null playlist, an empty or null filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);			
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it; commit writes the preferences
		// before returning.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176955.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so setStatus must run before this call, and every caller does so.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(resultIntent);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(resultIntent);
	}
}
