package com.mivorio.dev627090.app651573;

/**
 * The application-wide event bus singleton; nothing posts to it or subscribes to it.
 */
public final class AppBus {

	/**
	 * The nested holder creates the instance only when Holder is first accessed.
	 */
	public static final class Holder {
		public static final AppBus INSTANCE = new AppBus();
	}
}
