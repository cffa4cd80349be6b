// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no tiles: it keeps the overlays, camera and map type that the screen sets.
package com.google.android.maps;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private boolean satellite;

	public MapView(Context context, String apiKey) {
		// Takes any Context, while the library throws unless that Context is a MapActivity.
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return controller.zoom;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	/**
	 * Ignored, while the library shows its zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
