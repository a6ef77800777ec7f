package com.mivorio.dev627090.app651573;

/**
 * The offline cache: one record per track URI with its state, downloaded flag, local file path
 * and saved playback progress.
 */
public interface AudioCacheStore {

	void setListener(StoreListener listener);

	/**
	 * Each from argument is the track URI that keys one record of the cache.
	 */
	CacheItem.CacheState getStatus(String from);

	void setStatus(String from, CacheItem.CacheState status);

	/** True when the record says a local copy was downloaded. */
	boolean isCached(String from);

	String getFileName(String from);

	/** The record's local file path; an empty string when it has none. */
	String getFilePath(String from);

	void setFilePath(String from, String filePath);

	boolean contains(String from);

	/** A new path in the cache folder for a download of the given URI. */
	String createFilePath(String from);

	String getCacheDirName();

	CacheItem getItem(String from);

	void setDownloaded(String from, boolean downloaded);

	void setProgress(String from, int progress);

	void setProgressStatus(String from, int progress, CacheItem.CacheState status);
}
