package com.mivorio.dev627090.app651573;

/**
 * How the audio screens play a track; the ordinal is the value of extra.PLAYER_TYPE.
 */
public enum PlayerType {
	/**
	 * As the only value, STREAM has ordinal 0, which is the value extra.PLAYER_TYPE carries for
	 * it.
	 */
	STREAM
}
