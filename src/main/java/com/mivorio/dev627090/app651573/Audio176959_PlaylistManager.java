/*
 * Runs playlist load, expand and save requests one at a time through onHandleIntent on the
 * IntentService worker thread. A cancel request is caught earlier, in onStartCommand on the main
 * thread, so it can flag or cancel the job that is running. Each step records a PlaylistStatus in
 * a volatile field and in shared preferences, so other components can poll progress through the
 * static readStatus helpers without binding. A successful load or expand replaces the static
 * currentPlaylist, which EXPAND and SAVE then read, so those two need an earlier load or a
 * setCurrentPlaylist call. Each outcome is announced by a broadcast carrying the filename or
 * playlist id.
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

/**
 * Background service that loads, expands and saves the current playlist. Progress is
 * reported through broadcasts and a status kept in shared preferences.
 */
public class Audio176959_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status under KEY_STATUS; setStatus writes
     * it and readStatus reads it from any context, even while the service is not running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is also inspected in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast is sent with the DEFAULT category, so receivers must declare that category in
     * their filters.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The in-flight file job and builder are kept in fields so onStartCommand and onDestroy,
     * running on the main thread, can reach them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent; the load path checks it after loading and the expand path
     * checks it before building.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status; broadcastError reads it for EXTRA_STATUS, and the cancel
     * paths read it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist stays available to callers after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote and
     * may lag a status that was just set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public Audio176959_PlaylistManager() {
        super("Audio176959_PlaylistManager");
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException, ends in ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING first keeps onStartCommand and onDestroy from switching this file job
            // to cancel mode.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field rather than a local, so the cancel paths can see the job in
            // progress.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                bcast.addCategory("android.intent.category.DEFAULT");
                bcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcast);

                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null and the
     * status tells the cases apart (NOT_FOUND, STALE, ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // A non-positive limit turns off the age check; for example, with a limit of
                    // 86400000 and a timestamp 1000 ms before now, age is 1000 and the playlist is
                    // fresh, while a timestamp later than now gives a negative age and counts as
                    // stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than as a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @SuppressWarnings("all")
    private void setStatus(final PlaylistStatus value) {
        // The field is updated first because broadcastError reads it right after this call.
        status = value;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-flight load is cancelled when the service is destroyed, but a save is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The broadcast carries the current status, so callers must set the error status before
     * calling this; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the load result; the builder check covers
                    // a builder left in this instance by an earlier expand.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast includes the status that loadPlaylist set, so
                        // receivers can tell a missing file from a stale or unreadable one.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The current playlist is replaced only on a successful load; a
                                // failed load leaves the previous one in place.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio176959_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four resource ids default to 0, so callers must supply all four
                    // string-array ids for getStringArray to find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a missing filename (null)
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder copies timestamp, expiryTime, trackCount and
                                // sortOrder from the current playlist, so the expanded playlist
                                // keeps them while expand takes the four parallel arrays.
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.timestamp = currentPlaylist.timestamp;
                                builder.expiryTime = currentPlaylist.expiryTime;
                                builder.trackCount = currentPlaylist.trackCount;
                                builder.sortOrder = currentPlaylist.sortOrder;
                                expandedPlaylist = builder.
                                        expand(filenames, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancelled builder is checked first, so cancellation wins even if build
                    // returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the expanded one.
                            Audio176959_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveToFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails at once and sends an error broadcast
                    // with neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist, so a SAVE with nothing loaded ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // A save in progress is not interrupted; only a load's file job is switched to
                // cancel mode.
                if (status != PlaylistStatus.SAVING && playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
