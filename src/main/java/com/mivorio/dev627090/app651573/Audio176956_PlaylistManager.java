/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, choosing the
 * job from the incoming intent's action and reporting each outcome by broadcast. Every state
 * change goes through setStatus, which keeps a PlaylistStatus in a field and also in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. A
 * playlist that is loaded or expanded is put in the static currentPlaylist, and EXPAND and SAVE
 * read it from there, so a load or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, and the worker sees it through volatile fields.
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

public class Audio176956_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the STATUS key, so the last status survives after this
     * service instance is gone.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.action.SAVE";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176956.PlaylistManager.action.CANCEL";

    /**
     * 86,400,000 ms, which fits in an int. It is the age limit LOAD uses when the intent gives
     * none.
     */
    private static final int MILLISECS_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand. Nothing in this class clears it, so it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared by LOAD, EXPAND, SAVE
     * and outside callers.
     */
    private static Playlist currentPlaylist;

    public Audio176956_PlaylistManager() {
        super("Audio176956_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key yet. Any other value is a
     * name written by setStatus and is parsed back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded without failure or cancellation and is young
     * enough, and returns null otherwise. Example: a file saved 30 minutes ago has an age of
     * 1,800,000, which is at most 86,400,000, so it becomes FRESH. A maxAge of 0 or less skips the
     * age check. A negative age, meaning a timestamp in the future, counts as STALE. On
     * cancellation the status is left at LOADING, and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {

            try {

                // The clock is read before loading, so the time the load takes is not added to the
                // file's age.
                long timeNow = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {

                    long age = timeNow - this.playlistFile.timestamp;
                    if ((maxAge <= 0L) || ((age >= 0) && (age <= maxAge))) {
                        result = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (!this.playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;

    }

    /**
     * The field is written first for the in-process checks in onStartCommand and onDestroy. commit
     * writes synchronously, so pollers see the new status before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {

                prefsEdit.putString(STATUS, status.name());
                prefsEdit.commit();

            }

        }

    }

    /**
     * The current status name goes in the intent so receivers can tell the cause apart, which
     * means setStatus must be called before this. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);

    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast
     * without touching any file. Otherwise the result is SAVED with a saved broadcast, or
     * ERROR_SAVING when save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // While the status is SAVING, onStartCommand and onDestroy leave playlistFile alone,
            // so a write in progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile != null) {
                try {
                    // keeps the IOException handler valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancels a pending or running load through cancelMode, but not during a save, and cancels
        // any active expander before the service goes away.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();

    }

    /**
     * IntentService hands over queued intents one at a time on a single worker thread, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. A caller passing 0 or a negative value turns off the
                // freshness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);

                if ((filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so receivers calling getCurrentPlaylist
                            // get this playlist.
                            Audio176956_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);

                        }

                    } else {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist. With no earlier load or
                // setCurrentPlaylist it ends as ERROR_EXPANDING.
                Playlist playlist = Audio176956_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    // The id is kept before the playlist variable is reassigned or nulled, so the
                    // error broadcasts below can still name the playlist.
                    final String playlistId = playlist.id;

                    // All four array resource ids must be supplied. A missing extra becomes 0,
                    // which is then passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save happens only when requested and the filename is not the empty string. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {

                        if (playlist == null) {
                            playlist = null;
                        } else {

                            Resources resources = getResources();

                            if (resources == null) {
                                playlist = null;
                            } else {

                                // create an expander for this playlist:
                                this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if (this.playlistExpander == null) {
                                    playlist = null;
                                } else {

                                    // get arrays of string args from resource ids:
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // copy the playlist's settings to the expander
                                    this.playlistExpander.artist = playlist.artist;
                                    this.playlistExpander.album = playlist.album;
                                    this.playlistExpander.genre = playlist.genre;
                                    this.playlistExpander.imageUrl = playlist.imageUrl;

                                    // expand the playlist:
                                    playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so an expander cancelled in flight reports
                    // CANCELLED_EXPANDING rather than a generic expansion error.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a following SAVE or a receiver sees the expanded version.
                            Audio176956_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);

                        }

                        // if requested, save the expanded playlist
                        if (saveAfterExpanding) {
                            // Runs in the same worker pass, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    }

                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING on
                // bad input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio176956_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits in a queue,
     * so CANCEL can reach work already in progress. It sets the flag, cancels the file unless a
     * save is running, cancels the expander and stops the service. The intent is still passed to
     * super, which queues it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
                this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);

    }

}
