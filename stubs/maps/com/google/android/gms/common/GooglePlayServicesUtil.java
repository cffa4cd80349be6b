// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
// The stand-in maps are always there: the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE";
	}

	/**
	 * Always null, whereas the library returns a dialog for a resolvable error.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
