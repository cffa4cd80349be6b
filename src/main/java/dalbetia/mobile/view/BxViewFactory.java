package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenCommandDelegate;
import dalbetia.mobile.screen.BxScreenListener;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;

import java.util.regex.Pattern;

/**
 * Abstraction for creating native UI controls (HEADER, TABLE VIEW, WEB VIEW, etc.) from data context.
 */
public interface BxViewFactory {
	/**
	 * Static factory methods. All except CreateFromDataContextAndViewFactory end in the
	 * five-argument overload.
	 */
	public static final class Util {
		/**
		 * Creates view factory implementation using data context and application instance as Android context.
		 * 
		 * @param dataContext
		 * @return
		 */
		public static BxViewFactory CreateFromDataContext(final BxDataContext dataContext) {
			// The application instance is the Android context here, not an activity.
			return CreateFromDataAndActivityContext(dataContext, BxApplication.GetInstance(), null, null, null);
		}
	
		/**
		 * Creates view factory implementation using data context and any Android context.
		 * 
		 * @param dataContext
		 * @param context
		 * @return
		 */
		public static BxViewFactory CreateFromDataAndActivityContext(final BxDataContext dataContext, final Context context) {
			return CreateFromDataAndActivityContext(dataContext, context, null, null, null);
		}
		
		/**
		 * Creates view factory implementation using data context, Android context, screen and screen listener.
		 * 
		 * @param dataContext
		 * @param context
		 * @param screen
		 * @param screenListener
		 * @return
		 */
		public static BxViewFactory CreateFromDataAndActivityContext(final BxDataContext dataContext, 
				final Context context, final BxScreen screen, final BxScreenListener screenListener) {
			// The command delegate is passed as null, so it is looked up in the data context.
			return CreateFromDataAndActivityContext(dataContext, context, screen, null, screenListener);
		}
		
		/**
		 * Creates view factory implementation from data context and an existing view factory.
		 * 
		 * @param dataContext
		 * @param viewFactory must be non-null instance of BxViewFactoryImpl.
		 * @return
		 */
		public static BxViewFactory CreateFromDataContextAndViewFactory(final BxDataContext dataContext, final BxViewFactory viewFactory) {
			// BxViewFactoryImpl is required because the constructor takes that type. Null fails
			// the same check.
			if (viewFactory == null || !(viewFactory instanceof BxViewFactoryImpl)) {
				throw new IllegalArgumentException("'viewFactory' cannot be NULL and it must be of type BxViewFactoryImpl");
			}
			
			return new BxViewFactoryImpl(dataContext, (BxViewFactoryImpl)viewFactory);
		}
		
		/**
		 * Creates view factory implementation using data context, Android context, screen, command delegate
		 * and screen listener. Missing screen, command delegate and screen listener are taken from data context.
		 * 
		 * @param dataContext
		 * @param androidContext
		 * @param screen
		 * @param commandDelegate
		 * @param screenListener
		 * @return
		 */
		public static BxViewFactory CreateFromDataAndActivityContext(final BxDataContext dataContext, final Context androidContext
				, BxScreen screen, BxScreenCommandDelegate commandDelegate, BxScreenListener screenListener) {
			// Explicit arguments win. Only null ones are read from the "bx:mobile:screen…" keys. A
			// stored value of another type throws ClassCastException. With a null data context the
			// nulls pass through.
			if (dataContext != null) {
				if (screen == null) {
					screen = (BxScreen) dataContext.Get("bx:mobile:screen");
				}
				if (commandDelegate == null) {
					commandDelegate = (BxScreenCommandDelegate) dataContext.Get("bx:mobile:screen:command");
				}
				if (screenListener == null) {
					screenListener = (BxScreenListener) dataContext.Get("bx:mobile:screen:listener");
				}
			}
			return new BxViewFactoryImpl(dataContext, androidContext, screen, commandDelegate, screenListener);
		}
	}
	
	/**
	 * Returns context passed to concrete view factory implementation.
	 */
	Context GetContext();
	
	/**
	 * Returns data context passed to concrete view factory implementation.
	 */
	BxDataContext GetDataContext();
	
	BxViewBounds GetViewBounds(final String key);
	
	int GetTableRowHeight();
	
	View CreateStyledDataSourceMessage(BxDataSource.BxDataSourceStatus status);
	
	/**
	 * Creates image view styled according to settings from data context.
	 * 
	 * @param dataContextKeyNameWithColon DataContext key naming the image settings.
	 * @return
	 */
	public ImageView CreateStyledImageView(final String dataContextKeyNameWithColon);
	
	/**
	 * Creates drawable from image defined in data context by resource key.
	 * 
	 * @param dataContextAssetResourceKey
	 * @return
	 */
	public Drawable CreateDrawable(final String dataContextAssetResourceKey);
	
	public BxHeaderView CreateStyledHeader(final String dataContextKeyNameWithColon);
	
	public TextView CreateStyledLabel(final String dataContextKeyNameWithColon);
	
	/**
	 * Applies styling to label from data context keys as addresses specified in 'dataContextKeyNameWithColon'.
	 * 
	 * @param textView
	 * @param dataContextKeyNameWithColon
	 * @return
	 */
	public boolean ApplyStyleToLabel(final TextView textView, final String dataContextKeyNameWithColon);
	
