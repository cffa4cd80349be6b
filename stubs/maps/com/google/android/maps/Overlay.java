// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/** Something drawn over a map. */
public abstract class Overlay {
}
