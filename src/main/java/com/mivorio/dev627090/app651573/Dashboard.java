/*
 * Shows a list of the audio screens and opens the one tapped. SCREENS holds the activity classes
 * and TITLES the string resources of their titles, and the two arrays are matched by index.
 * onCreate turns the titles into plain strings for an ArrayAdapter. The tap handler uses the row
 * position to pick the class to start.
 */
package com.mivorio.dev627090.app651573;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by their titles and opens the one tapped.
 */
public class Dashboard extends ActionBarListDashboardActivity {

	/**
	 * The order here is the order of the rows, and entry i must belong to the same screen as
	 * TITLES[i].
	 */
	static final Class<?>[] SCREENS = { Audio176951.class, Audio176953.class, Audio176954.class,
			Audio176955.class, Audio176956.class, Audio176958.class, Audio176959.class, Audio176961.class,
			Audio176962.class, Audio176965.class, Audio176966.class, Audio176968.class, Audio176970.class,
			Audio176971.class, Audio176973.class, Audio176974.class, Audio176976.class, Audio176979.class,
			Audio176981.class, Audio176982.class };

	/**
	 * Must have at least as many entries as SCREENS, because onCreate reads TITLES by SCREENS'
	 * indexes.
	 */
	static final int[] TITLES = { R.string.Audio176951_activity_title, R.string.Audio176953_activity_title,
			R.string.Audio176954_activity_title, R.string.Audio176955_activity_title,
			R.string.Audio176956_activity_title, R.string.Audio176958_activity_title,
			R.string.Audio176959_activity_title, R.string.Audio176961_activity_title,
			R.string.Audio176962_activity_title, R.string.Audio176965_activity_title,
			R.string.Audio176966_activity_title, R.string.Audio176968_activity_title,
			R.string.Audio176970_activity_title, R.string.Audio176971_activity_title,
			R.string.Audio176973_activity_title, R.string.Audio176974_activity_title,
			R.string.Audio176976_activity_title, R.string.Audio176979_activity_title,
			R.string.Audio176981_activity_title, R.string.Audio176982_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		// The list view is looked up only after super.onCreate has run.
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// The activity itself is the click listener, so taps reach onItemClick below.
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter rows follow SCREENS' order, so the position indexes SCREENS directly:
		// tapping the third row (position 2) starts Audio176954.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
