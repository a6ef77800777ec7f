/*
 * Starts the app under Robolectric, checks that the application object is the app's own subclass,
 * and opens the home activity to check its title and the ordered list of twenty screen names.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void appStartsAtHomeWithTheScreenTitles() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MivorioApplication);

		Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
		assertEquals("Mivorio Audio", home.getTitle().toString());
		ListView list = (ListView) home.findViewById(R.id.list);
		// Twenty entries, with the first and last checked by value so the order is pinned at both
		// ends.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("Chimes", list.getAdapter().getItem(0));
		assertEquals("Night Sounds", list.getAdapter().getItem(19));
	}
}
