package com.mivorio.dev627090.app651573;

/**
 * The state of a playlist manager's last action, kept by name in its preferences and broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * These names are stored and broadcast, so renaming a constant breaks values already saved.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
