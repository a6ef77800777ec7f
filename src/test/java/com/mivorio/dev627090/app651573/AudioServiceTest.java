/*
 * Exercises AudioService under Robolectric with ShadowMediaPlayer as the decoder: every source
 * lasts 1000 ms, and /tracks/missing.ogg fails when set. setUp binds to a created service, takes
 * it from the ServiceBinder and loads a three-track playlist. Each test sends commands through
 * command, which calls onStartCommand and then idles the main looper so the posted player
 * callbacks run. Results are read back from the recorded broadcasts, the service's getters and its
 * foreground notification.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's decoder: every source plays for one second, except the unreadable one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Setting this path as the data source throws IOException("unreadable"), which
		// anUnplayableSourceBroadcastsError relies on.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/tracks/missing.ogg"), new IOException("unreadable"));
		// Track 0 is an asset; tracks 1 and 2 are remote files named by path.
		playlist = playlist(new String[] {"bell.ogg", "/tracks/b.ogg", "/tracks/c.ogg"}, new String[] {"Bell", "B", "C"},
				new String[] {"asset", "remote file", "remote file"});

		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, app, AudioService.class);
		// onBind returns a ServiceBinder whose weak reference leads back to the service; the field
		// keeps a strong reference for the test.
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
		service.setPlaylist(playlist);
	}

	static Playlist playlist(String[] files, String[] titles, String[] types) {
		// The third array is all nulls, one per file.
		return new Playlist.PlaylistBuilder("Audio176953/test", "Bells").expand(files, titles, new String[files.length], types).build();
	}

	static void command(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, service, service.getClass());
		// An index of -1 sends no EXTRA_TRACK_INDEX, the form used here by pause, next, previous
		// and stop.
		if (index != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling runs the callbacks the command posted, so each assertion sees the settled state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> states(Application app) {
		// Collects the EXTRA_STATE of every state broadcast since the test began, in order.
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	private Intent lastBroadcast(String action) {
		// Returns the latest broadcast with this action, or null when none was sent.
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private String playingTitle() {
		return service.hasTrack() ? service.getCurrentItem().title : null;
	}

	@Test
	public void playPlaysTheTrackBroadcastsItsStatesAndPostsTheNotification() {
		command(service, service.getPlayAction(), 0);

		// A play broadcasts Preparing, then Playing once the source is ready.
		assertEquals(Arrays.asList("Preparing", "Playing"), states(app));
		AudioItem item = lastBroadcast(AudioService.BROADCAST_STATE_CHANGED).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
		assertEquals("Bell", item.title);
		assertEquals("Bell", lastBroadcast(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertTrue(service.isPlaying());
		// The duration comes from the 1000 ms media info set in setUp.
		assertEquals(1000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(4, notification.actions.length);
		assertEquals("Bell", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void commandsChangeTheStateAndTheTrackAsTheModesSay() {
		command(service, service.getPlayAction(), 1);
		command(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the same index after a pause resumes B.
		command(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals("B", playingTitle());

		command(service, service.getNextAction(), -1);
		assertEquals("C", playingTitle());
		// At the end only ALL_TRACKS wraps.
		command(service, service.getNextAction(), -1);
		assertEquals("C", playingTitle());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service, service.getNextAction(), -1);
		assertEquals("Bell", playingTitle());
		// From the first track, previous wraps to the last under ALL_TRACKS.
		command(service, service.getPreviousAction(), -1);
		assertEquals("C", playingTitle());

		command(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop there is no track, and getDuration reports -1.
		assertEquals(-1, service.getDuration());
		assertEquals("Stopped", states(app).get(states(app).size() - 1));
	}

	@Test
	public void completionAdvancesRepeatsOrStops() {
		command(service, service.getPlayAction(), 0);
		// Advancing 1000 ms finishes Bell, and with the repeat mode left as it is, completion
		// moves on to B.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("B", playingTitle());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("B", playingTitle());
		// Three preparations: Bell, B, and B again under ONE_TRACK.
		assertEquals(3, Collections.frequency(states(app), "Preparing"));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service, service.getNextAction(), -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// C is the last track and repeat is OFF, so its completion stops the service.
		assertTrue(service.isStopped());
	}

	@Test
	public void anUnplayableSourceBroadcastsError() {
		service.setPlaylist(playlist(new String[] {"/tracks/missing.ogg"}, new String[] {"Missing"}, new String[] {"remote file"}));
		command(service, service.getPlayAction(), 0);

		assertTrue(service.isStopped());
		// The failure on setting the source stops the service, and the error names the track
		// title.
		assertEquals("Unable to play Missing", lastBroadcast(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

		// A track that fails while it plays takes the service out of the foreground.
		ShadowMediaPlayer.MediaInfo failsHalfway = new ShadowMediaPlayer.MediaInfo(1000, 0);
		failsHalfway.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Every later source now reports an error 500 ms into playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> failsHalfway);
		service.setPlaylist(playlist);
		command(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Advancing to the 500 ms mark fires the scheduled error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(service.isStopped());
		assertEquals("Unable to play B", lastBroadcast(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
