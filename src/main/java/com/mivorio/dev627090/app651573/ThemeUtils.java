package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for tinting the music controls with the toolbar theme's colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references through to the final value.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			// resourceId is 0 when the attribute holds a literal value, such as a raw colour.
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int style) {
		// Each call makes a new wrapper.
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour: the active tint. */
	public static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary (dimmer) text colour: the inactive tint. */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
	}

	public static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, Color.BLACK);
	}

	private static int getAttrColor(Context context, int attr, int fallback) {
		// The attribute is read against the context's theme. The fallback covers an attribute the
		// theme leaves unset.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// The TypedArray is recycled even when getColor throws.
			a.recycle();
		}
	}
}
