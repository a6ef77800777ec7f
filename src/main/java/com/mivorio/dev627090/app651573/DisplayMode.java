package com.mivorio.dev627090.app651573;

/**
 * When InterstitialHelperBase runs its pending action: FIRST before the ad, SECOND right after
 * the attempt, THIRD when the ad completes, FOURTH when it completes or is dismissed.
 */
public final class DisplayMode {

	/**
	 * Values start at 1, so 0 matches none of the modes.
	 */
	public static final int FIRST = 1;
	public static final int SECOND = 2;
	public static final int THIRD = 3;
	public static final int FOURTH = 4;

	private DisplayMode() {
	}
}
