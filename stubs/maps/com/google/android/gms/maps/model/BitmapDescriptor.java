// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: a bitmap, or null for the default pin. */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Play services' BitmapDescriptor has no such getter.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
