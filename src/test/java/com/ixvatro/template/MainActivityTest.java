/*
 * Starts the app as the launcher would and checks that the splash hands over to TranslinkActivity,
 * whose trips and favorites tabs are in place. resetSingletons and startFromLauncher are public
 * static so other tests, such as SettingsTest, can reuse them. resetSingletons must run before
 * anything in a test creates ProfileManager or GlobalDataManager.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixvatro.TranslinkCompanion.TranslinkActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.tabs.Favorites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.ixvatro.ShadowSdkSandboxActivityAuthority;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MainActivityTest {

	/** The app's singletons outlive a test; each test starts the app afresh. */
	public static void resetSingletons() throws Exception {
		// Clears the private static instance field by reflection, so the next getInstance builds a
		// new object. The field name must match the one declared in each class.
		Field instance = ProfileManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		instance = com.ixvatro.common.util.GlobalDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the manifest's launcher activity and lets its splash pass. */
	public static Intent startFromLauncher() {
		// The launcher is found through the package manager, not named in the test, so the test
		// follows the manifest. get(0) throws if no launcher activity resolves.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		Activity splash;
		try {
			splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Advancing the main looper by two seconds runs the splash's delayed work. The splash must
		// then be finishing, and the activity it started is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherOpensTheMainScreenWithTripsAndFavourites() throws Exception {
		resetSingletons();
		Intent next = startFromLauncher();
		assertEquals(TranslinkActivity.class.getName(), next.getComponent().getClassName());
		TranslinkActivity main = Robolectric.buildActivity(TranslinkActivity.class, next).setup().get();
		// Tabs are looked up by tag in the local activity manager; trips is the tab shown first.
		assertTrue(main.getLocalActivityManager().getActivity("trips") instanceof DeparturesAndTrips);
		assertTrue(main.getLocalActivityManager().getActivity("favorites") instanceof Favorites);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DeparturesAndTrips);
		main.showTab("favorites");
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof Favorites);
	}
}
