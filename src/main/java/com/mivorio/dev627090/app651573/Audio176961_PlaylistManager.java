/*
 * Background service that loads, expands and saves one shared playlist, handling queued requests
 * one at a time and reporting each outcome as a broadcast. The intent action picks LOAD, EXPAND,
 * SAVE or CANCEL; LOAD and EXPAND replace the static current playlist, which EXPAND and SAVE then
 * read. Every step writes a PlaylistStatus both to a field and to shared preferences, so other
 * code can query progress through the static helpers without holding a reference to the service.
 * CANCEL is acted on in onStartCommand before the intent is queued, by setting flags that the
 * worker checks after loading or expansion returns.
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

public class Audio176961_PlaylistManager extends IntentService {
	
	//Static Members
	private static Playlist currentPlaylist;
	
	//Static Methods
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance and is visible to any code in the
		// process; only a successful LOAD or EXPAND replaces it.
		return currentPlaylist;
	}
	
	@SuppressWarnings("unused")
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status was ever stored; a stored name that isn't a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		// The preferences name and key must match the ones setStatus writes, or this always reads
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio176961_PlaylistManager.getStoredStatus(context);
		// True only while EXPANDING is the last status persisted, which lasts from the start of an
		// EXPAND request until its outcome is written.
		return (status == PlaylistStatus.EXPANDING);
	}

	@SuppressWarnings("unused")	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio176961_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	@SuppressWarnings("unused")	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio176961_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	//Constructors
	public Audio176961_PlaylistManager() {
		//Call superclass constructor
		super("Audio176961_PlaylistManager");
	}
	
	//Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are shared between the worker thread in onHandleIntent and the main thread in
	 * onStartCommand and onDestroy, hence volatile; the cancel paths use them to reach whatever
	 * load, save or expansion is running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	//Private Methods
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// Returns a playlist only for a fresh file; every other outcome returns null with the
		// reason left in status (NOT_FOUND, ERROR_LOADING or STALE), except a cancelled read,
		// which leaves status as the caller set it.
		Playlist newPlaylist = null;
		
		//Create a PlaylistFile
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before reading, so the time spent loading doesn't count toward the
				// file's age.
				long nowMilliSecs = System.currentTimeMillis();
				
				//Read the playlist file
				playlistFile.load(this, fileName);

				//Stop if reading was cancelled or failed
				if (playlistFile.isCancelled()) return newPlaylist;
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return newPlaylist;
				}
				
				//Check the file isn't too old
            	long ageMilliSecs = nowMilliSecs - playlistFile.timestamp;
            	// A max age of zero or less turns the check off. With the default of 86,400,000
            	// ms, a file written 2 hours ago has age 7,200,000 and is FRESH; one written 30
            	// hours ago, or stamped in the future so its age is negative, is STALE.
            	if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
	            	//Create the playlist
	            	newPlaylist = playlistFile.toPlaylist(this);
	            	
	            	//Update Status
	            	setStatus(PlaylistStatus.FRESH);
	            }
            	else {
            		//Update status
                	setStatus(PlaylistStatus.STALE);
            	} 			    			
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
		    	//Stack trace to LogCat
				e.printStackTrace();
				
				//Update status
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or an empty file name is reported at once as ERROR_SAVING, without
		// creating a PlaylistFile.
		if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
			return;
		}
        
    	//Update status
    	setStatus(PlaylistStatus.SAVING);  
    	
        //Create a PlaylistFile
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
        	try {
        		//Save the file
        		playlistFile.save(this, fileName);
        		
            	//Update status
            	setStatus(PlaylistStatus.SAVED);    

            	//Create and send the broadcast
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
            	sendBroadcast(broadcastIntent);
            	return;
        	}
        	catch (IOException e) {
            	//Stack trace to LogCat
                e.printStackTrace();
			}
        	
        	//Update status
        	setStatus(PlaylistStatus.ERROR_SAVING);    	
        	broadcastError(fileName, null);
        }
	}

	/**
	 * commit() writes synchronously, so each transition is stored before the next step runs and
	 * getStoredStatus sees the transitions in order.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		//Set the local status
		status = newStatus;
		
		//Store the status
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; the file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
    	//Create and send the broadcast
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null)	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
    	if (playlistId != null)	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
    	//Call superclass onCreate
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//Request the playlist file handling to be cancelled
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
	    	// A save in progress is left to finish, while a running or pending load is only
	    	// flagged to cancel here.
	    	if (playlistFile.isRunning() || playlistFile.isPending()) {
	    		playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	    	}
		}
		
		//Request the playlist expansion to be cancelled
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
    	//Call superclass onDestroy
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//Get the passed intent
		if (intent != null) {
	        // Runs on the IntentService worker thread, one intent at a time in arrival order.
	        final String action = intent.getAction();
	        if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.LOAD".equals(action)) {
	            //Update the status to LOADING
	            setStatus(PlaylistStatus.LOADING);
	            
	            //Get the filename and max age
	            String fileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
	            // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
	            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
	            // A null or empty name fails before any file access, with no file name in the
	            // error broadcast.
	            if (fileName == null || "".equals(fileName)) {
	            	//Update the status to ERROR_LOADING
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	            	return;
	            }
	
	            //Load the playlist
	            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
	            
	            // Cancellation is checked from all three sources after loading returns, so a
	            // CANCEL that arrives mid-load overrides any result and is reported as
	            // CANCELLED_LOADING.
	            if (!cancelled && 
	            		(playlistFile == null || !playlistFile.isCancelled()) && 
	            		(playlistExpander == null || !playlistExpander.isCancelled())) {
			        if (playlist != null) {
			        	//Broadcast a successfully created playlist
			            if (playlist != null) {
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Stored before broadcasting, so a receiver that calls
			            	// getCurrentPlaylist gets the new playlist.
			            	currentPlaylist = playlist;
			            	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
			            	sendBroadcast(broadcastIntent);	            	
			            }
			        }
			        else { //playlist == null
			        	//Create and send an broadcast
			        	Intent broadcastIntent = new Intent();
			        	// A stale, missing or unreadable file ends here; the STATUS extra says
			        	// which of these it was.
			        	broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");				        	
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
			        	sendBroadcast(broadcastIntent);    	
			        }
	            }
	            else {
	            	//Update the status to CANCELLED_LOADING
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(fileName, null);
	            }
	        }
	        else if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.EXPAND".equals(action)) {
	        	//Update the status to EXPANDING
	        	setStatus(PlaylistStatus.EXPANDING);
	
	        	//Check the current playlist is valid
	        	Playlist sourcePlaylist = currentPlaylist;
	        	// Works from a local reference, so this expansion keeps the same source even if
	        	// currentPlaylist is replaced meanwhile.
	        	if (sourcePlaylist == null) {
	            	//Update the status to ERROR_EXPANDING
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);	            	
	            	broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = sourcePlaylist.id;
	        	
				//Create the playlist
				Playlist newPlaylist = null;
				// The four resource ids name string arrays; each one defaults to 0 when its extra
				// is absent.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null file name passes this test, so the flag is still read; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!("".equals(fileName))) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	            	
				}
				
				//Expand the current playlist
				if (cancelled) {
					//Update the status to CANCELLED_EXPANDING
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						//Create the new playlist
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						// The expander is kept in a field, so CANCEL or onDestroy can cancel it
						// while expand runs.
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							//Ensure the new playlist is set up the same as the old one
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.album = sourcePlaylist.album;
							playlistExpander.genre = sourcePlaylist.genre;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							
							//Expand the new playlist
							newPlaylist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

	            // Cancellation is checked before the result, so an expansion cancelled part-way
	            // reports CANCELLED_EXPANDING even if build returned a playlist.
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	//Update the status to CANCELLED_EXPANDING
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	            else if (newPlaylist != null) {
					//Update the status
	            	setStatus(PlaylistStatus.EXPANDED);	
			        	
		        	//Broadcast a successfully created playlist
		            if (newPlaylist != null) {			            	
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Replaces the shared playlist before the broadcast, so receivers and any
		            	// later SAVE see the expanded version.
		            	currentPlaylist = newPlaylist;
		            	broadcastIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);	            	
			            sendBroadcast(broadcastIntent);	            	
		            }			
		            
		            // Saving starts only after EXPANDED is broadcast, and moves the status on to
		            // SAVING and then to SAVED or ERROR_SAVING.
		            if (saveAfterExpanding) {
		            	this.savePlaylist(newPlaylist, fileName);
		            }
	            }        
	            else {
	            	//Update the status
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);	            	
		            broadcastError(null, playlistId);
	            }
	        }	        
	        else if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.SAVE".equals(action)) {
	        	//Update the status to SAVING
	        	setStatus(PlaylistStatus.SAVING);
	        	
				//Save the playlist
	        	this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME"));
	        } 
	        else if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.CANCEL".equals(action)) {
	        	//Cancelling is handled in onStartCommand
	        }
		}
	}	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier request; the CANCEL intent is then queued
	 * anyway, and onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();	        
	        if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.CANCEL".equals(action)) {
	        	//Flag that we want to cancel the current playlist
	        	cancelled = true;
	        	
	    		//Request the playlist file handling to be cancelled
	    		if (status != PlaylistStatus.SAVING && playlistFile != null) {
    		    	// A save in progress is not cancelled, so its file write completes.
    		    	playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	    		}
	    		
	    		//Request the playlist expansion to be cancelled
	    		if (playlistExpander != null) {
	    			// onHandleIntent checks the expander's isCancelled only after expand and build
	    			// return.
	    			playlistExpander.cancel();
	    		}
	        	
	        	//Stop the service
	    		this.stopSelf();
	        }
		}
		
		//Call the superclass onStartCommand
		return super.onStartCommand(intent, flags, startId);
	}	
}
