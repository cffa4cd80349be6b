// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a new target, bounds to fit, or a zoom level; null parts stay as they were. */
public final class CameraUpdate {
	final LatLng target;
	final LatLngBounds bounds;
	final Float zoom;

	CameraUpdate(LatLng target, LatLngBounds bounds, Float zoom) {
		this.target = target;
		this.bounds = bounds;
		this.zoom = zoom;
	}
}
