package com.mivorio.dev627090.app651573;

/**
 * The application-wide download manager singleton, created at start.
 */
public final class DownloadManager {

	/**
	 * The holder class delays creating INSTANCE until Holder is first touched.
	 */
	public static final class Holder {
		public static final DownloadManager INSTANCE = new DownloadManager();
	}
}
