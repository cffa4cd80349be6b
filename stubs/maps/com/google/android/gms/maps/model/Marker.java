// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final MarkerOptions options;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/**
	 * Play services' Marker has setIcon but no such getter.
	 */
	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void remove() {
		map.getMarkers().remove(this);
	}
}
