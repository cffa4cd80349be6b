/*
 * Starts the app on its news listing and walks the tab bar, hosted and unhosted navigation,
 * built-in commands and the screen model's navigation rules. StartOnNews hands its
 * find-and-replace pairs to Serve before starting, then waits for the three-row listing. Shows
 * polls until the top activity has the given class and its description contains the text. Some
 * tests call BxServiceFactory or the application context directly to drive OnLeave or query the
 * model.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabWidget;
import android.widget.TextView;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.screen.BxAboutScreen;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxGalleryScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.screen.BxTabBarScreen;
import dalbetia.mobile.screen.BxTabGroup;
import dalbetia.mobile.screen.BxVideoScreen;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.view.BxTabIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Rule
	public final AppHost host = new AppHost();

	private void StartOnNews(String... manifestReplacements) throws Exception {
		host.Serve(manifestReplacements);
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen
				&& AppHost.Describe(host.Top()).contains("rows: 3")));
	}

	private void Shows(Class<? extends Activity> screen, String text) {
		// The failure message is computed before RunUntil runs, so it describes the top screen as
		// it was when waiting began, not at timeout.
		assertTrue(AppHost.Describe(host.Top()), host.RunUntil(() -> screen.isInstance(host.Top()) && AppHost.Describe(host.Top()).contains(text)));
	}

	@Test
	public void tabsShowTheirScreens() throws Exception {
		StartOnNews();
		TabWidget tabs = host.Find(BxTabBarScreen.class).getTabWidget();
		assertEquals(5, tabs.getTabCount());
		// the selected tab's title reads light on the dark window background
		TextView selected = tabs.getChildTabViewAt(0).findViewById(android.R.id.title);
		// Luminance above 0.5 means the title colour is nearer white than black.
		assertTrue(Color.luminance(selected.getCurrentTextColor()) > 0.5);

		host.Tab(1);
		// An empty text matches any description, so only the screen class is checked.
		Shows(BxGalleryScreen.class, "");
		host.Tab(4);
		Shows(BxListingScreen.class, "( [Venue map] )");
		host.Tab(0);
		Shows(BxListingScreen.class, "[Keynote opens the conference]");
	}

	@Test
	public void customTabIndicators() throws Exception {
		// The pair inserts a tab.type item holding the custom tab urn just before the
		// tab.1.screenId item; the tab count stays five.
		StartOnNews("<item type=\"literal\"><name>tab.1.screenId</name>",
				"<item type=\"literal\"><name>tab.type</name><itemvalue><value>urn:bx:mobile:tab:custom</value></itemvalue></item>"
						+ "<item type=\"literal\"><name>tab.1.screenId</name>");
		TabWidget tabs = host.Find(BxTabBarScreen.class).getTabWidget();
		assertEquals(5, tabs.getTabCount());
		assertTrue(tabs.getChildTabViewAt(0) instanceof BxTabIndicator);
	}

	@Test
	public void hostedNavigationStaysInTheTabAndBackPopsIt() throws Exception {
		StartOnNews();
		host.Click("Workshops in the afternoon");
		Shows(BxBrowserScreen.class, "<page http://localhost:8765/page.html?item=2>");
		// A hosted screen's parent is the tab group; the unhosted video screen below has a null
		// parent.
		assertTrue(host.Top().getParent() instanceof BxTabGroup);

		host.Back();
		Shows(BxListingScreen.class, "[Workshops in the afternoon]");

		// Back at the root of a tab leaves the tab bar, and the launcher then ends the app.
		host.Back();
		host.Run(1000);
		assertNull(host.Top());
		assertTrue(host.Find(BxTabBarScreen.class).isFinishing());
	}

	@Test
	public void customRulesCarryTheirTransitionAndTarget() throws Exception {
		StartOnNews();
		host.Tab(4);
		Shows(BxListingScreen.class, "( [Videos] )");
		Activity more = host.Top();
		host.Click("Videos");
		assertTrue(host.RunUntil(() -> host.Find(BxVideoScreen.class) != null));

		// cover: slides in from the bottom; a new screen, not hosted
		assertEquals("http://localhost:8765/videos.xml", host.Find(BxVideoScreen.class).getIntent().getStringExtra("URL"));
		// The transition is checked on the More listing being left, not on the new video screen.
		assertEquals(R.anim.slide_from_bottom, shadowOf(more).getPendingTransitionEnterAnimationResourceId());
		assertNull(host.Find(BxVideoScreen.class).getParent());
	}

	@Test
	public void builtInCommands() throws Exception {
		StartOnNews();
		Activity news = host.Top();

		host.Command("noop");
		host.Run(500);
		assertSame(news, host.Top());

		Bundle params = new Bundle();
		// The key is a template token; storing under it makes ProcessData substitute the stored
		// value for that token.
		params.putString("@@@{bx:app:params}@@@", "session=42");
		BxServiceFactory.GetScreenService().OnLeave((BxListingScreen) news, new BxScreenResult("store", params));
		assertEquals("session=42", BxServiceFactory.GetTemplateService().ProcessData("@@@{bx:app:params}@@@", null));
		host.Run(500); // the file is written in the background
		// Storing an empty bundle clears the value, so the token then comes back unchanged.
		BxServiceFactory.GetScreenService().OnLeave((BxListingScreen) news, new BxScreenResult("store", new Bundle()));
		assertEquals("@@@{bx:app:params}@@@", BxServiceFactory.GetTemplateService().ProcessData("@@@{bx:app:params}@@@", null));

		// launch from the tab bar, which is no BxActivity
		Bundle url = new Bundle();
		url.putString("URL", "http://localhost:8765/page.html");
		// Both the launch and the share land in AppHost.external, in that order: a VIEW intent for
		// the URL, then a chooser wrapping a SEND intent.
		BxServiceFactory.GetScreenService().OnLeave(host.Find(BxTabBarScreen.class), new BxScreenResult("launch", url));
		host.Command("bx:mobile:command:share");
		host.Run(500);
		assertEquals(2, AppHost.external.size());
		assertEquals(Intent.ACTION_VIEW, AppHost.external.get(0).getAction());
		assertEquals("http://localhost:8765/page.html", AppHost.external.get(0).getDataString());
		assertEquals(Intent.ACTION_CHOOSER, AppHost.external.get(1).getAction());
		Intent send = AppHost.external.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		StartOnNews();
		host.Command("exit");
		host.Run(1000);
		assertNull(host.Top());
		// With nothing on top, Last gives the starting activity, which must be finishing.
		assertTrue(host.Last() instanceof BxStartingActivity);
		assertTrue(host.Last().isFinishing());
	}

	@Test
	public void builtInCommandsComeBeforeRulesAndRulesFallBackToTheCommandOnlyRule() throws Exception {
		// The pair appends rule r99 (from article, command back, to about) right after the
		// command-only rule whose value is ,about,about.
		StartOnNews("<value>,about,about</value>", "<value>,about,about</value></itemvalue></item>"
				+ "<item type=\"navigation\"><name>r99</name><itemvalue><value>article,back,about</value>");
		BxScreenModel model = BxApplicationContext.GetInstance().Get("screen:model");
		// A command that no rule names throws IllegalArgumentException instead of yielding a
		// default.
		assertEquals("about", model.GetScreenNavigation("news", "about").GetToScreenID());
		try {
			model.GetScreenNavigation("news", "nosuch");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		host.Click("Keynote opens the conference");
		Shows(BxBrowserScreen.class, "page.html?item=1");
		host.Back();
		Shows(BxListingScreen.class, "[Keynote opens the conference]");
		// Back still pops to the listing instead of following r99, so no About screen is ever
		// created.
		assertNull(host.Find(BxAboutScreen.class));
	}
}

