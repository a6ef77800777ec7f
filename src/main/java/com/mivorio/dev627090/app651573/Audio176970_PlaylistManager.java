/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, records each
 * step's status in shared preferences and reports results by broadcast. LOAD reads a file through
 * Playlist.PlaylistFile, checks the file's age and puts the result in the static loadedPlaylist.
 * EXPAND rebuilds that playlist from string-array resources through Playlist.PlaylistBuilder,
 * replaces it, and may then save it. SAVE writes the held playlist to a file. CANCEL is handled in
 * onStartCommand on the main thread, where volatile flags are set and the active file or builder
 * is cancelled; other components read the status through readStatus and the is... helpers.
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
 * This service handles loading, expanding and saving of <code>Playlist</code> data.
 */
public class Audio176970_PlaylistManager extends IntentService {

	/**
	 * The {@link PlaylistStatus} of loading, expanding or saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Saved so it can be cancelled if necessary.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Saved so it can be cancelled if necessary.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * The playlist as loaded and expanded, which can be edited and
	 * viewed by any activities.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set to true when this service is being stopped (to ensure operations
	 * end).
	 */
	private volatile boolean cancelled;

	/**
	 * Action constant.
	 */
	public static final String action_LOAD = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.LOAD";

	/**
	 * Action constant.
	 */
	public static final String action_EXPAND = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.EXPAND";

	/**
	 * Action constant.
	 */
	public static final String action_SAVE = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.SAVE";

	/**
	 * Action constant.
	 */
	public static final String action_CANCEL = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.CANCEL";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_FILENAME = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_FILES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_TITLES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Constant for service intents.
	 */
	public static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra constant.
	 */
	public static final String extra_PLAYLIST_ID = "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra constant.
	 */
	public static final String extra_STATUS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS";

	/**
	 * Extra constant.
	 */
	public static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Constant for broadcast intents.
	 */
	public static final String broadcast_PLAYLIST_LOADED = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Constant for broadcast intents.
	 */
	public static final String broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Constant for broadcast intents.
	 */
	public static final String broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Constant for broadcast intents.
	 */
	public static final String broadcast_PLAYLIST_SAVED = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Constant for broadcast intents.
	 */
	public static final String broadcast_ERROR = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences file that holds the persisted status, so other components can read
	 * it without binding to the service.
	 */
	private static final String preferences_NAME = "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager";

	/**
	 * Key under which updateStatus writes the enum name and readStatus reads it back.
	 */
	private static final String preference_STATUS = "STATUS";

