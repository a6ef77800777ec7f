/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file if it is young enough. EXPAND rebuilds the current playlist from four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each outcome is announced by a broadcast, and a finished playlist is kept in the static
 * currentPlaylist for other classes to read. Every step also commits a PlaylistStatus to shared
 * preferences, which readStatus and the isExpanding-style helpers poll. CANCEL is acted on in
 * onStartCommand on the main thread, where it raises flags that the worker checks.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176958_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.SAVE";

    // Extras
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read with getLongExtra, so the sender must put a long; an int extra is not returned and the
     * 24 hour default is used instead.
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasted actions
    public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MY_PREFS_NAME = "com.mivorio.dev627090.app651573.Audio176958.PlaylistManager"; // Shared Prefs name
    private static final String MY_PREFS_STATUS = "STATUS"; // Shared Prefs key

    // The current playlist as last broadcasted
    private static Playlist currentPlaylist = null;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance. These fields are volatile because onStartCommand and onDestroy write them on the
     * main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistFile is loading or saving; the same field serves both jobs.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio176958_PlaylistManager() {
        super("Audio176958_PlaylistManager");
    }

    // Returns the last broadcasted playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist by reading the playlist file.
     *
     * @param filename The name of the playlist to load
     * @param maxAge   Maximum age in milliseconds for saved playlist files to be considered (0 or less for no limit)
     * @return A new Playlist object or null if loading failed
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(Audio176958_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp); // Age in milliseconds
                    // Example: with the default limit of 86,400,000 ms, a file stamped 2 hours
                    // earlier has age 7,200,000 and is used, while one stamped 25 hours earlier is
                    // STALE. A negative age (timestamp later than now) is STALE unless maxAge is 0
                    // or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The existing playlist file is not too old, so use it
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null comes back for every outcome but FRESH. A cancelled load sets no status here,
        // leaving LOADING for onHandleIntent to replace.
        return playlist;
    }

    // Reads the last recorded status from shared preferences
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file that setStatus commits to, so any component with a
        // context can see the status, not just this service instance.
        final SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(MY_PREFS_STATUS)) {
            // valueOf needs the stored text to be an exact PlaylistStatus constant name, as
            // setStatus writes; other text makes it throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(MY_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves {@param playlist} to {@param filePath} path
     *
     * @param playlist The playlist to be saved.
     * @param filePath The file name to save to
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        // A null playlist, null path or empty path skips straight to the ERROR_SAVING broadcast at
        // the end.
        if (playlist != null && filePath != null && !filePath.equals("")) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistFile(playlist);
                if (loader != null) {
                    try {
                        loader.save(Audio176958_PlaylistManager.this, filePath);
                        setStatus(PlaylistStatus.SAVED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        sendBroadcast(broadcastIntent);
                        // Only a save that finishes without an IOException reaches this return;
                        // every other path falls through to ERROR_SAVING.
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }

                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The path is passed even when null; broadcastError then leaves that extra out.
        broadcastError(filePath, null);
    }

    // Keeps status and writes it to shared preferences
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String statusName = status.name();
                editor.putString(MY_PREFS_STATUS, statusName);
                // commit writes synchronously on the calling thread, so a broadcast sent after
                // setStatus finds readStatus already returning the new value.
                editor.commit();
            }
        }
    }

    // Broadcasts error status
    private void broadcastError(final String filePath, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so a caller must call setStatus with the error first, as each
        // caller here does.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    // Returns true if playlist is being expanded
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Preferences are read once, so both comparisons test the same value.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist is being saved or expanded
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Because loader is shared by loading and saving, status is the only way here to tell a
        // save from a load.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Request that loader stops. Do not cancel if file is saving!
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        // cancel only requests a stop; the worker checks expander.isCancelled after the build
        // returns.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Request that expander stops
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a null or empty name goes
                // LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Read parameters from extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 or less disables the age check
                // in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000); // Default is max 24 hours
                if (filename != null && !filename.equals("")) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over any result. cancelled may come from a
                    // CANCEL sent earlier in this instance, and expander may be left over from an
                    // earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast an intent containing the playlist file name
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist; // Save the current playlist in a static variable
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast an intent containing the latest status.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status carries the reason loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist already loaded, expanded or set through setCurrentPlaylist;
                // without one the final else reports ERROR_EXPANDING with no id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Read parameters from extras
                    final String playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources; the 0 default is not a valid
                    // id, so getStringArray would throw Resources.NotFoundException, which this
                    // method does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and title, and the lines below copy the
                            // rest of the metadata, so only the track list is rebuilt.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] filePaths = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.copyright = oldPlaylist.copyright;
                                playlist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled mid-build from onStartCommand or onDestroy;
                    // its output is then discarded even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast an intent containing the playlist id
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Save the current playlist in a static variable
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first, then SAVED or an ERROR carrying ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                // Saves whatever currentPlaylist holds at this moment, the last loaded, expanded
                // or set playlist; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before super queues the intent for onHandleIntent, so CANCEL
        // reaches a job the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Finish as soon as possible
                cancelled = true;
                // A save in progress is left to finish; only a load is cancelled.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats these cancel requests.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
