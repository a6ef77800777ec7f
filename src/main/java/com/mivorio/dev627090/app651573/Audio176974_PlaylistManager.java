/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one Intent at a time, and
 * reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * through loadPlaylist and checks its age, EXPAND builds a new playlist from four string-array
 * resources starting from the static loadedPlaylist, and SAVE writes that static playlist through
 * savePlaylist. Every status change goes through setStatus, which commits it to SharedPreferences
 * so the static getStatus helpers can read it from other components. CANCEL acts in onStartCommand
 * on the main thread, while the worker may be busy, and onDestroy repeats that cancel but lets a
 * running save finish.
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

public class Audio176974_PlaylistManager extends IntentService {
    /**
     * setStatus writes to this preferences file and getStatus reads from it, so both must use the
     * same name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILE_NAME = "com.mivorio.dev627090.app651573.Audio176974.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true in onStartCommand and not reset in this class, so any LOAD or EXPAND
     * handled later by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the PlaylistFile of the current load or, after savePlaylist replaces it, of the
     * current save; the cancel paths check status SAVING so that a save is not cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so a loaded or expanded playlist outlives this service instance; LOAD and EXPAND
     * write it, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio176974_PlaylistManager() {
        super("Audio176974_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                // The load is asked to stop through its cancelMode field rather than a method
                // call.
                this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        // The expander is cancelled whatever the status, since the save it may lead to starts only
        // after expand returns.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours; loadPlaylist skips the age check entirely
                // when maxAge is zero or negative.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (loadFileName != null && !"".equals(loadFileName)) {
                    Playlist loadedPl = loadPlaylist(loadFileName, maxAge);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else if (loadedPl != null) {
                        if (loadedPl != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published in the static field before the broadcast,
                            // because the broadcast carries only the file name and receivers fetch
                            // the playlist through getLoadedPlaylist.
                            Audio176974_PlaylistManager.setLoadedPlaylist(loadedPl);
                            outIntent.putExtra(EXTRA_FILENAME, loadFileName);
                            sendBroadcast(outIntent);
                        }
                    } else {
                        // Here status holds what loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, and receivers read it from EXTRA_STATUS.
                        final Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, loadFileName);
                        sendBroadcast(outIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a prior successful LOAD or EXPAND; without one it ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist expandingPl = Audio176974_PlaylistManager.getLoadedPlaylist();
                if (expandingPl != null) {
                    final String playlistId = expandingPl.id;
                    // All four extras must name string-array resources, because each id, including
                    // the default 0, is passed to getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null filename passes this test because "".equals(null) is
                    // false, so the flag is read, and savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expandedPl = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPl.id);
                    } else if (expandingPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it from the main thread.
                            expander = new Playlist.PlaylistBuilder(expandingPl.id, expandingPl.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                // Id and title go through the constructor; these four fields are
                                // copied from the source playlist after construction.
                                expander.artist = expandingPl.artist;
                                expander.album = expandingPl.album;
                                expander.imageUrl = expandingPl.imageUrl;
                                expander.genre = expandingPl.genre;
                                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with LOAD, a cancelled builder wins over any built playlist and reports
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPl != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            Audio176974_PlaylistManager.setLoadedPlaylist(expandedPl);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            sendBroadcast(outIntent);
                        }
                        // The save starts after the EXPANDED broadcast, moving the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPl, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing playlist or file name is not checked here; savePlaylist turns either
                // into ERROR_SAVING and an error broadcast.
                this.savePlaylist(Audio176974_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, so a CANCEL
        // reaches work already running instead of waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which applies the same cancel to loader and
                // expander once more.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.CANCEL";

    static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Reads the last committed status, or UNKNOWN when none has been stored; values are written
     * only by setStatus via name(), so valueOf gets a known constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(Audio176974_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(Audio176974_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isSaving, so during an expand both helpers return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the file loads and its timestamp falls within maxAge; otherwise
     * it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Stop if loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load leaves status at LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;
                // For example, maxAge 86400000 and a file written two hours ago give age 7200000,
                // which is FRESH; a timestamp later than now gives a negative age, which is STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    // The FRESH status is set even when toPlaylist returns null.
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ieo) {
                ieo.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Starts true and turns false only on a null playlist, an empty or null file name, or an
        // IOException from save.
        boolean saved = true;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field used for loading; onDestroy and cancel leave this save to finish.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
        }
        // Both outcomes broadcast, so a caller always hears back from a SAVE or a save after
        // expanding.
        if (saved) {
            final Intent outIntent = new Intent();
            outIntent.setAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(outIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first for the in-process checks; commit then writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so callers set it first; file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            outIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(outIntent);
    }
}
