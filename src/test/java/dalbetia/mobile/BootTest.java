/*
 * Robolectric tests of application start-up through the AppHost rule. Serve starts the local
 * content server, and its arguments read as pairs: a piece of manifest text, then the text put in
 * its place. Start launches the app, and Run or RunUntil advance it. One test follows the normal
 * path from the boot screen to the tab bar with a loaded listing. The others check that an unknown
 * screen type, or a missing server, leaves the starting activity in front with no screen model.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.screen.BxBootScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxTabBarScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void bootsFromTheManifestIntoTheTabBarWithTheFirstListing() throws Exception {
		// an item's value is its default itemvalue, before or after a conditional one
		host.Serve("<itemvalue><value>News</value></itemvalue></item>\n    <item type=\"literal\"><name>tab.2",
				"<itemvalue><datetimecondition/><value>Later</value></itemvalue><itemvalue><value>News</value></itemvalue></item>\n    <item type=\"literal\"><name>tab.2",
				"<itemvalue><value>Photos</value></itemvalue></item>\n    <item type=\"literal\"><name>tab.3",
				"<itemvalue><value>Photos</value></itemvalue><itemvalue><locationcondition/><value>Nearby</value></itemvalue></item>\n    <item type=\"literal\"><name>tab.3");
		host.Start();

		// Both conditions are needed because the listing screen can exist before its feed has
		// arrived; only "rows: 3" shows the feed was read.
		assertTrue(host.RunUntil(() -> host.Find(BxListingScreen.class) != null
				&& AppHost.Describe(host.Find(BxListingScreen.class)).contains("rows: 3")));
		BxBootScreen boot = host.Find(BxBootScreen.class);
		assertNotNull(boot);
		// The boot screen is still found but finishing, so it handed over to the tab bar rather
		// than staying in front.
		assertTrue(boot.isFinishing());
		String tabBar = AppHost.Describe(host.Find(BxTabBarScreen.class));
		assertTrue(tabBar, tabBar.contains("[News] [Photos] [Grid] [Places] [More]"));
		assertTrue(tabBar, tabBar.contains("{rows: 3 ( [Keynote opens the conference]"));
	}

	@Test
	public void anUnknownScreenTypeStopsTheStart() throws Exception {
		// Swaps the boot screen's type in the manifest for one that no screen class answers to.
		host.Serve("bx:merlin:screentype:boot", "bx:merlin:screentype:nosuch");
		host.Start();
		host.Run(3000);

		assertEquals(1, AppHost.started.size());
		assertTrue(host.Last() instanceof BxStartingActivity);
		assertFalse(host.Last().isFinishing());
		// No screen model was ever stored, so start-up stopped before any screen was built.
		assertNull(BxApplicationContext.GetInstance().Get("screen:model"));
	}

	@Test
	public void withoutTheServerTheFirstStartStaysOnTheLauncher() {
		// There is no Serve call here, so nothing answers the app's first request.
		host.Start();
		host.Run(3000);

		assertEquals(1, AppHost.started.size());
		assertNull(BxApplicationContext.GetInstance().Get("screen:model"));
	}
}
