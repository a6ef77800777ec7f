/*
 * Gives a top-level screen an empty parent list and an unreachable parent, so MivorioActivity
 * shows the toolbar without an Up arrow and ignores Home.
 */
package com.mivorio.dev627090.app651573;

/**
 * Base of the home screen: it has no parent screen.
 */
public abstract class DashboardActivity extends MivorioActivity {

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}
}
