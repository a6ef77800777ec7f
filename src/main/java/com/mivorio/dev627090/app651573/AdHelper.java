package com.mivorio.dev627090.app651573;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are shown. The ad container is hidden and the other calls
 * do nothing.
 */
public final class AdHelper {

	private static final AdHelper INSTANCE = new AdHelper();

	public static AdHelper getInstance() {
		return INSTANCE;
	}

	public static void setupAds(Activity activity, LinearLayout container) {
		// A null container is ignored; otherwise the ad area is set to GONE, so it takes no layout
		// space.
		if (container != null) container.setVisibility(View.GONE);
	}

	public static void refresh() {
	}

	public static void update() {
	}
}
