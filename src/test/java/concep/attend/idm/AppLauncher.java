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
 * (a list row or button showing the text), {@code item:<position>} (in a list, grid or gallery), {@code link:<url>} (a link in the page shown),
 * {@code command:<command>} (a header button with that command), {@code tab:<index>}, {@code back}, {@code home} (to the home screen and
 * back), {@code dialog:<button text>}, {@code wait:<seconds>}.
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
			if (action.startsWith("click:")) {
				if (!host.Click(action.substring(6))) {
					System.out.println("[user] nothing shows " + action.substring(6));
				}
			} else if (action.startsWith("item:")) {
				host.Item(Integer.parseInt(action.substring(5)));
			} else if (action.startsWith("command:")) {
				host.Command(action.substring(8));
			} else if (action.startsWith("dialog:")) {
				host.Dialog(action.substring(7));
			} else if (action.startsWith("link:")) {
				host.Link(action.substring(5));
			} else if (action.startsWith("tab:")) {
				host.Tab(Integer.parseInt(action.substring(4)));
			} else if (action.equals("home")) {
				host.HomeAndBack();
			} else if (action.equals("back")) {
				host.Back();
			}
			Show(host, printed, action.startsWith("wait:") ? 1000 * Long.parseLong(action.substring(5)) : 3000);
		}
	}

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
				if (!shown.equals(printed.put(activity, shown))) {
					System.out.println("[app] " + shown);
				}
			}
		}
	}
}
