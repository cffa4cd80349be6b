/*
 * Tests of the gallery and grid screens and of the image download workers behind them. StartOnTab
 * serves the manifest, waits for the news listing and then switches to the given tab, so each
 * screen test begins with a fully loaded feed. ShownWidth, together with the known widths of the
 * served images, tells which image an ImageView holds. The last test drives ImageDownloader,
 * BackgroundThreadQueue and BxAsyncDownloader directly against the content server, with Target
 * recording what each download delivers.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import dalbetia.mobile.adapter.BackgroundThreadQueue;
import dalbetia.mobile.adapter.ImageDownloader;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxGalleryGridScreen;
import dalbetia.mobile.screen.BxGalleryScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.util.BxAsyncDownloader;
import dalbetia.mobile.view.ViewFlow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Rule
	public final AppHost host = new AppHost();

	private void StartOnTab(int tab, Class<?> screen, String... manifestReplacements) throws Exception {
		host.Serve(manifestReplacements);
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Tab(tab);
		// The screen is matched by class, and "rows: 3" shows its feed has loaded, not just that
		// the screen opened.
		assertTrue(host.RunUntil(() -> screen.isInstance(host.Top()) && AppHost.Describe(host.Top()).contains("rows: 3")));
	}

	private static int ShownWidth(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Gives -1 while a placeholder or no drawable is shown, which never equals an image width
		// the tests wait for.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private String Shared() {
		host.Command("bx:mobile:command:share");
		host.Run(300);
		// The share command starts a chooser, the latest of the external intents; the send intent
		// carrying the shared text is wrapped inside it.
		Intent chooser = AppHost.external.get(AppHost.external.size() - 1);
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void galleryPagesShowTheImagesSwipeAndTapToggleTheHeader() throws Exception {
		// Adds a gallery.bg image property to the photos screen, so the gallery has its own
		// background to check.
		StartOnTab(1, BxGalleryScreen.class, "<id>photos</id><properties>", "<id>photos</id><properties>"
				+ "<item type=\"image\"><name>gallery.bg</name><itemvalue><value type=\"url\">http://localhost:8765/bg_land.png</value></itemvalue></item>");
		ViewFlow flow = (ViewFlow) AppHost.FindView(host.Top().getWindow().getDecorView(), ViewFlow.class);
		// the gallery's own background (bg_land.png is 48 x 32)
		assertEquals(48, ((BitmapDrawable) ((View) flow.getParent()).getBackground()).getBitmap().getWidth());
		// photo1.png is 64 x 48, loaded through the resource service
		assertTrue(host.RunUntil(() -> ShownWidth((ImageView) AppHost.FindView(flow.getSelectedView(), ImageView.class)) == 64));
		// the first page shown is reported and shared
		assertEquals("Look at this: http://localhost:8765/photo1.png", Shared());

		assertTrue(host.Swipe(true));
		// One swipe forward moves from page 0 to page 1.
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals("Look at this: http://localhost:8765/photo2.png", Shared());

		assertTrue(!AppHost.Describe(host.Top()).contains("[Photos]"));
		// A tap is a down and then an up at the same point; the header, hidden until now, shows
		// after it.
		AppHost.Touch(flow, MotionEvent.ACTION_DOWN, 50);
		AppHost.Touch(flow, MotionEvent.ACTION_UP, 50);
		assertTrue(AppHost.Describe(host.Top()).contains("[Photos]"));
	}

	@Test
	public void gridShowsTheThumbnailsAndATapOpensTheItemsLink() throws Exception {
		StartOnTab(2, BxGalleryGridScreen.class);
		GridView grid = (GridView) AppHost.FindView(host.Top().getWindow().getDecorView(), GridView.class);
		// Columns are the screen width divided by 100 dp in pixels, with integer division; for
		// example, a 320 px wide screen at density 1 gives 3.
		assertEquals(host.Top().getResources().getDisplayMetrics().widthPixels
				/ (int) (100 * host.Top().getResources().getDisplayMetrics().density), grid.getNumColumns());
		assertTrue(host.RunUntil(() -> ShownWidth((ImageView) AppHost.FindView(grid.getChildAt(2), ImageView.class)) == 64));

		// The second item opens its link, page.html?photo=2, in the browser screen.
		host.Item(1);
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen
				&& AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?photo=2>")));
	}

	/** Records what a download hands to its target. */
	private static class Target implements ImageDownloader.ImageAware {
		/**
		 * Holds bitmaps and exceptions in the order they arrive, so both the count and the kind of
		 * each delivery can be checked.
		 */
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
	public void imageWorkersReportFailuresGoOnAndGiveARecycledTargetOnlyItsLatestImage() throws Exception {
		host.Serve();
		ImageDownloader downloader = new ImageDownloader();
		Target missing = new Target();
		// nosuch.png is not served, so this download must end in downloadFailed.
		downloader.download("http://localhost:8765/nosuch.png", missing);
		Target recycled = new Target();
		downloader.download("http://localhost:8765/photo1.png", recycled);
		// The same target asks for a second image before the first arrives, as a recycled view
		// would. Only thumb1.png, 32 wide rather than photo1.png's 64, may reach it.
		downloader.download("http://localhost:8765/thumb1.png", recycled);
		assertTrue(host.RunUntil(() -> !missing.received.isEmpty() && !recycled.received.isEmpty()));
		// Extra time, so that a late delivery of the first image would show up as a second entry.
		host.Run(500);

		assertTrue(missing.received.get(0) instanceof Exception);
		assertEquals(1, recycled.received.size());
		assertEquals(32, ((Bitmap) recycled.received.get(0)).getWidth());

		// the worker goes on after a task that fails
		BackgroundThreadQueue<Object> queue = new BackgroundThreadQueue<Object>();
		List<Object> ran = new CopyOnWriteArrayList<Object>();
		// The first task throws; the second one running proves the queue's worker goes on after
		// the failure.
		queue.post(Task(() -> {
			throw new IllegalStateException("failed");
		}));
		queue.post(Task(() -> ran.add("next")));
		assertTrue(host.RunUntil(() -> !ran.isEmpty()));

		// the drawable downloader's constructor returns, and its worker downloads
		List<Object> drawables = new CopyOnWriteArrayList<Object>();
		Thread constructing = new Thread(() -> {
			BxAsyncDownloader async = new BxAsyncDownloader();
			async.SetListener(drawable -> drawables.add(drawable));
			async.EnqueueNewTask("http://localhost:8765/photo2.png");
		});
		// Constructing on its own daemon thread with a bounded join means a constructor that
		// blocks fails the test instead of hanging it, and the thread cannot keep the JVM alive.
		constructing.setDaemon(true);
		constructing.start();
		constructing.join(5000);
		assertFalse(constructing.isAlive());
		assertTrue(host.RunUntil(() -> !drawables.isEmpty()));
		assertTrue(drawables.get(0) instanceof BitmapDrawable);
	}

	private static BackgroundThreadQueue.Task<Object> Task(Runnable work) {
		// Wraps a Runnable as a queue task whose result is always null.
		return new BackgroundThreadQueue.Task<Object>() {
			public void run() {
				work.run();
			}

			public Object getResult() {
				return null;
			}
		};
	}
}
