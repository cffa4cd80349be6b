/*
 * Checks what the app sends to the local content server. Analytics events must arrive in order, an
 * unknown screen type must produce a diagnostic report, and nothing at all may be sent once
 * reporting is switched off in the manifest. Received filters the server's recorded lines by their
 * leading kind, and the tests poll it instead of sleeping.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalbetia.mobile.screen.BxListingScreen;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@Rule
	public final AppHost host = new AppHost();

	private static List<String> Received(ContentServer server, String kind) {
		List<String> result = new ArrayList<String>();
		// toArray takes a snapshot, so lines recorded while the loop runs are not seen.
		for (String line : server.received.toArray(new String[0])) {
			if (line.startsWith(kind)) {
				result.add(line);
			}
		}
		return result;
	}

	@Test
	public void eventsReachTheServerInTheOrderTheAppPushedThem() throws Exception {
		ContentServer server = host.Serve();
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Command("exit");
		// The EXIT line is awaited first; the checks below then expect it to be the last analytics
		// line.
		assertTrue(host.RunUntil(() -> Received(server, "analytics event=EXIT").size() == 1));

		List<String> events = Received(server, "analytics");
		// The session value between these two checks is not compared.
		assertTrue(events.get(0), events.get(0).startsWith("analytics event=DISPLAYSCREEN&data1=boot&data2=NA&p1=NA&session="));
		assertTrue(events.get(0), events.get(0).endsWith("&app=idm&device=robolectric"));
		assertTrue(events.get(1).startsWith("analytics event=LAUNCHED&"));
		assertTrue(events.get(2).startsWith("analytics event=DISPLAYSCREEN&data1=home&"));
		assertTrue(events.get(3).startsWith("analytics event=DISPLAYSCREEN&data1=news&"));
		assertTrue(events.get(events.size() - 1).startsWith("analytics event=EXIT&"));
	}

	@Test
	public void anUnknownScreenTypeIsReportedWithItsPayload() throws Exception {
		// Replaces the boot screen's type with one the app does not know.
		ContentServer server = host.Serve("bx:merlin:screentype:boot", "bx:merlin:screentype:nosuch");
		host.Start();
		assertTrue(host.RunUntil(() -> !Received(server, "diagnostics").isEmpty()));
		String report = Received(server, "diagnostics").get(0);
		assertTrue(report, report.startsWith("diagnostics text/plain <DiagnosticReport>"));
		assertTrue(report, report.contains("<Payload>Unknown screen type: bx:merlin:screentype:nosuch</Payload>"));
		assertTrue(report, report.contains("<App>idm|IDM Attend</App>"));
	}

	@Test
	public void nothingIsSentWhenDisabled() throws Exception {
		// The first two pairs set to false the values just before the licensing. and diagnostics.
		// items. The last makes the about screen's type unknown, which would otherwise produce a
		// diagnostic report.
		ContentServer server = host.Serve("<value>true</value></itemvalue></item>\n    <item type=\"literal\"><name>licensing.", "<value>false</value></itemvalue></item>\n    <item type=\"literal\"><name>licensing.",
				"<value>true</value></itemvalue></item>\n    <item type=\"literal\"><name>diagnostics.", "<value>false</value></itemvalue></item>\n    <item type=\"literal\"><name>diagnostics.",
				"bx:merlin:screentype:about", "bx:merlin:screentype:nosuch");
		host.Start();
		host.Run(3000);
		assertEquals("[]", server.received.toString());
	}
}
