// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	/**
	 * Does nothing and never throws, unlike Play services, which throws when its services are
	 * missing.
	 */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
