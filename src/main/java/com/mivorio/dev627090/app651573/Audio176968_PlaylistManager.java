/*
 * An IntentService that loads, expands and saves one playlist kept in a static field, driven by
 * LOAD, EXPAND, SAVE and CANCEL intent actions. Each step writes its progress both to a volatile
 * status field and to SharedPreferences under "STATUS", so other components can poll it through
 * getStatus and the isX helpers without binding. Outcomes go out as broadcasts carrying filename,
 * status or playlist id extras. CANCEL is caught in onStartCommand on the main thread and sets
 * flags that the worker thread checks. EXPAND works on whatever playlist an earlier LOAD or
 * setPlaylist left in the static field.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176968_PlaylistManager extends IntentService {

	public Audio176968_PlaylistManager() {
		super("Audio176968_PlaylistManager");
	}
	
	/**
	 * Returns the shared static playlist, which is null until a load, expand or setPlaylist stores
	 * one.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other path returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at whatever the caller set (LOADING), a
				// failed one sets ERROR_LOADING; both return null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMilliSecs = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off; with the default
					// 86400000, a file stamped 1000 ms earlier is FRESH, while one stamped in the
					// future has a negative age and is STALE.
					if (maxAgeMillis <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was ever written; the
	 * stored string must be a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in setStatus, or status written there will
		// not be seen here.
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents operate on.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio176968_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call from elsewhere sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the current status field, so callers set the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While status is SAVING the loader is left alone so the save can finish; otherwise a pending
	 * or running loader is switched to CANCEL mode.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
				// With no extra given, the maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, before
							// the broadcast goes out.
							Audio176968_PlaylistManager.playlist = playlist;
							loadedBroadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedBroadcast);
						}
					}
					else
					{
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra carries the reason that loadPlaylist set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedBroadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The current static playlist is taken once here, so this expansion is not
				// affected if setPlaylist changes the field meanwhile.
				final Playlist unexpandedPlaylist = playlist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null)
				{
					final String unexpandedPlaylistId = unexpandedPlaylist.id;

					// All four resource ids default to 0 and are each passed to getStringArray, so
					// callers must supply every one.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME"); 
					// A null filename passes this test, so saving may still be requested;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts from the original's id and title, then takes
								// its timestamp, title and link.
								playlistExpander.timestamp = unexpandedPlaylist.timestamp;
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.link = unexpandedPlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while expand runs, so this
					// is checked after building.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist get the expanded one.
							playlist = expandedPlaylist;
							expandedBroadcast.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedBroadcast);
						}

						// Saving runs within this same intent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the current static playlist; if none is loaded, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.action.CANCEL".equals(action))
				; // cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so CANCEL reaches a job already
	 * running; the queued CANCEL intent is then a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			if ("com.mivorio.dev627090.app651573.Audio176968.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never reset, so later LOAD or EXPAND intents handled by this same
				// instance report as cancelled.
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with getPlaylist and
	 * setPlaylist.
	 */
	private static Playlist playlist;
}