	/**
	 * Constructor.
	 */
	public Audio176970_PlaylistManager() {
		// IntentService uses this as the worker thread's name; queued intents are handled one at a
		// time, in order, on that thread.
		super("Audio176970_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on the worker thread, so LOAD, EXPAND and SAVE never overlap each
		// other; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(extra_FILENAME);
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours); a zero or
				// negative value turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						extra_MAX_AGE_MILLISECS,
						1000L * 60 * 60 * 24); // default to 24 hours
				// A null or empty name fails at once with ERROR_LOADING; a null name is left out
				// of the error broadcast.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(fileName,
							maxAgeMillis);
					// Checked after loading returns, because CANCEL may set these flags from the
					// main thread in the meantime. playlistExpander can still hold the builder
					// from an earlier EXPAND, so a cancelled earlier expansion also makes this
					// load count as cancelled.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(broadcast_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getLoadedPlaylist sees the new playlist.
								Audio176970_PlaylistManager.loadedPlaylist = newPlaylist;
								broadcastIntent.putExtra(
										extra_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// playlist not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(broadcast_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(extra_STATUS,
									status.name());
							broadcastIntent.putExtra(
									extra_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (action_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once from the static field, so EXPAND needs a playlist from an earlier LOAD
				// or from setLoadedPlaylist.
				final Playlist playlistToExpand = loadedPlaylist;
				// saveIfNoErrors indicates that the intent requires the
				// playlist be saved after being expanded.
				String playlistId = null;
				String saveFileName = "";
				boolean saveIfNoErrors = false;
				Playlist expandedPlaylist = null;
				if (playlistToExpand == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = playlistToExpand.id;
					// Each resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
							extra_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							extra_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(
							extra_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							extra_TRACK_TYPES_RES_ID, 0);
					saveFileName = intent
							.getStringExtra(extra_FILENAME);
					// A save needs a true flag and a name other than "". A null name passes this
					// test: with the flag set, savePlaylist is then called and reports
					// ERROR_SAVING.
					saveIfNoErrors = !"".equals(saveFileName)
							&& intent.getBooleanExtra(
									extra_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it mid-expansion.
							playlistExpander = new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descs = res
										.getStringArray(descsResId);
								final String[] trackTypeCodes = res
										.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								// The builder's constructor takes only id and title, so the
								// remaining metadata is copied over from the loaded playlist.
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = expander
										.expand(files, titles,
												descs, trackTypeCodes)
										.build();
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(broadcast_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, and any later SAVE
							// writes this version.
							Audio176970_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(extra_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs on the same thread after the broadcast, so
						// PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED or the save error.
						if (saveIfNoErrors) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (action_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is held statically; when it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String fileName = intent.getStringExtra(extra_FILENAME);
				savePlaylist(playlistToSave, fileName);
			} else if (action_CANCEL.equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Load a playlist from file.
	 * @param fileName: the name of the playlist file
	 * @param maxAgeMillis: the oldest the file can be before it is regarded as stale.
	 * Specify a zero or negative maxAgeMillis to bypass this check.
	 * @return the loaded playlist, null if it was stale or there was any error.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		// Kept in the field so a CANCEL arriving on the main thread can set its cancel mode while
		// load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: a timestamp one hour ago gives an age of 3,600,000 ms, within the
					// 86,400,000 ms default, so the result is FRESH. A timestamp in the future
					// gives a negative age and is treated as STALE.
					final long fileAge = now
									- playlistFile.timestamp;
					if (maxAgeMillis > 0) {
						if (fileAge < 0L
								|| fileAge > maxAgeMillis) {
							updateStatus(PlaylistStatus.STALE);
						} else {
							newPlaylist = playlistFile.toPlaylist(this); 
							updateStatus(PlaylistStatus.FRESH);
						}
					} else {
						newPlaylist = playlistFile.toPlaylist(this); 
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Save a playlist to file.
	 * @param playlistToSave: the {@link Playlist} to save
	 * @param fileName: the file name to save it under.
	 */
	private void savePlaylist(final Playlist playlistToSave,
			final String fileName) {
		// success starts false, so a null playlist, a null or empty name, or an IOException all
		// fall through to ERROR_SAVING and an error broadcast.
		boolean success = false;
		if (playlistToSave != null) {
			if (fileName != null && !"".equals(fileName)) {
				// Setting SAVING here also covers saves started from EXPAND; onStartCommand and
				// onDestroy check this status and leave the file alone while it is being written.
				updateStatus(PlaylistStatus.SAVING);
				// playlistFile is replaced here; a later CANCEL or onDestroy leaves this save to finish.
				playlistFile = new Playlist.PlaylistFile(playlistToSave);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, fileName);
						success = true;
						updateStatus(PlaylistStatus.SAVED);
						// broadcast the fact that the playlist has been
						// saved
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(broadcast_PLAYLIST_SAVED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extra_FILENAME,
								fileName);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						success = false;
						e.printStackTrace();
					}
				}
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void updateStatus(final PlaylistStatus newStatus) {
		// The field feeds status into broadcasts, and the preferences copy serves other
		// components. commit writes synchronously, so a readStatus made after this returns sees
		// the new value.
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(preferences_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preference_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(preferences_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(preference_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(preference_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Broadcast an error message.
	 * @param fileName the playlist file name, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// Every error broadcast carries the current status, so receivers can tell which step
		// failed; file name and id are added only when non-null.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_STATUS,
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(extra_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extra_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while another intent is still being handled. The CANCEL intent is then passed to
		// super and queued, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (action_CANCEL.equals(action)) {
				// Nothing shown here resets cancelled, so it stays true for the rest of this
				// service instance.
				cancelled = true;
				// A file that is being saved is not cancelled; only loading is interrupted.
				if (status != PlaylistStatus.SAVING && playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only file work that is pending or running is cancelled, and never while saving, which
		// matches the rule in onStartCommand.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile
						.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The static field is shared by the whole process and lives in memory only; it is not
	 * persisted.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist newValue) {
		loadedPlaylist = newValue;
	}

	/**
	 * The helpers read the persisted status, not the instance field, so they answer even when the
	 * service is not running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
