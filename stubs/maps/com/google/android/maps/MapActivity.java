// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.app.Activity;

/** An activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
