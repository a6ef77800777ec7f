/*
 * Runs playlist load, expand and save requests on a background worker thread, reports each outcome
 * as a broadcast, and records a status value in shared preferences. LOAD, EXPAND and SAVE intents
 * are handled one at a time in onHandleIntent. CANCEL is caught first in onStartCommand on the
 * main thread, so it can flag and stop the loader or expander that the worker thread is using.
 * Loaded or expanded playlists go into a static field that other code reads through
 * getCurrentPlaylist. EXPAND reads that same field, so it needs a prior LOAD or setCurrentPlaylist
 * call. The static status helpers read the persisted status from any ContextWrapper.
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

public class Audio176971_PlaylistManager extends IntentService {

    /**
     * Names the shared-preferences file that both setStatus and getStatus open, so both must use
     * this same constant or readers will not see the writes.
     */
    private static final String CLASS_PREFIX = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * onHandleIntent and onStartCommand compare the incoming action with equals, so an intent
     * whose action matches none of these is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. NOT_LOADED and ERROR also carry the status
     * name under EXTRA_STATUS so receivers can tell why.
     */
    private static final String BC_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = "com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by senders of the action intents and by receivers of the broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are volatile because the worker thread replaces them while onStartCommand and
     * onDestroy read them on the main thread. The same loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    // singleton, cache
    private static Playlist currentPlaylist = null;
    
    /**
     * Mirrors the last value written by setStatus. The cancel paths check it for SAVING so that an
     * in-progress save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset to false in this class, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    public Audio176971_PlaylistManager() {
        // The string passed to IntentService names its worker thread.
        super("Audio176971_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // any cleanup
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
            final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename != null) && !"".equals(filename)) {
                playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked after the load returns and takes priority, so a playlist
                // that arrived after a CANCEL is dropped and never stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent pIntent = new Intent();
                            pIntent.setAction(BC_PLAYLIST_LOADED);
                            pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            pIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(pIntent);
                        }
                    } else {
                        // A null result leaves the status loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), and that name goes out with the broadcast.
                        Intent pIntent = new Intent();
                        pIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pIntent.putExtra(EXTRA_STATUS, status.name());
                        pIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(pIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename = null;
            boolean do_save = false;
            // EXPAND always starts from the cached playlist. When nothing is cached, the request
            // ends with ERROR_EXPANDING and no playlist id.
            Playlist source = currentPlaylist;
            Playlist result = null;
            String playlist_id = null;
            if (source != null) {
                playlist_id = source.id;
                // All four resource ids default to 0 when the extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    do_save = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                } else {
                    if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder gets the source's id and title here. Its description,
                            // imageUrl, author and link are copied below, and expand receives the
                            // four resource arrays in the order files, titles, descriptions,
                            // types.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] types = null;
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                types = res.getStringArray(typesResId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.link = source.link;
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // The expander's cancel state is checked before the result, so a cancelled
                // expansion reports CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // broadcast completion
                    if (result != null) {
                        Intent pIntent = new Intent();
                        pIntent.setAction(BC_PLAYLIST_EXPANDED);
                        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the cache before the EXPANDED broadcast.
                        // The optional save runs afterwards on the same worker thread and sends
                        // its own SAVED or ERROR broadcast.
                        setCurrentPlaylist(result);
                        pIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(pIntent);
                    }
                    if (do_save) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is cached at the moment this intent is handled. With nothing cached,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
        }
    }
    
    /**
     * This runs on the main thread as each intent arrives, before it is queued. That lets CANCEL
     * act on work already running on the worker thread. Every intent, CANCEL included, is still
     * handed to super.onStartCommand to be queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Reads the file and returns a playlist only if it is fresh. Example: with a 86400000 ms limit
     * and a file timestamp 90000000 ms older than now, age exceeds the limit, so the status
     * becomes STALE and null is returned. A timestamp in the future also counts as stale, and a
     * limit of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist result = null;
        long now = 0L;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken just before the load, so the age does not include the time
                // spent reading the file.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.timestamp;
                    if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// err is cleared only after save returns. A null playlist, a null or empty filename, or an
    	// IOException therefore each end in ERROR_SAVING and an error broadcast that carries the
    	// filename if it is not null.
    	boolean err = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces loader; a later CANCEL or onDestroy leaves this save to finish.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader == null) {
    			return;
    		}
            try {
            	loader.save(this, filename);
            	err = false;
                setStatus(PlaylistStatus.SAVED);
                // broadcast completion
                Intent bIntent = new Intent();
                bIntent.setAction(BC_PLAYLIST_SAVED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}
    	if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    /**
     * The broadcast reads the status field, so callers set the final status before calling this
     * method.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent bIntent = new Intent();
        bIntent.setAction(BC_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(bIntent);
    }

    /**
     * Every transition is written with commit, which writes synchronously on the calling thread.
     * Other components can then read it through getStatus without talking to the service.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        // also, save status to preferences
        SharedPreferences settings = getSharedPreferences(CLASS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(CLASS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Like the two helpers below, this reflects the last status persisted, not whether the service
     * is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

}
