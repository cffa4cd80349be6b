/*
 * Tests of the listing screen and the pages it opens: feed rows, thumbnails, ad units, refresh,
 * status messages, link arguments, page links and the content provider. Most tests start through
 * StartOnNews, which serves the manifest and waits for the three-row news listing; Shows then
 * polls the top screen's description for a text. AppHost.external collects the external intents
 * the app starts, in the order they were started, and several checks index into it.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.screen.BxAboutScreen;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.view.BxAdUnitView;
import dalbetia.mobile.view.BxTextView;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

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

	/**
	 * Polls rather than checking once, because rows, pages and messages appear only after
	 * downloads end.
	 */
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
			// Compares against the default's 24 scaled by density, so only the downloaded, wider
			// thumbnail passes.
			return thumb.getDrawable().getIntrinsicWidth() > 24 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		}));

		// the ad unit after the rows opens its page in a viewer
		ViewGroup ad = (ViewGroup) AppHost.FindView(host.Top().getWindow().getDecorView(), BxAdUnitView.class);
		// The ad unit's last child is the part that opens its page.
		ad.getChildAt(ad.getChildCount() - 1).performClick();
		host.Run(300);
		// The ad page opens outside the app, as the first external intent.
		assertEquals("http://localhost:8765/page.html?ad=1", AppHost.external.get(0).getDataString());

		// rows take the application's default height of 90 dp
		assertEquals(Math.round(90 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density), list.getChildAt(0).getHeight());

		host.Click("Workshops in the afternoon");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen && AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?item=2>")));
		// CELL_DATA holds the feed item of the tapped row.
		BxRssItem item = (BxRssItem) ((BxBrowserScreen) host.Top()).GetScreenContext().getSerializable("CELL_DATA");
		assertEquals("51.5033,-0.1195", item.GetGuid());
		// the item stays in the screen's context when its state is saved on leaving the app
		host.HomeAndBack();
		assertEquals(item, ((BxBrowserScreen) host.Top()).GetScreenContext().getSerializable("CELL_DATA"));
	}

	@Test
	public void highlightThumbnailsShowWhileARowIsPressed() throws Exception {
		ContentServer server = host.Serve();
		// Adds a highlight image to the first item, next to its thumbnail.
		AppHost.Edit(server.folder.resolve("news.xml"), "<media:thumbnail url=\"http://localhost:8765/thumb1.png\"/>",
				"<media:thumbnail url=\"http://localhost:8765/thumb1.png\"/><media:highlight url=\"http://localhost:8765/marker.png\"/>");
		host.Start();
		assertTrue(Shows("rows: 3"));
		ListView list = (ListView) AppHost.FindView(host.Top().getWindow().getDecorView(), ListView.class);
		// downloaded: thumb1.png (32 wide) normally, marker.png (8 wide) when pressed
		assertTrue(host.RunUntil(() -> ((ImageView) AppHost.FindView(list.getChildAt(0), ImageView.class)).getDrawable() instanceof StateListDrawable));
		assertEquals(8, PressedWidth(list));

		// from the memory cache, once the feed brings a changed row
		AppHost.Edit(server.folder.resolve("news.xml"), "The opening keynote starts at nine", "The opening keynote starts at ten");
		// The changed feed alters the first row, so its view is filled again and the highlight
		// must be set up anew.
		host.Command("refresh");
		assertTrue(Shows("starts at ten"));
		assertEquals(8, PressedWidth(list));
	}

	/**
	 * Checks that the normal state shows the 32-wide thumbnail, then sets the pressed state and
	 * returns the width now current; the drawable is left pressed.
	 */
	private static int PressedWidth(ListView list) {
		Drawable thumb = ((ImageView) AppHost.FindView(list.getChildAt(0), ImageView.class)).getDrawable();
		assertEquals(32, ((BitmapDrawable) thumb.getCurrent()).getBitmap().getWidth());
		thumb.setState(new int[] { android.R.attr.state_pressed });
		return ((BitmapDrawable) thumb.getCurrent()).getBitmap().getWidth();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLabelIsEllipsizedAgainForItsNewSize() {
		BxTextView label = new BxTextView(RuntimeEnvironment.getApplication());
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		label.setEllipsize(TextUtils.TruncateAt.END);
		String text = "The opening keynote starts at nine in the main hall.";
		label.setText(text);
		// Twenty pixels cannot hold the text, so it ends in an ellipsis; four thousand can, and
		// the full text must come back.
		Resize(label, 20);
		assertTrue(label.getText().toString(), label.getText().toString().endsWith("\u2026"));
		Resize(label, 4000);
		assertEquals(text, label.getText().toString());
	}

	/**
	 * Measures and lays out at exactly width by 100 pixels, then dispatches a pre-draw so that
	 * pre-draw listeners run as they would before a real frame.
	 */
	private static void Resize(View view, int width) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 100);
		view.getViewTreeObserver().dispatchOnPreDraw();
	}

	@Test
	@Config(qualifiers = "de")
	public void englishFeedDatesReadOnAGermanDevice() throws Exception {
		StartOnNews();
		assertTrue(Shows("[Keynote opens the conference] [15/12/2026 09:00:00]"));
	}

	@Test
	public void rowLinksTakeTheScreensLinkArgumentsAndSkipAMalformedOne() throws Exception {
		// The screen's link arguments: src=app is well formed, while off=50% ends in a bare
		// percent sign.
		ContentServer server = host.Serve("<id>news</id><properties>", "<id>news</id><properties>"
				+ "<item type=\"literal\"><name>article.linkargs</name><itemvalue><value>src=app&amp;off=50%</value></itemvalue></item>");
		// The second item's link gains a title argument for the next screen.
		AppHost.Edit(server.folder.resolve("news.xml"), "page.html?item=2<", "page.html?item=2&amp;bx:mobile:next:screen:title=Workshops<");
		host.Start();
		assertTrue(Shows("rows: 3"));
		host.Click("Workshops in the afternoon");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen && AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?item=2")));
		String page = AppHost.Describe(host.Top());
		// The page URL keeps src=app and leaves out the malformed off argument.
		assertTrue(page, page.contains("src=app") && !page.contains("off="));
	}

	@Test
	public void refreshLoadsTheFeedAgain() throws Exception {
		ContentServer server = StartOnNews();
		assertTrue(Shows("rows: 3"));
		String feed = new String(Files.readAllBytes(server.folder.resolve("news.xml")), StandardCharsets.UTF_8);
		// Puts a new item first in the served feed, so a refresh gives four rows.
		Files.write(server.folder.resolve("news.xml"), feed.replaceFirst("<item>",
				"<item><title>Late news</title><link>http://localhost:8765/page.html</link></item><item>").getBytes(StandardCharsets.UTF_8));

		// a reader walking the items while the refresh replaces them
		Iterator<BxRssItem> reading = ((BxListingScreen) host.Top()).GetDataSourcePrivider().GetDataSource().iterator();
		host.Command("refresh");
		assertTrue(Shows("rows: 4"));
		assertTrue(AppHost.Describe(host.Top()).contains("[Late news]"));
		assertEquals("Keynote opens the conference", reading.next().GetTitle());
		// the provider's update worker goes once idle
		ThreadPoolExecutor updates = ReflectionHelpers.getField(((BxListingScreen) host.Top()).GetDataSourcePrivider(), "threadExecutor");
		assertTrue(host.RunUntil(() -> updates.getPoolSize() == 0));
	}

	@Test
	public void emptyAndFailedFeedsShowTheStatusMessage() throws Exception {
		// the screen's general key makes every status message dismissible, under the style's text
		ContentServer server = host.Serve("http://localhost:8765/news.xml", "http://localhost:8765/empty.xml",
				"http://localhost:8765/more.xml", "http://localhost:8765/nosuch.xml",
				"<id>news</id><properties>", "<id>news</id><properties><item type=\"boolean\"><name>datasource.status.message.dismissible</name><itemvalue><value>true</value></itemvalue></item>");
		// A valid channel with no items.
		Files.write(server.folder.resolve("empty.xml"), "<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>".getBytes(StandardCharsets.UTF_8));
		host.Start();
		assertTrue(Shows("[Nothing to show yet]"));
		assertTrue(AppHost.Describe(host.Top()).contains("rows: 0"));
		// Click reports that the message was found and tapped; being dismissible, the message then
		// goes away.
		assertTrue(host.Click("Nothing to show yet"));
		assertFalse(AppHost.Describe(host.Top()).contains("[Nothing to show yet]"));

		// The More tab's feed cannot be downloaded at all, and it shows the same message.
		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("[More]") && AppHost.Describe(host.Top()).contains("[Nothing to show yet]")));
	}

	@Test
	public void pagesTemplatesAndLinks() throws Exception {
		StartOnNews();
		host.Click("Keynote opens the conference");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen && AppHost.Describe(host.Top()).contains("<page")));

		// One link of each kind: mail, phone and an app command.
		host.Link("mailto:info@example.org");
		host.Link("tel:+440000000000");
		host.Link("bx:mobile:command:about");
		host.Run(500);
		// The mail link became a send intent with the address, and the phone link a dial intent
		// with the number.
		assertEquals(Intent.ACTION_SEND, AppHost.external.get(0).getAction());
		assertArrayEquals(new String[] { "info@example.org" }, AppHost.external.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Intent.ACTION_DIAL, AppHost.external.get(1).getAction());
		assertEquals("tel:+440000000000", AppHost.external.get(1).getDataString());
		// on a device without a dialer the link is not followed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(host.Link("tel:+440000000001"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// the about screen's template, with its values
		assertTrue(AppHost.Describe(host.Top()), host.RunUntil(() -> host.Top() instanceof BxAboutScreen
				&& AppHost.Describe(host.Top()).contains("<h1>About IDM Attend</h1><p>Version 1</p>")));
	}

	@Test
	public void theContentProviderOpensPersistedResources() throws Exception {
		StartOnNews();
		host.Run(1000);
		// The provider's authority comes from a string resource, and the path names the persisted
		// file.
		Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.asset_content_provider_authority) + "/bg.png");
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			// the image as the app persisted it
			Bitmap image = BitmapFactory.decodeStream(in);
			// 32 by 48 is bg.png, the portrait background.
			assertEquals(32, image.getWidth());
			assertEquals(48, image.getHeight());
		}
	}
}