	/**
	 * Applies styling to image view from data context keys as addresses specified in 'dataContextKeyNameWithColon'.
	 * 
	 * @param view
	 * @param dataContextKeyNameWithColon
	 * @return
	 */
	public boolean ApplyStyleToImageView(final ImageView view, final String dataContextKeyNameWithColon);
	
	/**
	 * Applies styling to data context aware view from data context keys as addresses specified in 'dataContextKeyNameWithColon'.
	 * 
	 * @param view
	 * @param dataContextKeyNameWithColon
	 * @return
	 */
	public boolean ApplyStyle(final BxDataContextAwareView view, final String dataContextKeyNameWithColon);

	/**
	 * Applies background image to view from data context keys as addresses specified in 'dataContextKeyNameWithColon'.
	 * 
	 * @param view
	 * @param processFocusStates whether focus states of the background are processed.
	 * @param dataContextKeyNameWithColon
	 * 
	 * @return
	 */
	public boolean ApplyImageToView(final View view, final boolean processFocusStates, final String dataContextKeyNameWithColon);
	
	/**
	 * Applies background image and also image as 'src' to view from data context keys as addresses specified in 'dataContextKeyNameWithColon'.
	 * 
	 * @param view
	 * @param processFocusStates whether focus states of the background are processed.
	 * @param dataContextKeyNameWithColon
	 * @param processSourceImage whether source image is applied as well.
	 * 
	 * @return
	 */
	public boolean ApplyImageToView(final View view, final boolean processFocusStates, final String dataContextKeyNameWithColon, final boolean processSourceImage);
	
	/**
	 * Applies command to view if applicable
	 * 
	 * @param view
	 * @return Returns True if command was applied to view, False if command was not applied
	 */
	public boolean ApplyCommandToView(final View view, final String dataContextCommandKeyNameWithColon, final Bundle additionalParameters);
	
	public BxAdUnitView CreateStyledAdUnit(final String dataContextKeyNameWithColon);
	
	/**
	 * Class representation of view bounds including left, top, width and height data parameters. All values are in device pixels. 
	 *
	 */
	public static class BxViewBounds implements BxPersistAware {
		/**
		 * If instances are serialized, changing this value stops previously stored bounds from
		 * being read back.
		 */
		private static final long serialVersionUID = 2777996771747544685L;
		
		private static final String LOG_TAG = "BxViewBounds";
		
		private final int left;
		private final int top;
		private final int width;
		private final int height;
		
		/**
		 * All four bounds are zero.
		 */
		public BxViewBounds() {
			this(0, 0, 0, 0);
		}
		
		public BxViewBounds(final int left, final int top, final int width, final int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}

		public int getLeft() {
			return left;
		}

		public int getTop() {
			return top;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
		
		/**
		 * Parses "left, top, width, height" in dips, e.g. "10, 20, 100, 50", converting each item
		 * with ConvertDipsToDevicePixels. Empty input and any count other than 4 throw.
		 * Non-integers are logged and rethrown as IllegalArgumentException. Negative values are
		 * accepted.
		 */
		public static BxViewBounds ParseViewBoundsData(final String boundStringData) {
			if (TextUtils.isEmpty(boundStringData)) {
				throw new IllegalArgumentException("Empty factory method parameter passed.");
			}
			
			// Pattern.quote makes the comma literal. split drops trailing empty items, so "1,2,3,"
			// counts as 3 and is rejected.
			final String[] boundsArray = boundStringData.split(Pattern.quote(","));
			if (boundsArray.length != 4) {
				throw new IllegalArgumentException("Bounds data string must consist of exactly 4 comma separated items. Items: " + boundsArray.length + "; Source data: " + boundStringData);
			}
			
			// Surrounding spaces are trimmed before parsing.
			try {
				return new BxViewBounds(
						BxGraphicsUtils.ConvertDipsToDevicePixels(Integer.parseInt(boundsArray[0].trim()))
						, BxGraphicsUtils.ConvertDipsToDevicePixels(Integer.parseInt(boundsArray[1].trim()))
						, BxGraphicsUtils.ConvertDipsToDevicePixels(Integer.parseInt(boundsArray[2].trim()))
						, BxGraphicsUtils.ConvertDipsToDevicePixels(Integer.parseInt(boundsArray[3].trim())));
			} catch (NumberFormatException exc) {
				String message = "Could not parse string view bounds data to integer numbers. Source data: " + boundStringData;
				BxLogger.error(LOG_TAG, message);
				
				throw new IllegalArgumentException(message, exc);
			}
		}
		
		/**
		 * Uses the same four fields as equals, keeping equal bounds hash-equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + height;
			result = prime * result + left;
			result = prime * result + top;
			result = prime * result + width;
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// getClass rather than instanceof, so a subclass instance never equals a BxViewBounds.
			if (getClass() != obj.getClass()) {
				return false;
			}
			BxViewBounds other = (BxViewBounds) obj;
			if (height != other.height) {
				return false;
			}
			if (left != other.left) {
				return false;
			}
			if (top != other.top) {
				return false;
			}
			if (width != other.width) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			// The fields are listed only when debug logging is on; otherwise Object's default
			// string is returned.
			return BxLogger.IsDebug() ? 
					"BxViewBounds [left=" + left + ", top=" + top + ", width=" + width + ", height=" 
							+ height + "]" : super.toString();
		}
	}
}
