// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
// It draws no tiles: its GoogleMap keeps what the screen sets.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;

	/**
	 * The options are ignored, unlike Play services, whose MapView applies them.
	 */
	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	/** Null until onCreate, as the map is not ready before. */
	public final GoogleMap getMap() {
		return map;
	}

	public final void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap();
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	public final void onLowMemory() {
	}
}
