/*
 * Tests of how feeds, images and other values are kept between downloads. They cover the memory
 * cache service, the persistence service that writes resources to files, and the resource
 * information service that decides expiry from stored times and TTLs. Several tests end the app
 * with host.after() and start a fresh one, so only what was persisted survives.
 * ContentServer.served lists the paths the server answered, and counting entries in it shows
 * whether a resource was downloaded again.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxMapScreen;
import dalbetia.mobile.screen.BxMapV2Screen;
import dalbetia.mobile.service.BxCacheService;
import dalbetia.mobile.service.BxPersistenceService;
import dalbetia.mobile.service.BxResourceInformationService;
import dalbetia.mobile.service.BxServiceFactory;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CachingTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Every test that uses this goes on from the point where the news listing shows its three feed
	 * rows.
	 */
	private void StartOnNews() {
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
	}

	private static boolean Expired(String url) {
		return BxServiceFactory.GetResourceInformationService().IsResourceExpired(url);
	}

	/** Moves the time the resource was stored back by the given minutes, as if they had passed. */
	private static void Age(String url, int minutes) {
		BxResourceInformationService.BxPersistedResourceMeta meta = BxServiceFactory.GetResourceInformationService().GetResourceMeta(url);
		// The 1000L makes the product long before the subtraction; 3 minutes moves the stored time
		// back by 180000 ms, which is how Expired can be tested without waiting.
		ReflectionHelpers.setField(meta, "lastModifiedDate", meta.GetLastModifiedMillis() - minutes * 60 * 1000L);
	}

	@Test
	public void aRestartWithTheServerGoneShowsWhatWasStored() throws Exception {
		host.Serve();
		StartOnNews();
		host.Run(1000);

		host.after(); // the app ends and the server stops
		// A fresh app process follows, so the second start can only show what the first one
		// persisted.
		host.NewProcess();
		StartOnNews();
		assertTrue(AppHost.Describe(host.Top()).contains("[Keynote opens the conference]"));
	}

	@Test
	public void feedsExpireByDataSourceTtlThenFeedTtlThenHttpHeaders() throws Exception {
		// Gives the news data source its own TTL of two, set in the manifest.
		ContentServer server = host.Serve("http://localhost:8765/news.xml</value></itemvalue></item>",
				"http://localhost:8765/news.xml</value></itemvalue></item><item type=\"number\"><name>urn:bx:merlin:datasource:ttl</name><itemvalue><value>2</value></itemvalue></item>");
		AppHost.Edit(server.folder.resolve("photos.xml"), "<title>Photos</title>", "<title>Photos</title><ttl>5</ttl>");
		// A two-second max-age in the server's headers, which only more.xml relies on, since it
		// carries neither kind of TTL.
		server.maxAge = 2;
		StartOnNews();
		// Opening the gallery tab and then the More tab makes all three feeds download and be
		// stored before their expiry is checked.
		host.Tab(1);
		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("( [Venue map] )")));
		String news = "http://localhost:8765/news.xml", gallery = "http://localhost:8765/photos.xml", more = "http://localhost:8765/more.xml";
		assertFalse(Expired(news) || Expired(gallery) || Expired(more));

		// after three minutes the data source's TTL (2) has passed, the feed's (5) not
		Age(news, 3);
		Age(gallery, 3);
		assertTrue(Expired(news));
		assertFalse(Expired(gallery));
		// the headers' max-age of two seconds counts where no TTL is given
		host.Run(2500);
		assertTrue(Expired(more));
		assertFalse(Expired(gallery));

		// an expired feed is downloaded again by the next screen that shows it
		int newsDownloads = Collections.frequency(server.served, "/news.xml");
		host.Click("Venue map");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxMapScreen));
		assertTrue(host.RunUntil(() -> Collections.frequency(server.served, "/news.xml") == newsDownloads + 1));
	}

	@Test
	public void freshFeedsAndStyleImagesAreNotDownloadedAgain() throws Exception {
		ContentServer server = host.Serve();
		StartOnNews();
		host.Tab(3);
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxMapV2Screen));
		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("( [Venue map] )")));
		assertEquals(1, Collections.frequency(server.served, "/news.xml"));
		assertEquals(1, Collections.frequency(server.served, "/header.png"));
	}

	@Test
	public void aFullCacheDropsItsLowestRatedValueUnderAllItsUrls() {
		BxCacheService cache = BxServiceFactory.GetCacheService();
		// Two URLs with an equal value; the test expects them to be dropped together.
		cache.Set("http://localhost:8765/a.html", "the same page");
		cache.Set("http://localhost:8765/b.html", "the same page");
		// more values than the application's 40, each asked for twice, all newer than the shared one
		for (int i = 0; i < 40; i++) {
			cache.Set("http://localhost:8765/" + i + ".html", "page " + i);
			cache.Set("http://localhost:8765/" + i + ".html", "page " + i);
		}
		// The shared value plus forty others make 41 values, one over the limit, so one must go.
		// The shared one was asked for once per URL and is older than all the rest, and both URLs
		// lose it.
		assertFalse(cache.IsCached("http://localhost:8765/a.html") || cache.IsCached("http://localhost:8765/b.html"));
		assertTrue(cache.IsCached("http://localhost:8765/39.html"));
	}

	@Test
	public void aValueThatCannotBeStoredLeavesTheStoredOne() {
		BxPersistenceService persistence = BxServiceFactory.GetPersistenceService();
		persistence.Store("http://localhost:8765/page.html", "the stored page", "literal");
		// A BitmapDrawable without a bitmap gives nothing to write, and the page already stored
		// under the same URL must stay as it was.
		persistence.Store("http://localhost:8765/page.html", new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), (Bitmap) null), "image");
		// the writer takes them in order
		persistence.Store("http://localhost:8765/marker.html", "written last", "literal");
		// The marker is stored after the failing write, so once it is persisted the writer has
		// handled both earlier stores.
		assertTrue(host.RunUntil(() -> persistence.IsResourcePersisted("http://localhost:8765/marker.html")));
		assertEquals("the stored page", persistence.Load("http://localhost:8765/page.html", "literal"));
	}

	@Test
	public void aCorruptStoredFeedIsDownloadedAgain() throws Exception {
		ContentServer server = host.Serve();
		StartOnNews();
		host.Run(1000);
		// The path is taken while the app still runs. The file is overwritten only after the app
		// stops, so nothing writes it back first.
		File stored = BxServiceFactory.GetPersistenceService().PersistedFile("http://localhost:8765/news.xml");
		host.after();
		Files.write(stored.toPath(), "not a feed".getBytes(StandardCharsets.UTF_8));

		// A fresh server, so its served list counts only downloads made after the restart.
		ContentServer again = host.Serve();
		host.NewProcess();
		StartOnNews();
		// Exactly one download: the unreadable stored copy was not used, and the feed was fetched
		// again.
		assertEquals(1, Collections.frequency(again.served, "/news.xml"));
	}
}
