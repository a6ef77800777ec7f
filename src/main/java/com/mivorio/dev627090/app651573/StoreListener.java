package com.mivorio.dev627090.app651573;

/**
 * Told of each status change of a cache record, by the track URI that keys it.
 */
public interface StoreListener {

	void onStatusChanged(String key, CacheItem.CacheState status);
}
