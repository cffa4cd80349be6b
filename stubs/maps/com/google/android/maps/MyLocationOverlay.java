// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// This machine has no location device: no fix ever comes.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public boolean runOnFirstFix(Runnable runnable) {
		// The runnable is dropped, while the library runs it once a fix arrives.
		return false;
	}

	public GeoPoint getMyLocation() {
		return null;
	}
}
