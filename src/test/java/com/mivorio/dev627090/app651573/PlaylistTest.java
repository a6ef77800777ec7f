/*
 * Builds a five-item playlist and walks it with next and previous under the sequential and shuffle
 * modes and each repeat mode, checking where the current index lands and whether each move is
 * allowed.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Next and previous follow the shuffle and repeat modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The five names fill all three name arguments of expand, and the type strings differ in case;
	 * index 3 is the live stream the first test checks.
	 */
	private static Playlist playlist(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
		String[] files = {"a.ogg", "b.ogg", "c.ogg", "d.ogg", "e.ogg"};
		String[] types = {"asset", "ASSET", "remote file", "Live Stream", "asset"};
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio176953/p", "t");
		builder.playlistMode = mode;
		builder.repeatMode = repeat;
		return builder.expand(files, files, files, types).build();
	}

	@Test
	public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
		Playlist list = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(0, list.getCurrentIndex());
		// previous returns false at the first item with repeat off.
		assertFalse(list.previous());
		list.setCurrentIndex(4);
		// At the last index, next returns false and leaves the index at 4.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(4, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(3, list.getCurrentIndex());
		assertTrue(list.getCurrentItem().type.isLiveStream());

		// ONE_TRACK: a COMPLETED advance replays index 3, but a MANUAL advance still moves on to
		// 4.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, list.getCurrentIndex());

		// ALL_TRACKS wraps both ways: next from 4 goes to 0, and previous from 0 goes back to 4.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(4, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndKeepsTheDisplayOrder() {
		Playlist list = playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// Shuffling after setting index 2 keeps 2 as the first index played.
		list.setCurrentIndex(2);
		list.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		played.add(list.getCurrentIndex());
		// Collects indices until next returns false, which with repeat off ends the shuffled
		// order.
		while (list.next(Playlist.AdvanceReason.MANUAL)) {
			played.add(list.getCurrentIndex());
		}
		assertEquals(2, (int) played.get(0));
		// Five distinct indices over five steps means each item was played exactly once.
		assertEquals(5, new HashSet<Integer>(played).size());
		assertEquals(5, played.size());
		// getItem still returns items in the a-to-e order given, so shuffling changes only the
		// play order.
		for (int i = 0; i < 5; i++) {
			assertEquals("abcde".charAt(i) + ".ogg", list.getItem(i).uri);
		}
		// previous retraces the recorded order back to its start and then fails at the first
		// played item.
		for (int i = 3; i >= 0; i--) {
			assertTrue(list.previous());
			assertEquals(played.get(i).intValue(), list.getCurrentIndex());
		}
		assertFalse(list.previous());

		// With ALL_TRACKS, previous from the first played item wraps to the last one played,
		// played.get(4).
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.previous());
		assertEquals(played.get(4).intValue(), list.getCurrentIndex());
	}
}
