// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
// It draws nothing: it keeps the markers, camera and map type, and calls back the listeners.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private LatLng cameraTarget;
	private LatLngBounds cameraBounds;
	private float zoom = 2;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		this.mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		this.myLocationChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The library's GoogleMap has no such getter; this returns the live list, not a copy.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Bounds are stored as given and leave the zoom alone, where the library derives a zoom that
	 * fits them.
	 */
	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.bounds != null) {
			cameraBounds = update.bounds;
		}
		if (update.zoom != null) {
			zoom = update.zoom;
		}
	}

	/**
	 * Not in the library, which reports the camera through getCameraPosition.
	 */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}

	public float getZoom() {
		return zoom;
	}

	/** A tap on a marker's info window, as the map does when it is touched. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A location fix, when my location is enabled. */
	public void changeMyLocation(Location location) {
		if (myLocationEnabled && myLocationChangeListener != null) {
			myLocationChangeListener.onMyLocationChange(location);
		}
	}
}
