package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import dalbetia.mobile.adapter.ImageDownloader;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxGalleryGridScreen;
import dalbetia.mobile.screen.BxGalleryScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.view.ViewFlow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Rule
	public final AppHost host = new AppHost();

	private void StartOnTab(int tab, Class<?> screen) throws Exception {
		host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Tab(tab);
		assertTrue(host.RunUntil(() -> screen.isInstance(host.Top()) && AppHost.Describe(host.Top()).contains("rows: 3")));
	}

	private static int ShownWidth(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private String Shared() {
		host.Command("bx:mobile:command:share");
		host.Run(300);
		Intent chooser = AppHost.external.get(AppHost.external.size() - 1);
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void galleryPagesShowTheImagesSwipeAndTapToggleTheHeader() throws Exception {
		StartOnTab(1, BxGalleryScreen.class);
		ViewFlow flow = (ViewFlow) AppHost.FindView(host.Top().getWindow().getDecorView(), ViewFlow.class);
		// photo1.png is 64 x 48, loaded through the resource service
		assertTrue(host.RunUntil(() -> ShownWidth((ImageView) AppHost.FindView(flow.getSelectedView(), ImageView.class)) == 64));
		// the first page shown is reported and shared
		assertEquals("Look at this: http://localhost:8765/photo1.png", Shared());

		assertTrue(host.Swipe(true));
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals("Look at this: http://localhost:8765/photo2.png", Shared());

		assertTrue(!AppHost.Describe(host.Top()).contains("[Photos]"));
		AppHost.Touch(flow, MotionEvent.ACTION_DOWN, 50);
		AppHost.Touch(flow, MotionEvent.ACTION_UP, 50);
		assertTrue(AppHost.Describe(host.Top()).contains("[Photos]"));
	}

	@Test
	public void gridShowsTheThumbnailsAndATapOpensTheItemsLink() throws Exception {
		StartOnTab(2, BxGalleryGridScreen.class);
		GridView grid = (GridView) AppHost.FindView(host.Top().getWindow().getDecorView(), GridView.class);
		assertEquals(host.Top().getResources().getDisplayMetrics().widthPixels
				/ (int) (100 * host.Top().getResources().getDisplayMetrics().density), grid.getNumColumns());
		assertTrue(host.RunUntil(() -> ShownWidth((ImageView) AppHost.FindView(grid.getChildAt(2), ImageView.class)) == 64));

		host.Item(1);
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen
				&& AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?photo=2>")));
	}

	/** Records what a download hands to its target. */
	private static class Target implements ImageDownloader.ImageAware {
		final List<Object> received = new ArrayList<Object>();

		public void downloadStarted() {
		}

		public void downloadEnded(Bitmap bitmap) {
			received.add(bitmap);
		}

		public void downloadFailed(Exception e) {
			received.add(e);
		}
	}

	@Test
	public void aFailedImageIsReportedAndARecycledTargetGetsOnlyItsLatestImage() throws Exception {
		host.Serve();
		ImageDownloader downloader = new ImageDownloader();
		Target missing = new Target();
		downloader.download("http://localhost:8765/nosuch.png", missing);
		Target recycled = new Target();
		downloader.download("http://localhost:8765/photo1.png", recycled);
		downloader.download("http://localhost:8765/thumb1.png", recycled);
		assertTrue(host.RunUntil(() -> !missing.received.isEmpty() && !recycled.received.isEmpty()));
		host.Run(500);

		assertTrue(missing.received.get(0) instanceof Exception);
		assertEquals(1, recycled.received.size());
		assertEquals(32, ((Bitmap) recycled.received.get(0)).getWidth());
	}
}
