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

	static final String[] SCREENS = { "Audio176951", "Audio176953", "Audio176954", "Audio176955", "Audio176956",
			"Audio176958", "Audio176959", "Audio176961", "Audio176962", "Audio176965", "Audio176966", "Audio176968",
			"Audio176970", "Audio176971", "Audio176973", "Audio176974", "Audio176976", "Audio176979", "Audio176981",
			"Audio176982" };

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
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
