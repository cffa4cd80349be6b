/*
 * Builds and styles Android views (labels, images, headers, ad units and data-source status
 * messages) from keyed values in a BxDataContext, where each view's settings live under a shared
 * key prefix such as key + ".text", key + ".bg" or key + ".command". Creation methods style a
 * fresh view through the Apply* methods and return null when the context holds nothing for the
 * key. Click commands go to the command delegate, the screen listener or the screen service. Every
 * styled view gets a new negative id from one static counter shared by all factory instances.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenCommandDelegate;
import dalbetia.mobile.screen.BxScreenListener;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxFontUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;

class BxViewFactoryImpl implements BxViewFactory {
	
	private static final String LOG_TAG = "BxViewFactoryImpl";
	/**
	 * Decremented on each id assignment, so ids run -100, -101, -102 and so on across every
	 * factory in the process.
	 */
	private static int BX_BASE_VIEW_ID = -100;
	
	private final Context context;
	private final BxDataContext dataContext;
	private final BxScreen screen;
	private final BxScreenCommandDelegate commandDelegate;
	private final BxScreenListener screenListener;

	/**
	 * Derives a factory for another data context that keeps the base factory's context, screen,
	 * command delegate and listener, so views built from it route commands the same way.
	 */
	BxViewFactoryImpl(final BxDataContext dataContext, final BxViewFactoryImpl baseViewFactoryImpl) {
		this(dataContext, baseViewFactoryImpl.context, baseViewFactoryImpl.screen, baseViewFactoryImpl.commandDelegate, baseViewFactoryImpl.screenListener);
	}
	
	/**
	 * Only dataContext and context are required; screen, commandDelegate and screenListener may be
	 * null, but ApplyCommandToView attaches nothing unless screen or screenListener is set.
	 */
	BxViewFactoryImpl(final BxDataContext dataContext, final Context context, final BxScreen screen, 
					  final BxScreenCommandDelegate commandDelegate, final BxScreenListener screenListener) {		
		if (dataContext == null) {
			throw new IllegalArgumentException("'dataContext' cannot be NULL");
		}
		
		if (context == null) {
			throw new IllegalArgumentException("'context' cannot be NULL");
		}
		
		this.dataContext = dataContext;
		this.context = context;
		this.screen = screen;
		this.commandDelegate = commandDelegate;
		this.screenListener = screenListener;
	}
	
	@Override
	public View CreateStyledDataSourceMessage(BxDataSource.BxDataSourceStatus status) {
		 TextView messageView = null;
		 
		 final BxApplication bxApplication = BxApplication.GetInstance();
		 final boolean isOnline = bxApplication.IsNetworkAvailableAndConnected();
		 
		 // For a status named "<name>" while offline this yields
		 // "datasource.status.<name>.offline.message", and online it yields
		 // "datasource.status.<name>.message", so offline text is configured separately.
		 final String baseKey =  String.format("%s.%s%s%s", "datasource.status", status.GetName(), (isOnline == false ? ".offline" : ""), ".message");
				
		 // A message view is built only when the context holds text for the key; otherwise null is
		 // returned.
		 if (dataContext.Get(baseKey + ".text", null, true, true, false, true) != null) {
			 messageView = this.CreateStyledLabel(baseKey);			 
			 if (messageView != null) {
				 // Passes setId false because ApplyStyleToLabel has already given the label an id,
				 // and resize true so the view is at least as large as its ".bg" image.
				 this.ApplyImageToView(messageView, true, baseKey, false);
				 
				 // The default of false keeps the unboxing below from failing when ".dismissible"
				 // is absent.
				 final Boolean dissmissable = (Boolean) dataContext.Get(baseKey + ".dismissible", (Object) false); 
				 if (dissmissable) {
					 messageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							v.setVisibility(View.GONE);							
						}
					});
				 }				
			 }
		 }
         return messageView;		 
	}

	@Override
	public TextView CreateStyledLabel(String key) {
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("label key cannot be NULL or EMPTY.");
		}
		
		TextView label = new BxTextView(context);
		// ApplyStyleToLabel returns false when no style, image or text key is present; the label
		// is then discarded and null is returned instead of an empty view.
		boolean hasLabel = this.ApplyStyleToLabel(label, key);
		
		if (hasLabel) {
			this.ApplyCommandToView(label, key, null);
		} else {
			label = null;
		}
		
		return label; 
	}	
	
	@Override
	public boolean ApplyStyleToLabel(TextView label, String key) {
		// The id is taken before the style check, so a counter value is used even when the method
		// returns false.
		label.setId(BX_BASE_VIEW_ID--);
		// setId false stops this call from using a second id for the same label.
		boolean hasImage = this.ApplyImageToView(label, false, key, false);
		
		final Integer fontColor = (Integer) dataContext.Get(key + ".fontColor");
		final Integer fontHiColor = (Integer) dataContext.Get(key + ".hi.fontColor");
		final String fontStyle = (String) dataContext.Get(key + ".fontStyle");
		final String fontName = (String) dataContext.Get(key + ".fontName");
		final Integer fontSize = (Integer) dataContext.Get(key + ".fontSize");
		final String align = (String) dataContext.Get(key + ".align");
		final String valign = (String) dataContext.Get(key + ".valign");
		final Integer maxLines = (Integer) dataContext.Get(key + ".maxLines");		
		final String caption = (String) dataContext.Get(key + ".text");
				
		final boolean result; 
		
		// ".hi.fontColor" and ".fontName" alone do not count as styling, because each only refines
		// a colour or font that another key must trigger.
		if (hasImage || fontColor != null || fontSize != null || align != null || valign != null || maxLines != null || fontStyle != null || caption != null) {						
			this.ApplyLabelFontColor(label, fontColor, fontHiColor);			
			this.ApplyLabelAlignment(label, align, valign);			
			this.ApplyLabelFontStyle(label, fontSize, fontStyle, fontName);
			
			label.setEllipsize(TextUtils.TruncateAt.END);				
			
			if (maxLines != null) {
				label.setMaxLines(maxLines);
			}
			
			if (caption != null) {
				label.setText(caption);
			}
			
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}		

	private void ApplyLabelFontStyle(TextView label, Integer fontSize, String style, String fontName) {
		// Runs whenever the label is styled, even when both fontName and style are null, so the
		// label's typeface is always replaced by BxFontUtils' result.
		final Typeface typeFace = BxFontUtils.CreateTypeFace(fontName, style);		
		label.setTypeface(typeFace);
		
		if (fontSize != null) {
			// TextView.setTextSize(float) treats the value as scaled pixels (sp).
			label.setTextSize((int) fontSize);
		}							
	}	

	/**
	 * Combines horizontal and vertical gravity bits; for example align "right" with valign
	 * "bottom" gives RIGHT | BOTTOM, and valign "top" alone gives TOP. Unrecognised or null values
	 * leave the label's gravity unchanged.
	 */
	private void ApplyLabelAlignment(TextView label, String align, String valign) {
		Integer horizontalGravity = null;
		if ("left".equalsIgnoreCase(align)) {
			horizontalGravity = Gravity.LEFT;
		} else if ("center".equalsIgnoreCase(align) || "centre".equalsIgnoreCase(align)) {
			horizontalGravity = Gravity.CENTER_HORIZONTAL;
		} else if ("right".equalsIgnoreCase(align)) {
			horizontalGravity = Gravity.RIGHT;
		}
				
		Integer verticalGravity = null;
		if ("top".equalsIgnoreCase(valign)) {
			verticalGravity = Gravity.TOP;
		} else if ("center".equalsIgnoreCase(valign) || "centre".equalsIgnoreCase(valign)) {
			verticalGravity = Gravity.CENTER_VERTICAL;
		} else if ("bottom".equalsIgnoreCase(valign)) {
			verticalGravity = Gravity.BOTTOM;
		}		
		
		Integer gravity = horizontalGravity;
		if (verticalGravity != null) {
			if (gravity != null) {
				gravity |= verticalGravity;
			} else {
				gravity = verticalGravity;
			}
		}
		
		if (gravity != null) {			
			label.setGravity(gravity);
		}						
	}

	/**
	 * Without ".fontColor" the text colour is left alone even if ".hi.fontColor" is set; with only
	 * ".fontColor", the pressed and selected states reuse the normal colour.
	 */
	private void ApplyLabelFontColor(TextView label, Integer fontColor, Integer fontHiColor) {
		if (fontColor != null) {			
			if (fontHiColor == null) {
				fontHiColor = fontColor; 
			}
			
			// State sets are matched in order and the first match wins, so the empty set, which
			// matches every state, must come last.
			label.setTextColor(new ColorStateList(new int[][] {								
								new int[] { android.R.attr.state_pressed },
								new int[] { android.R.attr.state_selected },
								new int[] { }
							}, new int[] { fontHiColor, fontHiColor, fontColor }));
		}
	}			
	
	@Override
	public ImageView CreateStyledImageView(String key) {
		 ImageView imageView = new ImageView(context);
		 imageView.setAdjustViewBounds(true);
		 imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 
		 // This overload always gives the image view a new id and sizes it from its ".bg" image.
		 boolean hasStyles = ApplyImageToView(imageView, true, key);		 
		 
		 if (hasStyles) {
			 this.ApplyCommandToView(imageView, key, null);
		 } else {
			 imageView = null;
		 }				 
		 
		 return imageView;
	}

	@Override
	public boolean ApplyStyleToImageView(ImageView imageView, String key) {
		// Unlike CreateStyledImageView, this does not resize the view, but it still assigns a new
		// id.
		return this.ApplyImageToView(imageView, false, key);
	}
	
	
	@Override	
	public boolean ApplyCommandToView(View view, final String key, final Bundle data) {
		// When data is supplied, any earlier click listener is removed first, so a key without a
		// command leaves the view with no listener; with null data an existing listener is kept.
		if (data != null) {
			view.setOnClickListener(null);
		}
		
		boolean result = false;
		
		if (screen != null || screenListener != null) {			
			// The command is read once here and captured by the listener, so later changes to the
			// context do not affect an already styled view.
			final String command = (String) dataContext.Get(key + ".command");			
			result = command != null;
			
			if (result) {							
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The command delegate takes priority. The listener is used only when
						// there is no delegate, and the screen service when there is no listener.
						if (commandDelegate != null) {
							commandDelegate.OnSenderCommand(v, command);
						} else {							
							// The data bundle goes to the screen result as given; it is null for
							// labels and image views styled by this factory.
							final BxScreenResult screenResult = new BxScreenResult(command);
							screenResult.SetData(data);							
							(screenListener != null ? screenListener : BxServiceFactory.GetScreenService()).OnLeave(screen, screenResult);
						}
					}
				});							
			}
		}
		
		return result;
	}
	
	@Override
	public boolean ApplyImageToView(View view, boolean resize, String key) {	
		// Always assigns a new id before applying the image.
		return ApplyImageToView(view, resize, key, true);
	}
	
	@Override
	public boolean ApplyImageToView(View view, boolean resize, String key, boolean setId) {
		if (setId) {
			view.setId(BX_BASE_VIEW_ID--);
		}
		
		Drawable normalBg = null;
		try {
			// Read here only for its intrinsic size when resizing; a value of the wrong type makes
			// the whole method return false, and the image itself comes from CreateDrawable.
			normalBg = (Drawable) dataContext.Get(key + ".bg");
		} catch (ClassCastException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "ClassCastException occured while trying to get images for view.", e);				
			}
			
			return false;
		}

		final Drawable viewBg = this.CreateDrawable(key);		
		
		boolean result = false;		
		if (viewBg != null) {									
			result = true;
			
			// Minimum size follows the ".bg" image's intrinsic width and height converted through
			// BxGraphicsUtils; image views also get a maximum height so they cannot grow taller
			// than the image.
			if (resize) {
				if (normalBg != null) {
					int intrinsicWidth = normalBg.getIntrinsicWidth();
					int intrinsicHeight = normalBg.getIntrinsicHeight(); 
					if (intrinsicWidth > 0 && intrinsicHeight > 0) {
						view.setMinimumWidth(BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicWidth, true));
						view.setMinimumHeight(BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicHeight, true));
						
						if (view instanceof ImageView) {
							((ImageView)view).setMaxHeight(BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicHeight, true));
						}
					}
				}
			}						
						
			// Image views show the drawable as their content, and other views use it as their
			// background.
			if (view instanceof ImageView) {
				((ImageView)view).setImageDrawable(viewBg);
			} else {			
				view.setBackgroundDrawable(viewBg);
			}
		}				
		
		return result;
	}
	
	@Override
	public Drawable CreateDrawable(String key) {
		Drawable hiBg = null;
		Drawable viewBg = null;
		
		Drawable normalBg = null;
		try {
			normalBg = (Drawable) dataContext.Get(key + ".bg");
		} catch (ClassCastException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "ClassCastException occured while trying to get normal image for view.", e);				
			}
			
			// A ".bg" value of the wrong type means no drawable at all, even if ".hi.bg" is valid.
			return viewBg;
		}		
		
		try {
			hiBg = (Drawable) dataContext.Get(key + ".hi.bg");
		} catch (ClassCastException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "ClassCastException occured while trying to get highlighted image for view.", e);				
			}
		}
		
		// Selected and pressed show the highlight image and every other state shows the normal
		// image; the empty state set is added last because it matches every state. A ".hi.bg"
		// without ".bg" gives null.
		if (normalBg != null && hiBg != null) {			
			StateListDrawable stateBg = new StateListDrawable();
			stateBg.addState(new int[] { android.R.attr.state_selected }, hiBg);
			stateBg.addState(new int[] { android.R.attr.state_pressed }, hiBg);			
			stateBg.addState(new int[] { }, normalBg);					
			viewBg = stateBg;
		} else if (normalBg != null) {
			viewBg = normalBg;
		}
				
		return viewBg;
	}		
	
	@Override
	public BxHeaderView CreateStyledHeader(String key) {
		if (key == null) {
			throw new IllegalArgumentException("header key cannot be NULL.");
		}
		
		BxHeaderView view = null;

		// A null key throws, but an empty key or a key with no ".bg" image returns null, so
		// headers exist only when they have a background.
		if (!TextUtils.isEmpty(key) && dataContext.Get(key + ".bg") != null) {
			view = new BxHeaderView(context);
			this.ApplyStyle(view, key);					
		}
		
		return view;
	}	
	
	@Override
	public BxAdUnitView CreateStyledAdUnit(String key) {
		BxAdUnitView view = new BxAdUnitView(context);
		this.ApplyStyle(view, key);
		return view;
	}	
	
	@Override
	public boolean ApplyStyle(BxDataContextAwareView view, String key) {
		((View)view).setId(BX_BASE_VIEW_ID--);
		// The view does its own styling through the factory it receives, so this method always
		// reports success.
		view.InitWithViewFactory(this);
		
		return true;
	}	
	
	@Override
	public BxViewFactory.BxViewBounds GetViewBounds(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		
		BxViewFactory.BxViewBounds result = null;
		
		// Bounds may be stored either as a ready BxViewBounds or as a string to parse; any other
		// type, or an empty or unparsable string, gives null.
		final Object rawBoundsData = dataContext.Get(key.concat(".bounds"));
		
		if (rawBoundsData instanceof BxViewFactory.BxViewBounds) {				
			result = (BxViewFactory.BxViewBounds) rawBoundsData;
		} else if (rawBoundsData instanceof String) {
			final String boundStringData = (String) rawBoundsData;
			
			if (!TextUtils.isEmpty(boundStringData)) {
				try {
					result = BxViewFactory.BxViewBounds.ParseViewBoundsData(boundStringData);
				} catch (IllegalArgumentException e) {
					if (BxLogger.IsWarn()) {					
						BxLogger.warn(LOG_TAG, "Cound not parse bounds object from string literal: " + boundStringData, e);															
					}						
				}
			}
		}					
		
		return result;
	}

	@Override
	public int GetTableRowHeight() {
		// first check for explicit row height...
		Integer rowHeight = (Integer) dataContext.Get("listing.rowheight");		
		
		// if the row doesn't have one assigned then check for 
		// background image dimensions...
		if (rowHeight == null || rowHeight <= 0) {
			// For example, with no row height set and a background 60 units tall, the result is
			// that height converted to device pixels.
			Drawable background = (Drawable) dataContext.Get("listing.bg");
			if (background != null) {								
				int intrinsicHeight = background.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					rowHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicHeight, true);
				}
			}
		} else {
			// An explicit positive row height such as 48 is also converted to device pixels, but
			// through the overload without the extra flag used for the background height.
			rowHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(rowHeight.intValue());
		}
		
		// last resort - set it to -1 which indicates that the
		// row may have different height (doesn't have the
		// same height for all rows in a listing...)...
		if (rowHeight == null || rowHeight <= 0) {
			rowHeight = -1;
		}
				
		return rowHeight;
	}

	@Override
	public Context GetContext() {
		return this.context;
	}

	@Override
	public BxDataContext GetDataContext() {
		return this.dataContext;
	}	
}
