package com.mivorio.dev627090.app651573;

import android.content.Context;

/**
 * The app name that the screens fall back on for "Listening to ..." when no track text is known.
 */
public final class AppColors {

	private AppColors() {
	}

	/** The string resource id of the fallback name. */
	public static int getThemeId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int resId) {
		// The resId must name a string resource, or getString throws Resources.NotFoundException.
		return context.getString(resId);
	}
}
