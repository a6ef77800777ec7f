/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through broadcasts. LOAD, EXPAND and SAVE are dispatched in
 * onHandleIntent. CANCEL acts in onStartCommand on the main thread, so it can reach a job that is
 * already running. A loaded or expanded playlist is held in a static field that EXPAND and SAVE
 * both read, so a LOAD must succeed, or setCurrentPlaylist be called, before either can work.
 * Every status change is also written to a private SharedPreferences file, which the static
 * isLoading, isSaving and isExpanding helpers read back from any context.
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

public class Audio176976_PlaylistManager extends IntentService {

	/**
	 * Request actions: CANCEL is acted on in onStartCommand, and the other three are handled in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, each broadcast with CATEGORY_DEFAULT; the error and not-loaded broadcasts
	 * also carry EXTRA_STATUS set to the PlaylistStatus name.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";

	/**
	 * Ids of string-array resources that EXPAND reads; each defaults to 0 when the extra is
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Maximum playlist age for LOAD, defaulting to 86,400,000 ms (one day); a value of 0 or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the current load or save; cancelling sets its cancelMode instead of
     * interrupting the thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request; once true, this instance reports LOAD and EXPAND requests as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue
     * drains.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the file loaded without being cancelled or failing and is not
     * stale; otherwise returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled load returns null and leaves the status at LOADING. The clock is read before load,
     * so time spent loading does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
					long lastWrittenTime = loader.timestamp;
					long playlistAge = currentTime - lastWrittenTime;
					// With maxAgeMillis 86,400,000 and a file written 90,000,000 ms before
					// currentTime, the age exceeds the limit and the result is STALE; a negative
					// age, meaning a timestamp later than now, is also treated as stale.
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a fresh PlaylistFile and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        setStatus(PlaylistStatus.SAVING);
        // A new PlaylistFile replaces loader; a later cancel or onDestroy leaves the save to finish.
        loader = new Playlist.PlaylistFile(playlist);

        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the error path below, which is reached only when the save
                // threw.
                return;

            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so loadStatus called from another component sees the new value
     * as soon as this returns; blocking is acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Reads the status field, so callers must call setStatus before this to send the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusStr);
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expansion may end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio176976_PlaylistManager() {
        super("Audio176976_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load is cancelled but a save is not, so a save in progress can finish writing its
		// file. This runs before super.onDestroy, which stops the worker thread.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Loads the specified playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);


                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The result is dropped if a CANCEL request arrived, or if either worker reports
                // that it was cancelled.
                if(! cancelled && ! (loader != null && loader.isCancelled()) && ! (expander != null && expander.isCancelled())) {
                    if(playlist != null) {
                        if(playlist != null) {
                            // Broadcast a result so that any receivers know which playlist is loaded.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                    	// Send an intent to indicate that the playlist was not loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here gives the reason, such as STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            // Expands the current playlist and optionally saves the result
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field, which is why the expanded result is later
                // assigned through the class name.
                Playlist currentPlaylist =  getCurrentPlaylist();
                if(currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename still passes this
                    // check, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);

					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the current id and title, and the lines below
								// copy author, genre, album and imageUrl across, so only the track
								// lists come from the resources.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									expander.album = currentPlaylist.album;
									expander.imageUrl = currentPlaylist.imageUrl;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            // Broadcast a result so that any receivers know which playlist is expanded.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio176976_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save follows the EXPANDED broadcast, taking the status through
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // Saves the current playlist
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets its own status as well; this earlier call marks the request as
                // started before its input is checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a job the
	 * worker thread is still running. The intent is still passed to super, so CANCEL is also
	 * queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A save in progress is left to finish, as in onDestroy.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even while other requests are
				// still queued, and onDestroy then cancels any remaining work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
