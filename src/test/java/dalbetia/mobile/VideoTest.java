/*
 * Opens video screens from the More tab and checks what the player is given. The cases are the
 * feed's first clip, a clip chosen by thumbnail, nothing for an empty feed, and an external VIEW
 * intent from the simple video screen. OpenFromMore starts the app, waits for the news listing,
 * opens tab 4 and clicks the named row. Video finds the VideoView in the video screen's window.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxSimpleVideoScreen;
import dalbetia.mobile.screen.BxVideoScreen;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Rule
	public final AppHost host = new AppHost();

	private void OpenFromMore(String row) throws Exception {
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("( [" + row + "] )")));
		host.Click(row);
	}

	private VideoView Video() {
		return (VideoView) AppHost.FindView(host.Find(BxVideoScreen.class).getWindow().getDecorView(), VideoView.class);
	}

	@Test
	public void theFirstVideoPlaysAndAThumbnailSwitchesIt() throws Exception {
		host.Serve();
		OpenFromMore("Videos");
		// getVideoPath comes from the Robolectric shadow, which records the path set on the
		// VideoView.
		assertTrue(host.RunUntil(() -> host.Find(BxVideoScreen.class) != null && Video() != null
				&& "http://localhost:8765/clip1.mp4".equals(shadowOf(Video()).getVideoPath())));

		// the thumbnails, in the player's controls, are built once the player has the video
		assertTrue(host.RunUntil(() -> host.Click("Keynote")));
		assertEquals("http://localhost:8765/clip2.mp4", shadowOf(Video()).getVideoPath());
	}

	@Test
	public void aFeedWithNoItemsLeavesThePlayerEmpty() throws Exception {
		ContentServer server = host.Serve();
		// Points the Videos row at a new feed whose channel has no items.
		AppHost.Edit(server.folder.resolve("more.xml"), "videos.xml", "novideos.xml");
		Files.write(server.folder.resolve("novideos.xml"), "<rss version=\"2.0\"><channel><title>None</title></channel></rss>".getBytes(StandardCharsets.UTF_8));
		OpenFromMore("Videos");
		assertTrue(host.RunUntil(() -> host.Find(BxVideoScreen.class) != null && Video() != null));
		host.Run(500);
		// A null path means no video was ever set; the screen also stays open.
		assertNull(shadowOf(Video()).getVideoPath());
		assertFalse(host.Find(BxVideoScreen.class).isFinishing());
	}

	@Test
	public void simpleVideoHandsItsUrlToAPlayer() throws Exception {
		host.Serve();
		OpenFromMore("Welcome clip");
		assertTrue(host.RunUntil(() -> !AppHost.external.isEmpty()));
		Intent player = AppHost.external.get(0);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals("http://localhost:8765/clip1.mp4", player.getDataString());
		// The simple video screen finishes once it has handed off the URL.
		assertTrue(host.Find(BxSimpleVideoScreen.class).isFinishing());
	}
}
