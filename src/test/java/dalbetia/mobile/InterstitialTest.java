/*
 * Tests of interstitials, the views shown over a screen while it prepares. One test times a
 * loading interstitial against its minimum display time. Another builds each interstitial type the
 * screen model knows and checks it has a background. The last checks that the splash picks its
 * landscape image in landscape.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.screen.BxTabBarScreen;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.screen.interstitial.BxSplashInterstitial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	@Rule
	public final AppHost host = new AppHost();

	private void StartOnNews() throws Exception {
		host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen
				&& AppHost.Describe(host.Top()).contains("rows: 3")));
	}

	@Test
	public void anInterstitialShowsWhileTheScreenPreparesForItsDisplayTime() throws Exception {
		StartOnNews();
		// Taken before the tap, so the elapsed time covers the whole interstitial.
		long tapped = System.currentTimeMillis();
		host.Click("Keynote opens the conference");
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("<BxLoadingInterstitial> [Loading...]")));
		BxBrowserScreen article = (BxBrowserScreen) host.Top();
		// phase.0 and phase.1 of the loading interstitial: 300 ms each
		assertEquals(600, article.GetScreenContext().getInt("minDisplayTime"));

		assertTrue(host.RunUntil(() -> AppHost.Describe(article).contains("<page")));
		// The page appears no sooner than the 600 ms minimum after the tap, and by then the
		// interstitial is gone.
		assertTrue(System.currentTimeMillis() - tapped >= 600);
		assertTrue(AppHost.Describe(article), !AppHost.Describe(article).contains("<BxLoadingInterstitial>"));
	}

	@Test
	public void eachInterstitialTypeShowsItsImages() throws Exception {
		StartOnNews();
		Activity screen = host.Top();
		// The screen model the app stored at start-up, which maps interstitial ids to their view
		// classes.
		BxScreenModel model = BxApplicationContext.GetInstance().Get("screen:model");
		for (String id : new String[] { "splash", "flip", "loading", "videoloading", "zoom" }) {
			// as a screen builds the interstitial of its navigation
			View interstitial = (View) model.GetInterstClsForId(id).getConstructor(Context.class).newInstance(screen);
			((BxInterstitial) interstitial).Initialize(BxDataContext.GetScreenContext(id, null));
			// The splash carries its background on its first child; every other type carries it on
			// the view itself.
			View withBackground = interstitial instanceof BxSplashInterstitial ? ((ViewGroup) interstitial).getChildAt(0) : interstitial;
			// The id as the message names the type that lacks a background.
			assertNotNull(id, withBackground.getBackground());
			((BxInterstitial) interstitial).Exit();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeBackgroundsInLandscape() throws Exception {
		host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("<BxSplashInterstitial>")));
		// The splash is searched for in the tab bar's window, where start-up shows it.
		ViewGroup splash = (ViewGroup) AppHost.FindView(host.Find(BxTabBarScreen.class).getWindow().getDecorView(), BxSplashInterstitial.class);
		Drawable background = splash.getChildAt(0).getBackground();
		// bg_land.png is 48 x 32, bg.png 32 x 48
		assertTrue(background.getIntrinsicWidth() > background.getIntrinsicHeight());
	}
}
