/*
 * Exercises the manifest update flow. After the server publishes a higher version, returning to
 * the app offers an update; accepting it downloads the new manifest, rebuilds the tabs and keeps
 * it across a new process. StartAndPublishVersion2 waits for the server's first version-check line
 * before editing the manifest, so that check still sees version 1.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalbetia.mobile.screen.BxGalleryScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxTabBarScreen;
import dalbetia.mobile.screen.BxUpdateScreen;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public final AppHost host = new AppHost();

	private ContentServer StartAndPublishVersion2() throws Exception {
		ContentServer server = host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		assertTrue(host.RunUntil(() -> server.received.contains("version check 1 -> no update")));
		AppHost.Edit(server.folder.resolve("manifest.xml"), "<name>version</name><itemvalue><value>1</value>", "<name>version</name><itemvalue><value>2</value>",
				"<value>News</value>", "<value>Headlines</value>");
		return server;
	}

	@Test
	public void anAcceptedUpdateReplacesTheManifest() throws Exception {
		StartAndPublishVersion2();
		// HomeAndBack leaves and re-enters the app, where the tests expect the update check and
		// its dialog.
		host.HomeAndBack();
		assertTrue(host.RunUntil(() -> host.Dialog("Yes")));
		assertTrue(host.RunUntil(() -> host.Find(BxUpdateScreen.class) != null));
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Find(BxTabBarScreen.class)).contains("[Headlines]")));
		// the new model's tab bar, embedded in the starting activity, switches its tabs
		assertTrue(host.Tab(1));
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxGalleryScreen));

		// a new process starts on the persisted new manifest, with the server gone
		host.after();
		host.NewProcess();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Find(BxTabBarScreen.class) != null && AppHost.Describe(host.Find(BxTabBarScreen.class)).contains("[Headlines]")));
	}

	@Test
	public void noDialogWithoutANewerManifest() throws Exception {
		host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.HomeAndBack();
		// Two seconds with no dialog, because version 1 is still served.
		host.Run(2000);
		assertFalse(host.Dialog("Yes"));
	}

	@Test
	public void aFailedUpdateKeepsTheOldManifest() throws Exception {
		ContentServer server = StartAndPublishVersion2();
		host.HomeAndBack();
		assertTrue(host.RunUntil(() -> host.Dialog("Yes")));
		// Stopping the server right after Yes makes the version 2 download fail.
		server.Stop();
		assertTrue(host.RunUntil(() -> host.Find(BxUpdateScreen.class) != null));
		// UpdateVersion answers false when the download fails, and the screen says so
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Find(BxUpdateScreen.class)).contains("[No updates available.]")));
		host.after();
		host.NewProcess();
		host.Start();
		// News still shows, so nothing from the failed download was kept.
		assertTrue(host.RunUntil(() -> host.Find(BxTabBarScreen.class) != null && AppHost.Describe(host.Find(BxTabBarScreen.class)).contains("[News]")));
	}
}
