package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Playlist-related long-running operations. */
public class Audio176962_PlaylistManager extends IntentService {
	/* Constants. */
	private static final String sharedPrefsName = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager";
	/**
	 * The worker thread takes this name; the shared-preferences file name above is a separate key
	 * and must stay stable for getStatus to find saved state.
	 */
	private static final String SERVICE_NAME = "Audio176962_PlaylistManager";
	
	/* Properties. */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark an
	 * in-flight load as cancelled; volatile makes that write visible to the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistIo;
	
	/** The most recently loaded or expanded playlist, if any.
	  * The status value must be taken into account for this to make sense. */
	private static Playlist currentPlaylist = null;
	
	/** Current processor status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Flag for the cancellation state. */
	private volatile boolean cancelled;
	
	/** Default empty constructor. */
	public Audio176962_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread, so load, expand and save
		// requests are processed one at a time in arrival order.
		super(SERVICE_NAME);
	}
	
	@Override
	protected void onHandleIntent(
		Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (Audio176962_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no age; a non-positive value turns the
				// age check off in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null)
					&& !"".equals(filename))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
						|| (playlistIo != null && playlistIo.isCancelled())
						|| (expander != null && expander.isCancelled()
						))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent btIntent = new Intent();
						btIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						btIntent.addCategory(Intent.CATEGORY_DEFAULT);
						btIntent.putExtra(
							EXTRA_STATUS,
							status.name());
						btIntent.putExtra(
							EXTRA_FILENAME,
							filename);
						sendBroadcast(btIntent);
					} else if (playlist != null) {
						Intent btIntent = new Intent();
						btIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						btIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is set before broadcasting so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						btIntent.putExtra(
							EXTRA_FILENAME,
							filename);
						sendBroadcast(btIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio176962_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever a previous load left in the static field; with none,
				// the request fails with no playlist ID.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing resource ID defaults to 0, which getStringArray rejects by
					// throwing, so all four IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id,
								sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.title = sourcePlaylist.title;
								builder.artist = sourcePlaylist.artist;
								builder.album = sourcePlaylist.album;
								builder.copyright = sourcePlaylist.copyright;
								playlist =
									builder
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The builder's own cancelled flag wins over a built playlist, so a cancel
					// during addTracks reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent btIntent = new Intent();
							btIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							btIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							btIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
							sendBroadcast(btIntent);
						}
						// Saving runs on this thread after the expanded broadcast, so receivers
						// may see EXPANDED before SAVING.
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
			} else if (Audio176962_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves the last loaded or expanded playlist; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (Audio176962_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Broadcast the current error status.
	 * @param filename The filename to add to the broadcast intent, or null to leave it out.
	 * @param playlistId The ID of the playlist to add to the broadcast intent, or null to leave it out. */
	private void broadcastError(
		String filename,
		String playlistId)
	{
		Intent btIntent = new Intent();
		btIntent.setAction(BROADCAST_ERROR);
		btIntent.addCategory(Intent.CATEGORY_DEFAULT);
		btIntent.putExtra(
			EXTRA_STATUS,
			status.name());
		if (filename != null) {
			btIntent
			.putExtra(
				EXTRA_FILENAME,
				filename);
		}
		if (playlistId != null) {
			btIntent
			.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId);
		}
		sendBroadcast(btIntent);
	}
	
	/**
	 * Retrieve the current playlist status.
	 * @param wrapper A context wrapper to use for shared preferences retrieval.
	 * @return The current playlist processor status, or PlaylistStatus.UNKNOWN if no status has been saved. */
	static PlaylistStatus getStatus(
		ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			wrapper.getSharedPreferences(
			sharedPrefsName,
			Context.MODE_PRIVATE);
		// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
		// constant breaks reading an older stored value.
		if (
			sharedPrefs != null
			&& sharedPrefs.contains("STATUS"))
		{ status =
			PlaylistStatus
			.valueOf(sharedPrefs
				.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the most recently loaded or expanded playlist.
	 * @return The most recently loaded or expanded playlist, or null. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist A playlist, or null to clear the current playlist. */
	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Determine if the playlist this manager is loading or expanding is listed as expanding.
	 * @param wrapper A context wrapper to use for shared preferences retrieval.
	 * @return True if this is the case, false otherwise.
	 */
	static boolean isExpanding(
		ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine if the playlist this manager is loading or expanding is listed as loading or expanding.
	 * @param wrapper A context wrapper to use for shared preferences retrieval.
	 * @return True if this is the case, false otherwise.
	 */
	static boolean isLoading(
		ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading too, since the expand action builds a new playlist.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine if the playlist this manager is loading or expanding is listed as saving or expanding.
	 * @param wrapper A context wrapper to use for shared preferences retrieval.
	 * @return True if this is the case, false otherwise.
	 */
	static boolean isSaving(
		ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as saving because an expand may end in a save.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Load a playlist file.
	 * @param filename A playlist filename.
	 * @param maxAgeMilliseconds The maximum age for a playlist to be considered up to date. If the value is non-positive, no age limit is enforced.
	 * @return The loaded playlist, or null. */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistFile();
		if (playlistIo != null) {
			try {
				// The time is taken before opening, so slow file access does not make the file
				// look older.
				long timeNow = System.currentTimeMillis();
				playlistIo
				.load(
					this,
					filename);
				// A cancelled open leaves the status at LOADING, a failed one sets ERROR_LOADING; both return null.
				if (
					playlistIo.isCancelled()
					|| playlistIo.hasFailed()
					) {
					if (!playlistIo.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge =
						timeNow
						- playlistIo.timestamp;
					// A negative age means a timestamp in the future and is treated as stale like
					// one past the limit; for example, with a one-day limit a file stamped 25
					// hours ago is STALE.
					if (maxAgeMilliseconds > 0
						&& (playlistAge < 0
						|| playlistAge > maxAgeMilliseconds
						))
					{ setStatus(PlaylistStatus.STALE);
					} else {
						playlist =
							playlistIo
							.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// FileNotFoundException is a subclass of IOException.
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent only runs after the current request
			// ends; flags are set directly so the running work can see them.
			if (Audio176962_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistIo != null) {
					playlistIo.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish when the service is destroyed; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistIo != null
			&& (
				playlistIo.isPending()
				|| playlistIo.isRunning()
				))
		{
			playlistIo.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null
			&& (
				expander.isPending()
				|| expander.isRunning()
				)
			)
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Save a playlist.
	 * @param playlist The playlist to save.
	 * @param filename The filename to use. If null or "", nothing will be saved. */
	private void savePlaylist(
		Playlist playlist,
		String filename)
	{
		if (
			playlist != null
			&& (filename != null)
			&& !"".equals(filename)
			) 
		{ setStatus(PlaylistStatus.SAVING);
			// Replaces the loader reference; a later cancel or onDestroy leaves this save to finish.
			playlistIo =
				new Playlist.PlaylistFile(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent btIntent = new Intent();
					btIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					btIntent.addCategory(Intent.CATEGORY_DEFAULT);
					btIntent.putExtra(
						EXTRA_FILENAME,
						filename);
					sendBroadcast(btIntent);
					return;
				}
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Set current playlist processor status. */
	private void setStatus(
		PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs =
			getSharedPreferences(
				sharedPrefsName,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor
				.putString(
					"STATUS",
					status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				prefsEditor.commit();
			}
		}
	}
	
	/* Intent actions. */
	/** Load a playlist file. */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.action.LOAD";
	/** Expand a playlist resource into a playlist. */
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.action.EXPAND";
	/** Save the playlist created by a previous load/expand operation. */
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.action.SAVE";
	/** Cancel playlist processing. */
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.action.CANCEL";
	
	/* Intent extra values. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* Subscribable broadcast intents. */
	/** Playlist not loaded; the status extra gives the reason. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Playlist loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Playlist expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Playlist saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Error while processing. The status extra gives the reason. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app651573.Audio176962.PlaylistManager.broadcast.ERROR";
}
