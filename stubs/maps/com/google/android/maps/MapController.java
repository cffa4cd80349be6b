// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/** Keeps the camera of a MapView. */
public class MapController {
	GeoPoint center;
	int zoom = 1;
	int latSpanE6;
	int lonSpanE6;

	public void animateTo(GeoPoint point) {
		this.center = point;
	}

	public int setZoom(int zoomLevel) {
		this.zoom = Math.max(1, Math.min(21, zoomLevel));
		return this.zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Leaves the zoom unchanged, unlike the Maps library, which zooms to fit the span.
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}

	public GeoPoint getCenter() {
		return center;
	}
}
