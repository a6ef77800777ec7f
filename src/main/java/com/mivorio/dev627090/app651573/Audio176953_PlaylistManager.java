/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each status change is also saved in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Playlists that load or expand successfully are kept in the static currentPlaylist, which EXPAND
 * uses as its source and SAVE writes out, so both need an earlier LOAD or setCurrentPlaylist. A
 * CANCEL intent is handled in onStartCommand, which sets a flag, marks the current work for
 * cancellation and stops the service; onDestroy cancels the same work.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio176953_PlaylistManager extends IntentService {
	/**
	 * File object of the latest load or save, replaced on each call. onStartCommand and onDestroy
	 * read it on the main thread while the worker thread writes it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile store;
	/**
	 * Builder of the latest EXPAND, kept so that CANCEL or onDestroy can cancel it while expand
	 * runs.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus; the cancel paths check it so that a
	 * save in progress is not interrupted.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent. No code here resets it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance; successful LOAD and EXPAND replace it.
	 */
	static private Playlist currentPlaylist;
	
	public Audio176953_PlaylistManager() {
		super("Audio176953_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio176953_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns the status last saved by setStatus, or UNKNOWN when there are no preferences or no
	 * STATUS key. Enum valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager",MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Returns the Playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in status (STALE, ERROR_LOADING or NOT_FOUND). A cancelled load sets no
	 * status here. Example: with maxAge 86400000 and a file stamped 90000000 ms before now, the
	 * age exceeds maxAge and the result is STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName,long maxAge) {
		Playlist playlist = null;

		store = new Playlist.PlaylistFile();

		if (store != null) {
			try {
				// now is taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis(); 

				store.load(this,playlistFileName);
				
				// Only reads the playlist when the load was not cancelled and reported no error.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = (now - store.timestamp);
					
					// A maxAge of zero or less turns the age check off; a negative age, from a
					// timestamp later than now, counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist,String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistFile(playlist);

			if (store == null) {
				return;
			}
			try {
				store.save(this,playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",playlistFileName);
				sendBroadcast(broadcastIntent);

				// Returning here skips the error path below, which every other route reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName,null);
	}

	/**
	 * commit writes synchronously, so the new value is stored before this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager",MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts ERROR with the current status name, plus the file name or playlist ID when given;
	 * callers set the failure status first so that the extra reports it.
	 */
	private void broadcastError(String playlistFileName,String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS",status.name());

		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",playlistFileName);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID",playlistID);
		}

		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save runs the store is left to finish, and only load work is cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each action branch first sets a status that shows the work in progress, so readStatus
	 * reports it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final Playlist loadedPlaylist;
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAge = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
		        // A missing or empty file name fails at once, without creating a store.
		        if (playlistFileName != null && !"".equals(playlistFileName)) {
					loadedPlaylist = loadPlaylist(playlistFileName,maxAge);

					// A cancelled store is treated as cancelled here, as is a set cancel flag or a
					// cancelled expander.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName,null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers can fetch it through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
	
							broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",playlistFileName);
	
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without cancellation carries the status loadPlaylist set,
						// so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS",status.name());
						broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",playlistFileName);
						
						sendBroadcast(broadcastIntent);
					}
		        } else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(playlistFileName,null);
		        }
			} else if ("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The source is captured once, so a later setCurrentPlaylist does not change it
				// partway through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				final Playlist expandedPlaylist;
				String playlistID = null;

				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;

					final int filesResID = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",0);
					final int desriptionsResID = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	
					final Resources resources;
		
					String fileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
					
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag; a null name
					// passes this check, but savePlaylist then turns it into ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
		
					// A CANCEL received earlier skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,sourcePlaylist.id);
						expandedPlaylist = null;
					} else if (sourcePlaylist == null || (resources = this.getResources()) == null || (expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,sourcePlaylist.title)) == null) {
			    		expandedPlaylist = null;
					} else {
						String[]
								files = resources.getStringArray(filesResID),
								titles = resources.getStringArray(titlesResID),
								descriptions = resources.getStringArray(desriptionsResID),
								trackTypes = resources.getStringArray(trackTypesResID);
						
						// Metadata that the resource arrays do not supply is copied from the
						// source onto the builder before expansion.
						expander.timestamp = sourcePlaylist.timestamp;
						expander.playlistMode = sourcePlaylist.playlistMode;
						expander.sortOrder = sourcePlaylist.sortOrder;
						expander.extra = sourcePlaylist.extra;
						expandedPlaylist = expander
								.expand(files,titles,descriptions,trackTypes)
								.build();
					}
	
					// If the builder was cancelled during expand, the result is dropped and the
					// outcome is reported as cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// As in LOAD, currentPlaylist is replaced before the broadcast.
							currentPlaylist = expandedPlaylist;
		
							broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
		
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				} else {
					// With no current playlist nothing can be expanded; playlistID is still null,
					// so the error carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistID);
				}
			} else if ("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING at once stops the cancel paths from touching the store from here
				// on, even before savePlaylist checks its input.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
				savePlaylist(currentPlaylist,playlistFileName);
			} else if ("com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev627090.app651573.Audio176953.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (PlaylistStatus.SAVING != status && store != null) {
    			store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    		}

			if (expander != null) {
				expander.cancel();
			}
	
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
