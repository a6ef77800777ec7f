/*
 * Drives SoundboardService through onStartCommand with actions built from one prefix and checks
 * its playback state after each one. The whole sequence shares one service, so each step starts
 * from the state the previous step left. ShadowMediaPlayer stands in for real playback, and the
 * main looper's clock is advanced by hand to move the play position.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

	private static final String ACTION = "com.mivorio.dev627090.app651573.soundboard.action.";

	@Test
	public void eachIntentDoesWhatItsNameSays() {
		// Every data source reports a 1000 ms duration and no preparation delay, so preparing
		// finishes at once and a 400 ms position stays inside the clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(AudioServiceTest.playlist(new String[] {"bell.ogg", "/tracks/b.ogg"}, new String[] {"Bell", "B"},
				new String[] {"asset", "remote file"}));

		AudioServiceTest.command(service, ACTION + "PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.LoadState.Acquired, service.loadState);
		// A PLAY during playback restarts the clip from 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(400, service.getCurrentPosition());
		AudioServiceTest.command(service, ACTION + "PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getCurrentPosition());

		AudioServiceTest.command(service, ACTION + "PAUSE", -1);
		assertTrue(service.isPaused());
		// PAUSE_IF_PLAYING while already paused leaves the state unchanged; PLAY_IF_PAUSED then
		// resumes, and the same pause command pauses for real.
		AudioServiceTest.command(service, ACTION + "PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		AudioServiceTest.command(service, ACTION + "PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		AudioServiceTest.command(service, ACTION + "PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());

		// SKIP moves to the second playlist item and REWIND back to the first, and playback
		// carries on through both.
		AudioServiceTest.command(service, ACTION + "SKIP", -1);
		assertEquals("B", service.getCurrentItem().title);
		AudioServiceTest.command(service, ACTION + "REWIND", -1);
		assertEquals("Bell", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// The URL action carries its address as the intent's data, not as an extra, and the main
		// looper is idled afterwards so posted work runs before the checks.
		Intent url = new Intent(ACTION + "URL", Uri.parse("http://localhost/d.ogg"), service, SoundboardService.class);
		service.onStartCommand(url, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("http://localhost/d.ogg", service.getCurrentItem().uri);

		AudioServiceTest.command(service, ACTION + "STOP", -1);
		assertTrue(service.isStopped());
	}
}
