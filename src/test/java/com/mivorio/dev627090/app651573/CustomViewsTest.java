/*
 * Robolectric tests for four custom views: each view is built from an attribute set made in code,
 * then driven through measure, a state change, a listener call or a draw, and its visible result
 * is checked. The aspect-ratio cases share measuredImage, which puts a 200 by 100 drawable in a
 * 400 by 400 parent carrying the bounding id and measures at 300 exactly. The panel case reads
 * private fields through the reflective field helper. The texture case zeroes the static
 * TextureSizeLimits fields before drawing so its checks depend only on its own draws.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * Application context from Robolectric, shared by every view these tests build.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds an image view whose aspectMatch is the given flag string, bounded by the view with
	 * the content id at ratio 0.5, and returns it already measured with a 300 by 300 exact spec.
	 */
	private AspectRatioImageView measuredImage(String match) {
		AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match)
				.addAttribute(R.attr.boundingView, "@android:id/content")
				.addAttribute(R.attr.horizontalRatio, "0.5")
				.build());
		GradientDrawable twoByOne = new GradientDrawable();
		twoByOne.setSize(200, 100);
		image.setImageDrawable(twoByOne);
		// The parent is never measured itself, so its 400 by 400 layout params are the only size
		// it has; its content id is what the boundingView lookup searches ancestors for.
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(image);
		// Both dimensions are EXACTLY 300, so any size below 300 in the asserts comes from the
		// view's own aspect logic.
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		image.measure(spec, spec);
		return image;
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawableCappedByTheBoundingView() {
		// The width is capped at half the 400 wide ancestor, and the 2:1 drawable halves it.
		AspectRatioImageView widthOnly = measuredImage("width");
		// Only width matched: the width keeps the spec's 300, yet the height is 100, the 2:1
		// drawable's height for a 200 width.
		assertEquals(300, widthOnly.getMeasuredWidth());
		assertEquals(100, widthOnly.getMeasuredHeight());

		// Width and height matched: the width is also cut, to 200, with the height 100.
		AspectRatioImageView both = measuredImage("width|height");
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());

		// In a window where no ancestor has the bounding view's id, the drawable alone sizes it.
		AspectRatioImageView unbounded = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.boundingView, "@android:id/list")
				.addAttribute(R.attr.horizontalRatio, "0.5")
				.build());
		// Reuses the same 200 by 100 drawable so the missing bounding ancestor is the only
		// difference from the cases above.
		unbounded.setImageDrawable(both.getDrawable());
		// setContentView gives the view a window and a real parent chain to search.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unbounded);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		unbounded.measure(spec, spec);
		assertEquals(300, unbounded.getMeasuredWidth());
		// No bound applies, so the width stays 300 and the 2:1 drawable gives 300 / 2 = 150.
		assertEquals(150, unbounded.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsByStateAndSetTintSetsOrClearsIt() {
		// tintColor names a framework color state list, so the filter color follows the view's
		// drawable state.
		TintableImageView image = new TintableImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tintColor, "@android:color/primary_text_light")
				.build());
		ColorStateList list = context.getColorStateList(android.R.color.primary_text_light);
		// The expected color comes from the same list for the current enabled state; 0 is returned
		// if no state matches.
		int enabled = list.getColorForState(image.getDrawableState(), 0);
		// Filter equality compares color and mode, so this pins the exact SRC_IN tint the view
		// applied.
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		// Disabling must re-tint from the new drawable state.
		image.setEnabled(false);
		int disabled = list.getColorForState(image.getDrawableState(), 0);
		// Guards the next assert: if both states gave one color it would pass without any re-tint.
		assertNotEquals(enabled, disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		// The static setTint replaces both the image resource and the tint list of the given view.
		TintableImageView.setTint(image, android.R.drawable.ic_media_play, ColorStateList.valueOf(0xFF00FF00));
		assertNotNull(image.getDrawable());
		assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		// Resource 0 with a null list clears both the drawable and the filter.
		TintableImageView.setTint(image, 0, null);
		assertNull(image.getDrawable());
		assertNull(image.getColorFilter());
	}

	@Test
	public void slidingPanelReadsItsDurationLoadsItsFadeAndHidesWhenAnAnimationEnds() throws Exception {
		SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationDuration, "150")
				.build());
		// duration and fadeAnimation are private and read by name, so renaming either breaks this
		// test at run time, not at compile time.
		assertEquals(150, field(panel, "duration"));
		assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);

		// Calls the listener directly with the fade, as the framework would when the fade ends.
		panel.animationListener.onAnimationEnd((Animation) field(panel, "fadeAnimation"));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheLimitsOnlyFromAHardwareCanvas() {
		// Zeroed first so the software check below sees only what this test's draws write.
		TextureSizeLimits.maxWidth = 0;
		TextureSizeLimits.maxHeight = 0;
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
		// A bitmap-backed canvas is not hardware accelerated, so the limits must stay 0.
		software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureSizeLimits.maxWidth);
		assertEquals(0, TextureSizeLimits.maxHeight);

		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
		// An anonymous Canvas overrides only the three calls the layout reads, reporting hardware
		// acceleration and 4096 by 2048 limits.
		layout.draw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureSizeLimits.maxWidth);
		assertEquals(2048, TextureSizeLimits.maxHeight);
		// Drawing is switched off after the first draw.
		assertTrue(layout.willNotDraw());
	}

	/**
	 * getDeclaredField looks only at the object's runtime class, so a field declared on a
	 * superclass throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
