/*
 * Binds a three-track asset playlist to AudioListAdapter inside a RecyclerView and lays the view
 * out by hand. It checks the rows' titles, that taps and long presses reach the two listeners with
 * the row's position, and that getItem is null outside the list.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

	@Test
	public void rowsShowTheTitlesAndHandTapsAndLongPressesToTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// expand takes parallel arrays of file names, titles, an all-empty third array and types,
		// with one entry per track.
		Playlist playlist = new Playlist.PlaylistBuilder("Test/list", "Test").expand(
				new String[] { "one.wav", "two.wav", "three.wav" },
				new String[] { "One", "Two", "Three" },
				new String[] { "", "", "" },
				new String[] { "asset", "asset", "asset" }).build();
		final List<String> calls = new ArrayList<String>();
		AudioListAdapter adapter = new AudioListAdapter(activity,
				new AudioListAdapter.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						calls.add("tap " + position);
					}
				},
				new AudioListAdapter.TrackContextMenuListener() {
					@Override
					public void onCreateTrackContextMenu(ContextMenu menu, int position) {
						calls.add("menu " + position);
					}
				},
				null, R.layout.audio_list_row_audio176953);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		adapter.setPlaylist(playlist);
		// An explicit measure and layout make the RecyclerView create and bind its rows; at 800 px
		// all three fit, so getChildCount is 3.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		assertEquals(3, recycler.getChildCount());
		assertEquals("Two", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		recycler.getChildAt(2).performClick();
		recycler.getChildAt(1).performLongClick();
		// The tap on the third row reports position 2 to the click listener, and the long press on
		// the second reports position 1 to the menu listener, in that order.
		assertEquals("[tap 2, menu 1]", calls.toString());
		// Both one past the end and -1 give null rather than throwing.
		assertNull(adapter.getItem(3));
		assertNull(adapter.getItem(-1));
	}
}
