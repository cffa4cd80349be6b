/*
 * Converts sizes and decodes bitmaps according to the device's display metrics and to
 * compatibility flags read from the application context. The display metrics are captured once,
 * when the class loads. The same "compatibilityUseImagePreScaling" flag drives both bitmap
 * decoding and whether image-sourced sizes are converted, so an image is not scaled twice. The
 * nested stream wrapper makes skip advance even when the wrapped stream would skip nothing.
 */
package dalbetia.mobile.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BxGraphicsUtils {

    //region Constants

    private static final String LOG_TAG = "BxGraphicsUtils";

    //endregion

    //region Members

    private static final DisplayMetrics displayMetrics;

    //endregion

    //region Static constructor

    static {
        // Runs when the class loads, so the application instance must already exist when any
        // method here is first used.
        BxApplication bxApplication = BxApplication.GetInstance();
        Resources resources = bxApplication.getResources();

        displayMetrics = resources.getDisplayMetrics();
    }

    //endregion

    //region Public methods

    public static boolean IsHighScreenDensityDevice() {
        // An exact match: only high-density devices return true, and higher densities return
        // false.
        return displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH;
    }

    public static int ConvertFontSizeToDeviceFontSize(int inFontSize) {
        int deviceFontSize = inFontSize;
        BxApplicationContext appContext = BxApplicationContext.GetInstance();
        Boolean scaleFonts =
                (Boolean)appContext.Get("compatibilityScaleFontUsingDeviceDensity");

        // When the flag is absent or false, the size is returned unchanged.
        if( null != scaleFonts && scaleFonts ) {
            // Example: 14 at scaledDensity 1.5 gives 21.
            deviceFontSize = Math.round(inFontSize * displayMetrics.scaledDensity );
        }

        return deviceFontSize;
    }

    public static int ConvertDipsToDevicePixels(int inDips) {
        return BxGraphicsUtils.ConvertDipsToDevicePixels(inDips, false);
    }

    public static int ConvertDipsToDevicePixels(int inDips, boolean isSizeFromImageSource) {
        BxApplicationContext appContext = BxApplicationContext.GetInstance();
        Boolean converDips =
                (Boolean)appContext.Get("compatibilityConvertDipToDevicePx");
        Boolean useImagePrescaling = appContext.Get("compatibilityUseImagePreScaling",
                                                        false);
        int devicePixels = inDips;

        // Image-sourced sizes are skipped when prescaling is on, because the decoder has already
        // scaled those pixels; a missing flag means no conversion.
        if( null != converDips && converDips &&
                (!isSizeFromImageSource || (isSizeFromImageSource && !useImagePrescaling)) ) {
            // Example: 10 dips at density 2.0 gives 20 pixels.
            devicePixels = Math.round(inDips * displayMetrics.density );
        }

        return devicePixels;
    }

    public static Bitmap GetBitmapFromStream(InputStream inputStream) {
        Bitmap bitmap = null;
        BxApplicationContext appContext = BxApplicationContext.GetInstance();
        Boolean useImagePrescaling = appContext.Get("compatibilityUseImagePreScaling",
                                                        false);
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With prescaling, sources are treated as medium density (160 dpi) and scaled to the
        // device. For example, an image 100 pixels wide becomes 200 on a 320 dpi screen. Without
        // prescaling, the decoded size matches the file.
        if( useImagePrescaling ) {
            //Set image density to appropriate device density
            options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
            options.inTargetDensity = displayMetrics.densityDpi;
        } else {
            options.inScaled = false;
        }

        try {
            // Wrapped so that skips made by the decoder always advance through the stream.
            bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream),
                                                null, options);

            if( null != bitmap ) {
                byte[] npChunk = bitmap.getNinePatchChunk();

                // Nine-patch images are scaled as well; this only logs a warning.
                if( useImagePrescaling &&
                        null != npChunk && NinePatch.isNinePatchChunk(npChunk) ) {
                    BxLogger.warn(LOG_TAG, "Image prescaling is enaled. " +
                                           "We've just load a nine patch image. " +
                                           "This means it is prescaled too."
                    );
                }
            } else {
                BxLogger.warn(LOG_TAG, "Input stream could not be decoded to a bitmap.");
            }
        } catch ( Error e ) {
            BxLogger.log("f", LOG_TAG, "!!! Could not create data extractor from input stream.", e);

            // Errors, including running out of memory, are caught and logged. On OutOfMemoryError
            // a garbage collection is requested, and null is returned.
            if( e instanceof OutOfMemoryError ) {
                if ( BxLogger.IsInfo() ) {
                    BxLogger.info(LOG_TAG, "Forcing garbage collection.");
                }
                System.gc();
            }
        } catch ( Exception e ) {
            if( BxLogger.IsError() ) {
                BxLogger.error(LOG_TAG, "Could not create data extractor from input stream.", e);
            }
        }

        // null whenever decoding failed or threw.
        return bitmap;
    }

    /**
     * For a bitmap source, returns a new BitmapDrawable over the same Bitmap object, without
     * copying its pixels. For a nine-patch or any other drawable it returns null.
     */
    @SuppressWarnings("unchecked")
    public static <D extends Drawable> D CopyImageDrawable(D sourceDrawable) {
        D resultDrawable = null;
        Resources resources = BxApplication.GetInstance().getResources();

        if( sourceDrawable instanceof BitmapDrawable ) {
            Bitmap sourceBitmap = ((BitmapDrawable)sourceDrawable).getBitmap();
            Bitmap destBitmap = sourceBitmap;

            if( null != destBitmap ) {
                resultDrawable = (D)new BitmapDrawable(resources, destBitmap);
            } else {
                resultDrawable = (D)new BitmapDrawable(resources, sourceBitmap);
            }
        } else if( sourceDrawable instanceof NinePatchDrawable ) {

        }

        return  resultDrawable;
    }

    //endregion

    //region Helper classes

    /** Stream whose skip reads a byte whenever the wrapped stream skips none. */
    private static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            // Loops until n bytes are skipped or the stream ends. When the wrapped stream skips
            // nothing, reading one byte forces progress; at end of stream the shorter count is
            // returned.
            long totalBytesSkipped = 0L;
            long bytesSkipped;

            while (totalBytesSkipped < n) {
                bytesSkipped = in.skip(n - totalBytesSkipped);
                
                if (bytesSkipped == 0L) {
                    int readByte = read();
                    
                    if (readByte < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    //endregion
}
