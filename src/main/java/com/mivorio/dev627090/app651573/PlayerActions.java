package com.mivorio.dev627090.app651573;

/**
 * The MediaPlayer calls that AudioService.StatefulMediaPlayer.supportsAction checks against the
 * player's state.
 */
public final class PlayerActions {

	public enum PlayerAction {
		START, PAUSE, SEEK_TO, GET_DURATION, GET_POSITION
	}

	private PlayerActions() {
	}
}
