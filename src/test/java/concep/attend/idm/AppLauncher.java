/*
 * Drives the app under Robolectric through AppHost and prints what it shows, as a scripted session
 * rather than as assertions. launch starts the app and lets it run for launch.seconds. It then
 * performs each launch.do action in turn, each followed by a display pass of three seconds, or of
 * the wait's own length. Show runs the host in half-second steps and prints each new intent for
 * another app. It also prints every started screen whose description changed since it was last
 * printed.
 */
package concep.attend.idm;

import android.app.Activity;

import dalbetia.mobile.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as the system would and prints what each screen shows. Not a test: run it with
 * {@code mvn test -Dtest=AppLauncher [-Dlaunch.seconds=20] [-Dlaunch.do=...]} while the content server
 * runs. launch.do lists what the user does after the start, separated by ';': {@code click:<text>}
 * (a list row, button or video thumbnail showing the text), {@code item:<position>} (in a list, grid or gallery, scrolled on
 * screen first), {@code pin:<title>} (a map pin), {@code swipe:left|right} (to the gallery's next or previous page),
 * {@code link:<url>} (a link in the page shown), {@code command:<command>} (a header button with that command), {@code tab:<index>},
 * {@code back}, {@code home} (to the home screen and back), {@code dialog:<button text>}, {@code wait:<seconds>}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		AppHost host = new AppHost();
		host.Start();
		Map<Activity, String> printed = new HashMap<Activity, String>();
		Show(host, printed, 1000 * Long.getLong("launch.seconds", 15));
		for (String action : System.getProperty("launch.do", "").split(";")) {
			if (action.isEmpty()) {
				continue;
			}
			if (host.Top() == null) {
				System.out.println("[app] has ended");
				return;
			}
			System.out.println("[user] " + action);
			// The text after the first colon; "back" and "home" have none, so indexOf gives -1 and
			// the whole action is kept, unused.
			String what = action.substring(action.indexOf(':') + 1);
			// Actions that report nothing, such as command, link, home, back and wait, leave this
			// true, so only failed lookups print a notice.
			boolean shown = true;
			if (action.startsWith("click:")) {
				shown = host.Click(what);
			} else if (action.startsWith("item:")) {
				shown = host.Item(Integer.parseInt(what));
			} else if (action.startsWith("pin:")) {
				shown = host.Pin(what);
			} else if (action.startsWith("swipe:")) {
				shown = host.Swipe(what.equals("left"));
			} else if (action.startsWith("command:")) {
				host.Command(what);
			} else if (action.startsWith("dialog:")) {
				shown = host.Dialog(what);
			} else if (action.startsWith("link:")) {
				host.Link(what);
			} else if (action.startsWith("tab:")) {
				shown = host.Tab(Integer.parseInt(what));
			} else if (action.equals("home")) {
				host.HomeAndBack();
			} else if (action.equals("back")) {
				host.Back();
			}
			if (!shown) {
				System.out.println("[user] nothing shows " + action);
			}
			// For example "wait:20" runs the display pass for 20000 ms; every other action gets
			// 3000 ms.
			Show(host, printed, action.startsWith("wait:") ? 1000 * Long.parseLong(action.substring(5)) : 3000);
		}
	}

	/**
	 * Index of the next entry of AppHost.external to print, so each intent is printed once.
	 */
	private static int shownExternal;

	private static void Show(AppHost host, Map<Activity, String> printed, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			host.Run(500);
			while (AppHost.external.size() > shownExternal) {
				System.out.println("[app] hands to another app: " + AppHost.external.get(shownExternal++).toUri(0));
			}
			for (Activity activity : AppHost.started.toArray(new Activity[0])) {
				String shown = (activity.isFinishing() || activity.isDestroyed() ? "(left) " : "") + AppHost.Describe(activity);
				// Map.put returns the previous text, so a screen is printed when first seen and
				// afterwards only when its description or its left state changes.
				if (!shown.equals(printed.put(activity, shown))) {
					System.out.println("[app] " + shown);
				}
			}
		}
	}
}
