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
 * {@code mvn test -Dtest=AppLauncher [-Dlaunch.seconds=20]} while the content server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		AppHost host = new AppHost();
		host.Start();
		Map<Activity, String> printed = new HashMap<Activity, String>();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 15);
		while (System.currentTimeMillis() < end) {
			host.Run(500);
			for (Activity activity : AppHost.started.toArray(new Activity[0])) {
				String shown = (activity.isFinishing() ? "(left) " : "") + AppHost.Describe(activity);
				if (!shown.equals(printed.put(activity, shown))) {
					System.out.println("[app] " + shown);
				}
			}
		}
	}
}
