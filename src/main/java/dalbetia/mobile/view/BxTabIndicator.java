/*
 * Builds a tab indicator whose styling comes from the view factory, using keys derived from the
 * given prefix. The background comes from the "tab.item" image. When that sets nothing and the
 * data context has no "<prefix>.hi.bg" drawable, a fallback state list is used instead:
 * translucent grey when selected, transparent otherwise. The styled image and the "<prefix>.title"
 * label are both centred, and the label is added second so it draws over the image.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.model.datacontext.BxDataContext;

public class BxTabIndicator extends RelativeLayout {
	/**
	 * Initializes instance of tab indicator.
	 * 
	 * @param context
	 * @param viewFactory
	 * @param tabButtonPrefix Prefix for keys in data context used for tab image and tab title.
	 * @throws IllegalArgumentException If 'viewFactory' is null or 'tabButtonPrefix' is empty.
	 */
	public BxTabIndicator(final Context context, final BxViewFactory viewFactory, final String tabButtonPrefix) {
		super(context);
		
		if (viewFactory == null) {
			throw new IllegalArgumentException("'viewFactory' cannot be NULL.");
		}
		if (TextUtils.isEmpty(tabButtonPrefix)) {
			throw new IllegalArgumentException("'tabButtonPrefix' cannot be EMPTY.");
		}
		// The returned flag tells whether the factory found and applied a background; only a false
		// result leads to the fallback below.
		boolean wasValueSet = viewFactory.ApplyImageToView(this, false, "tab.item");
		ImageView imageView = viewFactory.CreateStyledImageView(tabButtonPrefix);
		TextView textView = viewFactory.CreateStyledLabel(tabButtonPrefix + ".title");
		
		if (!wasValueSet) {
			final BxDataContext dataContext = viewFactory.GetDataContext();
			final Drawable hiBgDrawable = (Drawable) dataContext.Get(tabButtonPrefix + ".hi.bg");
			if (hiBgDrawable == null) {
				StateListDrawable drawable = new StateListDrawable();
				drawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.argb(150, 100, 100, 100)));
				// The wildcard entry must come after the selected entry, because a state list uses
				// the first entry that matches; in the other order the grey would never show.
				drawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
				
				setBackgroundDrawable(drawable);
			}
		}
		
		// Either child may be null when the factory has nothing configured for its key, and each
		// missing one is simply not added.
		if (imageView != null) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			final LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			addView(imageView, params);
		}
		
		if (textView != null) {
			final LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			addView(textView, params);
		}
	}
}
