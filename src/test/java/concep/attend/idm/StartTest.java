/*
 * Checks that Robolectric created the app's Application class, that the application context
 * resolves "encoding" to UTF-8, and that starting a host yields the launcher activity.
 */
package concep.attend.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalbetia.mobile.AppHost;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.activity.BxStartingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsTheApplicationAndItsLauncher() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		assertEquals("UTF-8", BxApplicationContext.GetInstance().GetString("encoding"));

		assertTrue(new AppHost().Start() instanceof BxStartingActivity);
	}
}
