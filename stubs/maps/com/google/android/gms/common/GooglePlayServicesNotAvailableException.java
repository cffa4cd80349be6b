// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
	}
}
