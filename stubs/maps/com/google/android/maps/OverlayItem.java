// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A pin: a point with a title, a snippet and a marker. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public Drawable getMarker(int stateBitset) {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** Sets the drawable's state from the bits of ITEM_STATE_* (4 = focused). */
	public static void setState(Drawable drawable, int stateBitset) {
		// Only the focused bit is read, while the Maps library also maps the pressed and selected
		// bits.
		drawable.setState((stateBitset & 4) != 0 ? new int[] { android.R.attr.state_focused } : new int[0]);
	}
}
