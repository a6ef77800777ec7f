package com.mivorio.dev627090.app651573;

import android.preference.PreferenceManager;

import java.io.File;

/**
 * The offline cache settings, read from the app's default shared preferences.
 */
public final class CachePreferences {

	/**
	 * Both settings default to on while the user has never changed them.
	 */
	private static final String KEY_CACHE_ENABLED = "cache_enabled";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";

	private CachePreferences() {
	}

	/** Whether downloaded tracks are kept; off, a screen clears their downloaded flags. */
	public static boolean isCacheEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
				.getBoolean(KEY_CACHE_ENABLED, true);
	}

	/** Whether a screen starts the downloads of its queued tracks. */
	public static boolean isAutoDownloadEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
				.getBoolean(KEY_AUTO_DOWNLOAD, true);
	}

	/** Whether the cache folder is there or can be made. */
	public static boolean isStorageAvailable() {
		File folder = AudioCacheMap.getCacheFolder();
		// isDirectory is checked first, so an existing folder is not made again. mkdirs also makes
		// missing parents and returns false when it cannot.
		return folder.isDirectory() || folder.mkdirs();
	}
}
