// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of pins given by createItem; populate() reads them. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable drawable) {
		if (drawable != null) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * Ignored, while the Maps library uses this flag to decide whether the focused item is drawn.
	 */
	public void setDrawFocusedItem(boolean drawFocusedItem) {
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public Item getFocus() {
		return focus;
	}

	public void setFocus(Item item) {
		this.focus = item;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Tap on the pin at index, as the map does when a pin is touched. */
	public boolean tap(int index) {
		// The Maps library has no such method; there the map's touch handling calls onTap.
		return onTap(index);
	}

	public GeoPoint getCenter() {
		if (items.isEmpty()) {
			return null;
		}
		return new GeoPoint((Min(true) + Max(true)) / 2, (Min(false) + Max(false)) / 2);
	}

	public int getLatSpanE6() {
		return items.isEmpty() ? 0 : Max(true) - Min(true);
	}

	public int getLonSpanE6() {
		return items.isEmpty() ? 0 : Max(false) - Min(false);
	}

	private int Min(boolean lat) {
		int min = Integer.MAX_VALUE;
		for (Item item : items) {
			min = Math.min(min, lat ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6());
		}
		return min;
	}

	private int Max(boolean lat) {
		int max = Integer.MIN_VALUE;
		for (Item item : items) {
			max = Math.max(max, lat ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6());
		}
		return max;
	}
}
