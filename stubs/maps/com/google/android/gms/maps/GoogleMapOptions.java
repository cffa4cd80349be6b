// Stand-in for Google Play services Maps v2 (com.google.android.gms), which no registry serves.
package com.google.android.gms.maps;

/**
 * Unlike the Play services class, this stub has no options to set.
 */
public final class GoogleMapOptions {
}
