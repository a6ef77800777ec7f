/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome by broadcast. A load reads a stored playlist file, rejects it when its
 * timestamp is older than a maximum age or lies in the future, and otherwise makes it the shared
 * current playlist. An expand rebuilds the current playlist from four string-array resources and
 * can then save it. Progress is kept in a volatile status field and mirrored into shared
 * preferences, so other components can query it through the static helpers. A cancel intent is
 * acted on in onStartCommand, which flags the in-flight file or builder before the queued work
 * reaches it.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176979_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and the rest of the package; this class replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file object of the most recent load or save, so that a cancel or onDestroy can
     * reach the operation in flight.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class clears the flag, so once it is set, every later load or expand handled
     * by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Audio176979_PlaylistManager() {
        super("Audio176979_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent may be busy with the very operation
            // being cancelled and would only see this intent after that operation finishes.
            if("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // A save in progress is left to finish; only a load's file object is switched to
                // cancel mode.
                if(status != PlaylistStatus.SAVING && storage != null)
                    storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The super call also queues the cancel intent for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Same rule as a cancel intent, but only touches a file object or builder that is still
        // running or pending.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
            storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                // The default is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which still
                // fits in the int arithmetic before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a loaded result.
                    if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is left at FRESH, as set by loadPlaylist, so no extra status
                            // is attached to this broadcast.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
                        // loaded.
                        i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so that a replacement of the shared playlist does not
                // affect this run.
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0, which is not a valid resource
                    // id, so callers must supply all four for getStringArray to succeed.
                    final int filesRes = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a missing one does not, and savePlaylist
                    // then reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before building, so a cancel that arrived while this intent waited
                    // in the queue skips the expansion entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if(playlist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // Stored in the field so that a cancel arriving in onStartCommand can
                            // stop the builder mid-expansion.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesRes);
                                final String[] titles = res.getStringArray(titlesRes);
                                final String[] descriptions = res.getStringArray(descriptionsRes);
                                final String[] trackTypes = res.getStringArray(trackTypesRes);
                                // These metadata fields are not passed to the constructor, so they
                                // are copied from the source playlist here.
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.link = playlist.link;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        // Status may move on to SAVING and then SAVED or ERROR_SAVING if the
                        // expanded playlist is saved below.
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without failure and is fresh; every other
     * outcome returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistFile();
        if(storage != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load sets status to ERROR_LOADING and returns null.
                if(storage.isCancelled() || storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // With the default maximum age of 86,400,000 ms, a file stamped two days
                    // earlier gives a timeDiff of 172,800,000, which is larger than the maximum,
                    // so the result is STALE.
                    final long timeDiff = currentTime - storage.timestamp;
                    // A negative difference means the stored timestamp lies in the future, which
                    // is also treated as stale; a maximum age of zero or below turns the age check
                    // off.
                    if(maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.toPlaylist(this);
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file object replaces storage, but while status is SAVING a cancel or
            // onDestroy leaves it alone.
            storage = new Playlist.PlaylistFile(playlist);
            if(storage == null)
                return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status persisted by setStatus, so it answers even when no service instance is
     * running and reflects the last operation of any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        sp = cw.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager", MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Persists with commit, which writes synchronously, so a getStatus call made after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp;
        sp = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager", MODE_PRIVATE);
        if(sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before broadcasting the
     * error.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            i.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand can be followed by a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
