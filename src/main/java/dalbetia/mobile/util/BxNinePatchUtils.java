package dalbetia.mobile.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class BxNinePatchUtils {

	private BxNinePatchUtils() {

	}

	/**
	 * Needs at least one marked range on both the top row and the left column. With fewer than two
	 * div positions the get(1) calls throw.
	 */
	public static Drawable TryToGetNinePAtchDrawable(Bitmap sourceBitmap) {
		if (sourceBitmap == null) {
			throw new IllegalArgumentException("bitmap cannot be null");
		}

		final int sourceWidth = sourceBitmap.getWidth();
		final int sourceHeight = sourceBitmap.getHeight();
		
		final List<Integer> xDivs = new LinkedList<Integer>();
		final List<Integer> yDivs = new LinkedList<Integer>();

		extractPatchMask(sourceBitmap, xDivs, yDivs);

		// Divs are in source coordinates, one more than on the stripped image. For example, width
		// 12 with a top-row range from 3 to 7 gives left 2 and right 12 - 1 - 7 = 4.
		final int left = xDivs.get(0).intValue() - 1;
		final int right = sourceWidth - 1 - xDivs.get(1).intValue();
		final int top = yDivs.get(0).intValue() - 1;
		final int bottom = sourceHeight - 1 - yDivs.get(1).intValue();

		// strip the one-pixel nine-patch marker border
		Bitmap destBitmap = Bitmap.createBitmap(sourceBitmap, 1, 1, sourceWidth - 2, sourceHeight - 2);
		// One entry per region: 0 for fully transparent, 0x1 for mixed, otherwise the region's
		// solid color.
		final List<Integer> colors = new ArrayList<Integer>(xDivs.size()*yDivs.size());
		
		int yStart = 0;
		int yFinish = 0;
		int xStart = 0;
		int xFinish = 0;
		int color = 0;
		// Regions lie between the divs, moved by one onto the stripped image, and after the last
		// div up to the edge: n divs give n + 1 regions, less an empty first one.
		for(int y = (yDivs.get(0).intValue() == 1 ? 1 : 0); y <= yDivs.size() && yStart < destBitmap.getHeight(); yStart = yFinish, y++) {
			if (y == yDivs.size()) {				
				yFinish = destBitmap.getHeight();	
			} else {
				yFinish = yDivs.get(y).intValue() - 1;
			}

			xStart = 0;
			for(int x = (xDivs.get(0).intValue() == 1 ? 1 : 0); x <= xDivs.size() && xStart < destBitmap.getWidth(); xStart = xFinish, x++) {
				if (x == xDivs.size()) {
					xFinish = destBitmap.getWidth();
				} else {
					xFinish = xDivs.get(x).intValue() - 1;
				}			

				color = getColor(destBitmap, xStart, yStart, xFinish-1, yFinish-1);
				colors.add(Integer.valueOf(color));
			}
		}

		return null;
	}

	/**
	 * Bounds are inclusive, and an empty region reports 0.
	 */
	private static int getColor(Bitmap destBitmap, int xStart, int yStart, int xFinish, int yFinish) {
		if (xStart > xFinish || yStart > yFinish) {
			return 0;
		}

		int commonColor = destBitmap.getPixel(xStart, yStart);
		for(int y = yStart; y <= yFinish; y++) {
			for(int x = xStart; x <= xFinish; x++) {
				int color = destBitmap.getPixel(x, y);
				// 0x1 marks a region that is not a single solid color
				if ((Color.alpha(commonColor) == 0x0 && Color.alpha(color) != 0x0) || commonColor != color) {
					return 0x1;
				}

			}
		}

		// Any color with alpha 0 is reported as 0, so 0x1 (which has alpha 0) can never be a real
		// solid color.
		return Color.alpha(commonColor) == 0x0 ? 0x0 : commonColor;
	}

	/**
	 * Divs alternate: first the position where a black run starts, then the position of the
	 * transparent pixel that ends it. Pixels of any other color neither start nor end a run.
	 */
	private static void extractPatchMask(Bitmap sourceBitmap, List<Integer> xDivs, List<Integer> yDivs) {
		final int sourceWidth = sourceBitmap.getWidth();
		final int sourceHeight = sourceBitmap.getHeight();
		
		int color;
		boolean isFinished = false;		
		
		isFinished = false;
		// The corner pixel after the marker row is transparent, so a range up to the last marker
		// pixel ends there, as in the left column.
		for(int x = 1; x < sourceWidth; x++) {
			color = sourceBitmap.getPixel(x, 0);
			if (!isFinished) {
				if (color == Color.BLACK) {
					xDivs.add(Integer.valueOf(x));
					isFinished = true;
				}
			} else {
				if (color == Color.TRANSPARENT) {
					xDivs.add(Integer.valueOf(x));
					isFinished = false;
				}
			}
		}

		isFinished = false;
		for(int y = 1; y < sourceHeight; y++) {
			color = sourceBitmap.getPixel(0, y);
			if (!isFinished) {
				if (color == Color.BLACK) {
					yDivs.add(Integer.valueOf(y));
					isFinished = true;
				}
			} else {
				if (color == Color.TRANSPARENT) {
					yDivs.add(Integer.valueOf(y));
					isFinished = false;
				}
			}
		}
	}

}
