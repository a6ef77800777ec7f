/*
 * Resolves the launcher activity through the package manager and drives it to a visible state
 * under Robolectric. It then prints the title and list rows, and draws the decor view into a
 * bitmap that is saved as PNG.
 */
package com.mivorio.dev627090.app651573;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, under Robolectric: the activity that the manifest names as
 * launcher is started, what it shows is printed, and a screenshot is written to
 * target/screenshot.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Limiting the intent to this package keeps resolveActivity from matching launcher
		// activities of other packages.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The class is loaded by the name taken from the manifest, so the cast is unchecked and
		// holds only if that name is an Activity subclass.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
		// Idling the main looper runs work posted during startup before the views are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("Screen: " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The null check lets screens without R.id.list skip printing rows.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size: the qualifiers give 360 by 640 dp,
		// which at xhdpi's factor of 2 is 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so target must exist there.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
