package com.mivorio.dev627090.app651573;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the subclass, puts the title in the action
 * bar and shows the Up arrow when the parent screen that getParentClassNamesArray() names exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether the parent screen of an activity can be reached. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(MivorioActivity activity, String themeKey) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null || names.length == 0) return false;
			try {
				// Only the first name counts, and only whether that class can be loaded.
				Class.forName(names[0]);
				return true;
			}
			catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses set their layout here, so it exists before the action bar is read below and
		// before their own onCreate code runs after super.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// With the toolbar off the bar is hidden; otherwise Up shows only for a reachable
			// parent.
			if (isToolbarEnabled()) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else actionBar.hide();
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	/** Called with the toolbar's colour and text colour once they are known; -1 means none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean readOnly) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of stacking
			// a new one, and finish() then drops this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
