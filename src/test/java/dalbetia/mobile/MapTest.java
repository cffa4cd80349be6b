/*
 * Drives the app under Robolectric to its map screens and checks three things: how located news
 * items become pins, how map properties set the camera, and how a pin leads to the item's page.
 * StartOnPlaces splices extra property items into the places bag and makes one news guid
 * unlocatable. It then waits for the three-row news listing, opens tab 3, and returns the
 * GoogleMap once it holds a marker. The legacy test instead reaches the older map screen through
 * the More tab and uses its pin dialog.
 */
package dalbetia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxMapScreen;
import dalbetia.mobile.screen.BxMapV2Screen;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Rule
	public final AppHost host = new AppHost();

	private static final String PLACES = "<bag isroot=\"true\"><id>places</id><properties>";

	/**
	 * Serve takes find-and-replace pairs here: the places bag's opening text becomes itself plus
	 * the given items, so no arguments serve it unchanged. The guid edit leaves only two of the
	 * three news rows with a location.
	 */
	private GoogleMap StartOnPlaces(String... placesKeys) throws Exception {
		ContentServer server = host.Serve(PLACES, PLACES + String.join("", placesKeys));
		AppHost.Edit(server.folder.resolve("news.xml"), "<guid>51.5081,-0.0759</guid>", "<guid>by the river</guid>");
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Tab(3);
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxMapV2Screen
				&& AppHost.FindView(host.Top().getWindow().getDecorView(), MapView.class) != null));
		GoogleMap map = ((MapView) AppHost.FindView(host.Top().getWindow().getDecorView(), MapView.class)).getMap();
		assertTrue(host.RunUntil(() -> map.getMarkers().size() > 0));
		return map;
	}

	/**
	 * Builds one manifest property of the given item type; for example, Item("map.zoom", "number",
	 * "50") gives a number item named map.zoom whose value is 50.
	 */
	private static String Item(String key, String type, String value) {
		return "<item type=\"" + type + "\"><name>" + key + "</name><itemvalue><value>" + value + "</value></itemvalue></item>";
	}

	@Test
	public void pinsForLocatedItemsAndAnInfoWindowTapOpensTheItem() throws Exception {
		GoogleMap map = StartOnPlaces();
		// the item whose guid is no location gets no pin
		assertEquals(2, map.getMarkers().size());
		Marker first = map.getMarkers().get(0);
		assertEquals("Keynote opens the conference", first.getTitle());
		assertEquals(51.5007, first.getPosition().latitude, 1e-9);

		// Pin selects a marker by its title, and the browser is then expected to show the first
		// item's page.
		assertTrue(host.Pin("Keynote opens the conference"));
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen
				&& AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?item=1>")));
	}

	@Test
	public void aRegionRadiusSpansTheLongitudeByTheLatitude() throws Exception {
		GoogleMap map = StartOnPlaces(Item("map.center.latitude", "literal", "60"), Item("map.center.longitude", "literal", "10"),
				Item("map.region.radius", "number", "1000"));
		// The map's bounds stay null until a camera update carries them, so this wait shows the
		// radius was applied.
		assertTrue(host.RunUntil(() -> map.getCameraBounds() != null));
		LatLngBounds bounds = map.getCameraBounds();
		// Worked: 2 × 1000 / 6378137 ≈ 0.000314 rad ≈ 0.01797°, the north-south span of a 1000 m
		// radius; the longitude check below expects about 0.03593°.
		double latitudeSpan = Math.toDegrees(2 * 1000 / 6378137.0);
		assertEquals(latitudeSpan, bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
		// at 60 degrees north a degree of longitude is half as long
		assertEquals(2 * latitudeSpan, bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
		assertEquals(60, map.getCameraTarget().latitude, 1e-9);
	}

	@Test
	public void aZoomPercentScalesToTheMapsZoomLevels() throws Exception {
		GoogleMap map = StartOnPlaces(Item("map.zoom", "number", "50"));
		// The map's zoom starts at 2, so any other value means map.zoom has been applied.
		assertTrue(host.RunUntil(() -> map.getZoom() != 2));
		// 50 % of 21, rounded
		assertEquals(11, map.getZoom(), 0);
	}

	@Test
	public void legacyMapPinsAndTheirDialogOpenTheItem() throws Exception {
		// The default manifest, with only item 3's link removed from the news feed, so one pin has
		// nothing to open.
		ContentServer server = host.Serve();
		AppHost.Edit(server.folder.resolve("news.xml"), "<link>http://localhost:8765/page.html?item=3</link>", "");
		host.Start();
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxListingScreen && AppHost.Describe(host.Top()).contains("rows: 3")));
		host.Tab(4);
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("( [Venue map] )")));
		host.Click("Venue map");
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxMapScreen
				&& AppHost.FindView(host.Top().getWindow().getDecorView(), com.google.android.maps.MapView.class) != null));
		// Three pins, so the item without a link still gets a pin on this screen.
		assertTrue(host.RunUntil(() -> AppHost.Describe(host.Top()).contains("<map, pins: 3>")));

		// a pin without a link offers nothing to view; the next one with a link does
		assertTrue(host.Pin("Evening reception"));
		assertFalse(host.Dialog("View"));
		assertTrue(host.Dialog("Close"));
		assertTrue(host.Pin("Workshops in the afternoon"));
		assertTrue(host.Dialog("View"));
		assertTrue(host.RunUntil(() -> host.Top() instanceof BxBrowserScreen
				&& AppHost.Describe(host.Top()).contains("<page http://localhost:8765/page.html?item=2>")));
	}
}
