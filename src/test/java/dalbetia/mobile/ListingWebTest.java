package dalbetia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.screen.BxAboutScreen;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.view.BxAdUnitView;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListingWebTest {

	@Rule
	public final AppHost host = new AppHost();

	private ContentServer StartOnNews(String... manifestReplacements) throws Exception {
		ContentServer server = host.Serve(manifestReplacements);
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		return server;
	}

	private boolean Shows(String text) {
		return host.RunUntil(() -> AppHost.Describe(host.Top()).contains(text));
	}

	@Test
	public void listingShowsTheFeedAndARowTapOpensTheItem() throws Exception {
		StartOnNews();
		assertTrue(Shows("( [Keynote opens the conference] [15/12/2026 09:00:00] [The opening keynote starts at nine in the main hall.] )"));
		ListView list = (ListView) AppHost.FindView(host.Top().getWindow().getDecorView(), ListView.class);
		// the thumbnail (32 x 32) replaces the default one (24 x 24) once downloaded; a link marker shows
		assertTrue(host.RunUntil(() -> {
			ImageView thumb = (ImageView) AppHost.FindView(list.getChildAt(0), ImageView.class);
			return thumb.getDrawable().getIntrinsicWidth() > 24 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		}));

		// the ad unit after the rows opens its page in a viewer
		ViewGroup ad = (ViewGroup) AppHost.FindView(host.Top().getWindow().getDecorView(), BxAdUnitView.class);
		ad.getChildAt(ad.getChildCount() - 1).performClick();
		host.Run(300);
		assertEquals("http://localhost:8765/page.html?ad=1", AppHost.external.get(0).getDataString());

		host.Click("Workshops in the afternoon");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen && AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?item=2>")));
		BxRssItem item = (BxRssItem) ((BxBrowserScreen) host.Top()).GetScreenContext().getSerializable("CELL_DATA");
		assertEquals("51.5033,-0.1195", item.GetGuid());
	}

	@Test
	public void refreshLoadsTheFeedAgain() throws Exception {
		ContentServer server = StartOnNews();
		assertTrue(Shows("rows: 3"));
		String feed = new String(Files.readAllBytes(server.folder.resolve("news.xml")), StandardCharsets.UTF_8);
		Files.write(server.folder.resolve("news.xml"), feed.replaceFirst("<item>",
				"<item><title>Late news</title><link>http://localhost:8765/page.html</link></item><item>").getBytes(StandardCharsets.UTF_8));

		host.Command("refresh");
		assertTrue(Shows("rows: 4"));
		assertTrue(AppHost.Describe(host.Top()).contains("[Late news]"));
	}

	@Test
	public void emptyAndFailedFeedsShowTheStatusMessage() throws Exception {
		ContentServer server = host.Serve("http://localhost:8765/news.xml", "http://localhost:8765/empty.xml",
				"http://localhost:8765/more.xml", "http://localhost:8765/nosuch.xml");
		Files.write(server.folder.resolve("empty.xml"), "<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>".getBytes(StandardCharsets.UTF_8));
		host.Start();
		assertTrue(Shows("[Nothing to show yet]"));
		assertTrue(AppHost.Describe(host.Top()).contains("rows: 0"));

		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("[More]") && AppHost.Describe(host.Top()).contains("[Nothing to show yet]")));
	}

	@Test
	public void pagesTemplatesAndLinks() throws Exception {
		StartOnNews();
		host.Click("Keynote opens the conference");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen && AppHost.Describe(host.Top()).contains("<page")));

		host.Link("mailto:info@example.org");
		host.Link("tel:+440000000000");
		host.Link("bx:mobile:command:about");
		host.Run(500);
		assertEquals(Intent.ACTION_SEND, AppHost.external.get(0).getAction());
		assertArrayEquals(new String[] { "info@example.org" }, AppHost.external.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Intent.ACTION_DIAL, AppHost.external.get(1).getAction());
		assertEquals("tel:+440000000000", AppHost.external.get(1).getDataString());
		// the about screen's template, with its values
		assertTrue(AppHost.Describe(host.Top()), host.RunUntil(() -> host.Top() instanceof BxAboutScreen
				&& AppHost.Describe(host.Top()).contains("<h1>About IDM Attend</h1><p>Version 1</p>")));
	}

	@Test
	public void theContentProviderOpensPersistedResources() throws Exception {
		StartOnNews();
		host.Run(1000);
		Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.asset_content_provider_authority) + "/bg.png");
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			// the image as the app persisted it
			Bitmap image = BitmapFactory.decodeStream(in);
			assertEquals(32, image.getWidth());
			assertEquals(48, image.getHeight());
		}
	}
}
