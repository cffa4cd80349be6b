/*
 * A progress screen that rebuilds its children from a data context. Its children are a spinning
 * progress bar, an optional styled title label and, only when a top-margin percentage for it is
 * configured, a horizontal bar with range 0 to 100. Top margins are percentages of the display
 * height, the bar's width is a percentage of the display width, and sizes in dips are converted to
 * device pixels unless they are WRAP_CONTENT or FILL_PARENT. InitWithDataContext wraps the data
 * context in a view factory and hands over to InitWithViewFactory. That call must come first,
 * because SetInfoText and SetCompletedPercent act only on the children it stores.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxGraphicsUtils;

public class BxUpdatingView extends RelativeLayout implements BxDataContextAwareView {
	/**
	 * Maximum given to the horizontal bar; SetCompletedPercent ignores values outside 0 to this
	 * number.
	 */
	private static final int MAX_HORIZONTAL_PROGRESS_VALUE = 100;
	
	/**
	 * Percentage defaults passed with the matching data context keys: the spinner and title
	 * margins are taken against display height, the bar width against display width.
	 */
	private static final int DEFAULT_ANIMATION_TOP_MARGIN_PERC = 20;
	private static final int DEFAULT_TITLE_TOPMARGINPERC = 55;
	private static final int DEFAULT_HORIZONTAL_PROGRESS_WIDTHPERC = 70;
	
	// if not set, no horizontal progress indicator is visible. 
	private static final String PROGRESS_BAR_TOP_MARGIN_PERC_DS_KEY = "update.progressbar.topmarginperc";  
	
	// Data source keys for color values for custom-drawn progress bar.
	private static final String PROGRESS_BAR_BACK_COLOR_DS_KEY = "update.progressbar.backcolor";
	private static final String PROGRESS_BAR_FOR_COLOR_DS_KEY = "update.progressbar.forecolor";
		
	// data source keys for progress bar look and feel properties
	private static final String PROGRESS_BAR_WIDTH_PERC_DS_KEY = "update.progressbar.widthperc";
	// not required. If not set, WRAP_CONTENT is used for height.
	private static final String PROGRESS_BAR_HEIGHT_DS_KEY = "update.progressbar.height";
	
	/**
	 * Both stay null until initialisation, and stay null afterwards when the factory gives no
	 * label or no bar margin is configured; the setters then do nothing.
	 */
	private TextView textView = null;
	private ProgressBar horizontalProgressInticator = null;
	
	public BxUpdatingView(final Context context) {
		super(context);
	}
	
	/* implements BxDataContextAwareView */
	@Override
	public void InitWithDataContext(final BxDataContext dataContext) {
		// A null data context leaves the view as it was.
		if (dataContext != null) {
			BxViewFactory viewFactory = BxViewFactory.Util.CreateFromDataAndActivityContext(dataContext, getContext());
			
			InitWithViewFactory(viewFactory);
		}
	}
	
	@Override
	public void InitWithViewFactory(final BxViewFactory viewFactory) {
		// Clearing first lets the view be initialised again without stacking duplicate children.
		removeAllViews();
		
		final BxDataContext dataContext = viewFactory.GetDataContext();
		// With no "bg" entry this gives null, which removes any background.
		final Drawable background = (Drawable) dataContext.Get("bg");
		setBackgroundDrawable(background);
		
		// The casts require these keys to hold Integer values; any other type fails here with a
		// ClassCastException.
		final Integer progressIndicatorSize = (Integer) dataContext.Get("update.animation.size", LayoutParams.WRAP_CONTENT);
		final Integer progressIndicatorTopMarginPerc = (Integer) dataContext.Get("update.animation.topmarginperc", DEFAULT_ANIMATION_TOP_MARGIN_PERC);
		final Integer titleTopMarginPerc = (Integer) dataContext.Get("update.title.topmarginperc", DEFAULT_TITLE_TOPMARGINPERC);
		final Integer horizontalProgressTopMarginPerc = (Integer)dataContext.Get(PROGRESS_BAR_TOP_MARGIN_PERC_DS_KEY);
		final Integer progressBarBackColor = (Integer)dataContext.Get(PROGRESS_BAR_BACK_COLOR_DS_KEY);
		final Integer progressBarForeColor = (Integer)dataContext.Get(PROGRESS_BAR_FOR_COLOR_DS_KEY);
		final Integer horizontalProgressWidthPerc = (Integer)dataContext.Get(PROGRESS_BAR_WIDTH_PERC_DS_KEY, DEFAULT_HORIZONTAL_PROGRESS_WIDTHPERC);
		final Integer horizontalProgressHeight = (Integer)dataContext.Get(PROGRESS_BAR_HEIGHT_DS_KEY, LayoutParams.WRAP_CONTENT);
		
		// initialize and add circle shaped progress indicator
		final ProgressBar progressIndicatorView = new ProgressBar(getContext());
		// Example: a size of 48 is treated as dips and converted, while the layout constants
		// WRAP_CONTENT and FILL_PARENT pass through unchanged.
		final int animationLayoutSize = progressIndicatorSize == LayoutParams.WRAP_CONTENT || progressIndicatorSize == LayoutParams.FILL_PARENT ? 
					progressIndicatorSize : BxGraphicsUtils.ConvertDipsToDevicePixels(progressIndicatorSize);
		final LayoutParams progressViewParams = new RelativeLayout.LayoutParams(animationLayoutSize, animationLayoutSize);
		progressViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Example: on a 1000 px high display, the default 20 percent gives a 200 px top margin.
		progressViewParams.topMargin = GetScreenHeightPercentValue(progressIndicatorTopMarginPerc);
		
		// initialize and add text info field
		textView = viewFactory.CreateStyledLabel("update.title");
		final LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textViewParams.topMargin = GetScreenHeightPercentValue(titleTopMarginPerc);
		textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// initialize and add horizontal progress indicator
		LayoutParams hProgressParams = null;
		
		// If progress bar top margin is specified, progress bar is displayed. A bar from an earlier
		// initialisation is dropped first.
		horizontalProgressInticator = null;
		if (horizontalProgressTopMarginPerc != null) {
			horizontalProgressInticator = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			horizontalProgressInticator.setMax(MAX_HORIZONTAL_PROGRESS_VALUE);
					
			final int hProgressHeight = horizontalProgressHeight == LayoutParams.WRAP_CONTENT || horizontalProgressHeight == LayoutParams.FILL_PARENT ?
					horizontalProgressHeight : BxGraphicsUtils.ConvertDipsToDevicePixels(horizontalProgressHeight);
			hProgressParams = new RelativeLayout.LayoutParams(GetScreenWidthPercentValue(horizontalProgressWidthPerc), hProgressHeight);
			hProgressParams.topMargin = GetScreenHeightPercentValue(horizontalProgressTopMarginPerc);
			hProgressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			hProgressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			// A custom drawable is built only when both colours are configured; otherwise the
			// platform's horizontal bar look is kept.
			if (progressBarBackColor != null && progressBarForeColor != null) {
				// Using the same colour three times gives a solid fill rather than a visible
				// gradient.
				Drawable gradientFillingDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { progressBarForeColor, progressBarForeColor, progressBarForeColor });
				
				// ProgressBar sets the clip level from the progress value, so the fill grows from
				// the left edge as progress rises.
				Drawable progressRectDrawable = new ClipDrawable(gradientFillingDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				// One clip drawable instance fills both the secondary and the primary progress
				// layers above the solid back colour.
				Drawable[] layers = new Drawable[] { new ColorDrawable(progressBarBackColor), progressRectDrawable, progressRectDrawable };
				LayerDrawable horizontalProgressLayersDrawable = new LayerDrawable(layers);

				// The layer ids are how ProgressBar finds the background and the layers whose
				// level it drives.
				horizontalProgressLayersDrawable.setId(0, android.R.id.background);
				horizontalProgressLayersDrawable.setId(1, android.R.id.secondaryProgress);
				horizontalProgressLayersDrawable.setId(2, android.R.id.progress);
				
				horizontalProgressInticator.setProgressDrawable(horizontalProgressLayersDrawable);
			}
		}
		
		// Children are added as spinner, label, bar, so where they overlap the later ones draw on
		// top.
		addView(progressIndicatorView, progressViewParams);
		
		if (textView != null) {
			addView(textView, textViewParams);
		}
		
		if (horizontalProgressInticator != null) {
			addView(horizontalProgressInticator, hProgressParams);
		}
	}
	
	/**
	 * Sets text informing user what is going on.
	 * 
	 * @param infoText
	 */
	public void SetInfoText(final String infoText) {
		if (textView != null) {
			textView.setText(infoText);
		}
	}
	
	/**
	 * Updates value on horizontal progress indicator.
	 * 
	 * @param percent
	 */
	public void SetCompletedPercent(final int percent) {
		// Out-of-range values are ignored rather than clamped: 120 leaves the bar at its previous
		// value.
		if (horizontalProgressInticator != null && percent >= 0 && percent <= MAX_HORIZONTAL_PROGRESS_VALUE) {
			horizontalProgressInticator.setProgress(percent);
		}
	}
	
	private int GetScreenHeightPercentValue(final int percent) {
		int result;
		
		final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Uses the whole display, not this view's size, and rounds to the nearest pixel: 55
		// percent of 1280 gives 704.
		result = (int)Math.round(displayMetrics.heightPixels * (percent / 100.0));
		
		return result;
	}
	
	private int GetScreenWidthPercentValue(final int percent) {
		int result;
		
		final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		result = (int)Math.round(displayMetrics.widthPixels * (percent / 100.0));
		
		return result;
	}
}
