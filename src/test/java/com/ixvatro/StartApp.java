/*
 * Drives the app on Robolectric without asserting anything. It starts a local EfaServer on the
 * network file, points the Efa1 config at it, and builds whatever activity the manifest marks as
 * launcher. Each intent an activity starts is built by hand into the next activity. After every
 * screen, save idles the main looper and draws the window's decor view into a PNG under
 * target/screens. The server is stopped in a finally block, so a failing step does not leave it
 * running.
 */
package com.ixvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.content.MdvTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.efa.EfaServer;

/**
 * The start command (README, "Running the app"): starts the EFA stand-in on this machine, points
 * the app at it, starts the manifest's launcher activity, lets the splash pass to the main screen
 * and writes a PNG of each screen shown to target/screens/. Not a test: run it by name,
 * mvn -B -o test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class StartApp {
	/**
	 * Relative path, so the PNGs land under the directory the run starts in.
	 */
	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		EfaServer efa = EfaServer.start(0, "stubs/efa/network.txt");
		try {
			// Set before any activity is built, so screens that read this base URL on start see
			// the local server.
			AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.getBaseUrl();
			System.out.println("EFA stand-in at " + efa.getBaseUrl());
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			// Takes the first activity answering MAIN/LAUNCHER in this package; if there is none,
			// get(0) throws and the run stops.
			String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
			Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch)
					.setup().get();
			save(splash, "1-splash");
			// Moves the main looper's clock on 2 s so the splash's delayed start of the next
			// screen runs; if it has not run by then, getNextStartedActivity returns null and
			// getComponent fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			Intent next = shadowOf(splash).getNextStartedActivity();
			MdvTabActivity main = (MdvTabActivity) Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			save(main, "2-main-trips");
			// Switching tab stays in the same activity, so the same activity is saved a second
			// time.
			main.showTab("favorites");
			save(main, "3-main-favourites");
			// Robolectric only records the intents a menu click starts, so each one is built into
			// its own activity to be drawn; ids 101 and 103 map to the help and settings file
			// names.
			for (int item : new int[] { 101, 103 }) {
				shadowOf(main).clickMenuItem(item);
				Intent screen = shadowOf(main).getNextStartedActivity();
				Activity shown = Robolectric
						.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)
						.setup().get();
				save(shown, item == 101 ? "4-help" : "5-settings");
			}
		} finally {
			efa.stop();
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		// Idles first so pending layout and posted work finish before the view is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; a view with zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		SCREENS.mkdirs();
		File file = new File(SCREENS, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file);
	}
}
