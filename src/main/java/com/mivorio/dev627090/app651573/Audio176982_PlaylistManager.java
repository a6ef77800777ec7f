/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records its progress through setStatus, which
 * keeps the volatile field and a shared-preferences entry in step; the static helpers read that
 * entry from other components. A successful load or expand replaces the static current playlist
 * before its broadcast goes out, and save and expand work from that playlist. A cancel request
 * arrives through onStartCommand on the main thread and sets flags that the worker thread checks
 * after each long step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results by broadcast.
 */
public class Audio176982_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and can be read by other components through
     * getCurrentPlaylist; only a successful load or expand replaces it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to set its cancel mode.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Set during an expand so that a cancel on the main thread can reach the running builder.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand; onHandleIntent checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extras used by ACTION_EXPAND:
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private shared-preferences file that holds the persisted status.
     */
    private static final String PREF_KEY = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.ERROR";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio176982_PlaylistManager() {
        super("Audio176982_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The status is kept in shared preferences so that other components can read it.
    static PlaylistStatus readStatus(ContextWrapper app){
        // If the key is absent the result stays UNKNOWN; a stored value comes from setStatus via
        // name(), so valueOf maps it back to the same constant.
        SharedPreferences prefs=app.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        PlaylistStatus r=PlaylistStatus.UNKNOWN;
        if (prefs!=null && prefs.contains(PREF_KEY_STATUS))
            r=PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return r;
    }
    static boolean isExpanding(ContextWrapper app){
        return readStatus(app)== PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper app){
        PlaylistStatus rslt= readStatus(app);
        return rslt== PlaylistStatus.LOADING || rslt== PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper app){
        PlaylistStatus rslt= readStatus(app);
        return rslt== PlaylistStatus.SAVING || rslt== PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, and otherwise null, leaving
     * the status as STALE, NOT_FOUND, ERROR_LOADING, or unchanged when the load was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long stalenessTooLong) { //stalenessTooLong is the maximum age in milliseconds

        Playlist r=null;
        // Assigned to the field before loading so a cancel arriving mid-load can set this object's
        // cancel mode.
        storage=new Playlist.PlaylistFile();
        if (storage!=null)
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                long tm= System.currentTimeMillis();
                storage.load(this, fileName);
                // When storage is cancelled, status stays LOADING, when it failed it becomes
                // ERROR_LOADING, and null is returned. The caller then broadcasts
                // PLAYLIST_NOT_LOADED, or treats it as a cancel, with that status.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    long staleness=tm-storage.timestamp;
                    // Age is the time since timestamp, measured at the start of the load. Example:
                    // with a one-day limit of 86,400,000 ms, a file saved 25 hours ago is
                    // 90,000,000 ms old and counts as stale. A limit of zero or less turns off the
                    // staleness check.
                    if (stalenessTooLong>0 && (staleness<0 || staleness>stalenessTooLong)) { // a negative age (saved in the future) also counts as stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file's contents become a Playlist only on the fresh path; a stale
                        // file yields null.
                        r = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return r;
    }


    /**
     * A null or empty target, or a null playlist, skips straight to ERROR_SAVING and an error
     * broadcast carrying the file name, which may be null.
     */
    private void savePlaylist(Playlist toSave, String fileName){
        if (toSave!=null && fileName!=null && !"".equals(fileName)) {
            // SAVING is recorded before storage is replaced, and the cancel paths in
            // onStartCommand and onDestroy leave storage alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            storage=new Playlist.PlaylistFile(toSave);
            if (storage!=null)
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                    // Returning here skips the error status and broadcast at the end.
                    return; //success!
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes the preference synchronously, so by the time a broadcast follows, readStatus
     * in a receiver sees the new value.
     */
    private void setStatus(PlaylistStatus toSet) {
        status = toSet;
        // also persist the status so that readStatus() sees it from other components
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, toSet.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the status first; for example a
     * cancelled load sends CANCELLED_LOADING with the file name and no playlist id.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // A pending or running load is switched to cancel mode, but a save in progress is not
        // interrupted.
        if (status!=PlaylistStatus.SAVING && storage!=null && (storage.isPending() || storage.isRunning())){
            storage.cancelMode=Playlist.PlaylistFile.CancelMode.CANCEL; //cancel in case we were interrupted by the system
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        /*
         * Gets data from the incoming Intent.
         */
        if (workIntent!=null){
            // Intents arrive here one at a time, so a load, expand and save never run at once
            // within this service.
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the load starts so that isLoadingOrExpanding reports true for
                // its whole length.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // One day is 86,400,000 ms; a caller can pass zero or less to accept a file of any
                // age.
                final long maxStaleness=workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default: one day
                if (fileName!=null && !"".equals(fileName)) {
                    Playlist loadedOne = loadPlaylist(fileName, maxStaleness);
                    // A cancel from any source takes precedence over a loaded result, which is
                    // then discarded without replacing the current playlist.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedOne!=null){
                        if (loadedOne != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // can fetch it at once through getCurrentPlaylist.
                            currentPlaylist = loadedOne;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, which receivers
                        // can tell apart through the status extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                }else {
                    // An absent or empty file name never starts a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded=null;
                // Expansion reads the current playlist, so a load must have succeeded first.
                Playlist preExpansion=currentPlaylist;
                if (preExpansion!=null) {
                    String originalId=preExpansion.id;
                    int filesResId  = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId= workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFileAfterExpanding = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the flag true
                    // savePlaylist still runs and reports ERROR_SAVING for it.
                    int saveFile=(!"".equals(saveToFileAfterExpanding) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpansion.id);
                    } else if (preExpansion!=null) {
                        Resources theResources = getResources();
                        if (theResources!=null) {
                                // Kept in the field before expanding so onStartCommand can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistBuilder(preExpansion.id, preExpansion.title);
                            if (expander!= null) {
                                String[] filenames = theResources.getStringArray(filesResId);
                                String[] titles = theResources.getStringArray(titlesResId);
                                String[] descriptions = theResources.getStringArray(descriptionsResId);
                                String[] trackTypes=theResources.getStringArray(trackTypesResId);
                                expander.timestamp = preExpansion.timestamp;
                                expander.copyright = preExpansion.copyright;
                                expander.link = preExpansion.link;

                                expanded =expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion is reported with
                    // the original id even if a result was built.
                    if (expander!=null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expanded!=null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, the new playlist is installed before receivers hear
                            // about it.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveFile==1)
                            savePlaylist(expanded, saveToFileAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);

                    }
                }else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist, savePlaylist turns this into ERROR_SAVING with
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    // Cancellation is handled here so that it takes effect before the intent is queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered, before it is queued for
        // onHandleIntent, so a cancel reaches work already running on the worker thread.
        if (intent!=null){
            String action = intent.getAction();
            if (action!=null && ACTION_CANCEL.equals(action)){
                cancelled=true;
                // As in onDestroy, a running save is left to finish while a load is told to
                // cancel.
                if (status!=PlaylistStatus.SAVING && storage!=null) storage.cancelMode= Playlist.PlaylistFile.CancelMode.CANCEL;
                if (expander!=null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
