/*
 * Renders one RSS item as a list row whose child views and row height come from a view factory's
 * style settings. The constructor only installs a placeholder. SetModel drives the real work: it
 * ignores an equal model, UpdateViewLayout rebuilds the children through CreateView on the first
 * model or when the item's style reference changes, and UpdateData fills in text and the
 * thumbnail. CreateView assigns the image, label and link-marker fields before
 * SetupLabelsDefaultMaxLines and CreateViewLayoutRules read them. Thumbnails come from the
 * resource service's memory cache, and misses are handed to the async image downloader.
 */
package dalbetia.mobile.view.table;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.BxConstants;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxViewFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class BxAdaptiveTableCellView extends RelativeLayout implements BxTableCellView {

	private final static String LOG_TAG = "BxAdaptiveTableCellView";

	/**
	 * A counter shared by all cells that supplies ids for thumbnail views, so label layout rules
	 * can anchor RIGHT_OF the image. incrementAndGet means the first id used is one above the
	 * start value.
	 */
	private static AtomicInteger currentImageViewId = new AtomicInteger(0xDEAD);
	private final static BxResourceService resourceService = BxServiceFactory.GetResourceService();

	private final BxAsyncImageDownloader imageDownloader;
	private final BxViewFactory baseViewFactory;
	
	/**
	 * Non-null only while the current model names a non-empty style; GetCurrectViewFactory falls
	 * back to baseViewFactory otherwise.
	 */
	private BxViewFactory styledViewFactory;
	private Drawable defaultImage;
	private ImageView image;
	private TextView title;
	private TextView pubDate;
	private TextView description;
	private ImageView linkMarker;
	
	/**
	 * The style reference that styledViewFactory was built from, compared against each new model's
	 * style.
	 */
	private String styleBag;
	private BxRssItem model;
	private boolean initialCellCreated;
	/**
	 * Starts as the constructor's cellHeight and is replaced by the factory's row height whenever
	 * the style changes.
	 */
	private int height;

	public BxAdaptiveTableCellView(final BxViewFactory viewFactory, final int cellHeight,
			final BxAsyncImageDownloader imageDownloader) {

		super(viewFactory.GetContext());

		this.baseViewFactory = viewFactory;
		this.height = cellHeight;
		this.imageDownloader = imageDownloader;

		this.setGravity(Gravity.LEFT | Gravity.TOP);
		this.setVerticalGravity(Gravity.TOP);

		/*
		 * the cell should always have the same size and indentation of all
		 * child views, padding should be managed by child views
		 */
		setPadding(0, 0, 0, 0);
		// The row stays transparent here; CreateView later applies the "listing" image to the cell
		// through the factory.
		setBackgroundColor(Color.TRANSPARENT);

		// The drawing cache is turned off on children, and CreateView still calls
		// buildDrawingCache on the row once the children are built.
		setChildrenDrawingCacheEnabled(false);
		setAlwaysDrawnWithCacheEnabled(false);

		/* Postpone real elements creation cause model is not yet here */
		addView(new ViewStub(getContext()));
	}

	protected BxViewFactory GetCurrectViewFactory() {
		return styledViewFactory != null ? styledViewFactory : baseViewFactory;
	}

	/**
	 * Throws away all children and rebuilds them for the current view factory. All five child
	 * fields are created before any layout parameters, because CreateViewLayoutRules and
	 * SetupLabelsDefaultMaxLines read image, linkMarker and the labels.
	 */
	protected void CreateView() {

		this.initialCellCreated = true;

		removeAllViews();

		addView(new ViewStub(getContext()));

		// AbsListView layout params are used because the row lives in a list. The width matches
		// the parent and the height is the current cell height, which UpdateViewLayout may just
		// have reloaded.
		this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GetCellHeight()));

		GetCurrectViewFactory().ApplyImageToView(GetView(), false, "listing");
		BxDataContext dataContext = GetCurrectViewFactory().GetDataContext();

		// When this drawable is absent, CreateCellImageView returns null, and the labels anchor to
		// the parent's left edge instead of the image.
		defaultImage = (Drawable)dataContext.Get("listing.thumb.bg");
		
		image = CreateCellImageView(defaultImage);
		title = GetCurrectViewFactory().CreateStyledLabel("listing.title");
		pubDate = GetCurrectViewFactory().CreateStyledLabel("listing.pubdate");
		description = GetCurrectViewFactory().CreateStyledLabel("listing.description");
		linkMarker = GetCurrectViewFactory().CreateStyledImageView("listing.linkmarker");

		/* Logic for setup label height if simultaneously explicite settings for bounds and properties missed */
		SetupLabelsDefaultMaxLines(dataContext);
		
		/* Image */
		if (image != null) {

			LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Margin values are read in dips and converted to device pixels; a missing key leaves
			// that margin at 0.
			Integer lm = (Integer) dataContext.Get("listing.thumb" + ".leftmargin");
			if (lm != null)
				imageLayoutParams.leftMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(lm);

			Integer tm = (Integer) dataContext.Get("listing.thumb" + ".topmargin");
			if (tm != null)
				imageLayoutParams.topMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(tm);

			Integer rm = (Integer) dataContext.Get("listing.thumb" + ".rightmargin");
			if (rm != null)
				imageLayoutParams.rightMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(rm);

			Integer bm = (Integer) dataContext.Get("listing.thumb" + ".bottommargin");
			if (bm != null)
				imageLayoutParams.bottomMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(bm);

			imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// The view is sized to the default drawable's intrinsic size so that thumbnails loaded
			// later keep the same footprint. Drawables without an intrinsic size, such as plain
			// colours, report -1 and are only logged.
			if (defaultImage != null){
				int imgWidth = defaultImage.getIntrinsicWidth();
				int imgHeight = defaultImage.getIntrinsicHeight();
				
				if (imgWidth > 0 && imgHeight > 0){
					imageLayoutParams.width = BxGraphicsUtils.ConvertDipsToDevicePixels(imgWidth, true);
					imageLayoutParams.height = BxGraphicsUtils.ConvertDipsToDevicePixels(imgHeight, true);
				} else {
					BxLogger.warn(LOG_TAG, "Default thumbnail drawable does not have sizes! Is is a solod color drawable?");
				}
			}

			addView(image, imageLayoutParams);

		}

		/* General view for correct relative layout anchors */
		View previousView = null;

		/* Title */
		if (title != null) {

			LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			BxViewFactory.BxViewBounds bounds = GetCurrectViewFactory().GetViewBounds("listing.title");	
			CreateViewLayoutRules(title, previousView, bounds, titleLayoutParams);

			addView(title, titleLayoutParams);

			previousView = title;
		}

		/* Pubdate */
		if (pubDate != null) {

			LayoutParams pubDateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			BxViewFactory.BxViewBounds bounds = GetCurrectViewFactory().GetViewBounds("listing.pubdate");			
			CreateViewLayoutRules(pubDate, previousView, bounds, pubDateLayoutParams);
			
			addView(pubDate, pubDateLayoutParams);

			previousView = pubDate;
		}

		/* Description */
		if (description != null) {

			LayoutParams descriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			BxViewFactory.BxViewBounds bounds = GetCurrectViewFactory().GetViewBounds("listing.description");
			CreateViewLayoutRules(description, previousView, bounds, descriptionParams);
			
			addView(description, descriptionParams);
		}

		/* Row end marker */
		if (linkMarker != null) {

			LayoutParams linkMarkerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			Integer lm = (Integer) dataContext.Get("listing.linkmarker" + ".leftmargin");
			if (lm != null)
				linkMarkerParams.leftMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(lm);

			Integer tm = (Integer) dataContext.Get("listing.linkmarker" + ".topmargin");
			if (tm != null)
				linkMarkerParams.topMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(tm);

			Integer rm = (Integer) dataContext.Get("listing.linkmarker" + ".rightmargin");
			if (rm != null)
				linkMarkerParams.rightMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(rm);

			Integer bm = (Integer) dataContext.Get("listing.linkmarker" + ".bottommargin");
			if (bm != null)
				linkMarkerParams.bottomMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(bm);

			// The link marker sits at the right edge, centred vertically. Labels without bounds
			// end LEFT_OF its id.
			linkMarkerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			linkMarkerParams.addRule(RelativeLayout.CENTER_VERTICAL);

			// The size comes from the background drawable and falls back to the image drawable, so
			// a marker styled either way keeps its intrinsic size.
			Drawable bckDrawable = linkMarker.getBackground();
			if (bckDrawable == null)
				bckDrawable = linkMarker.getDrawable();

			if (bckDrawable != null) {
				int imgWidth = bckDrawable.getIntrinsicWidth();
				int imgHeight = bckDrawable.getIntrinsicHeight();
				
				if (imgWidth > 0 && imgHeight > 0){
					linkMarkerParams.width = BxGraphicsUtils.ConvertDipsToDevicePixels(imgWidth, true);
					linkMarkerParams.height = BxGraphicsUtils.ConvertDipsToDevicePixels(imgHeight, true);
				} else {
					BxLogger.warn(LOG_TAG, "Link marker drawbale does not have sizes! Is is a solod color drawable?");
				}
			}
			
			addView(linkMarker, linkMarkerParams);
		}

		/* Precache children view for better scrolling support */
		buildDrawingCache();
	}

	/**
	 * Runs only when none of the three labels has explicit bounds. Each label's reserved height is
	 * its configured max lines times its line height; labels that reserve nothing share the
	 * remaining space equally. Example: a 100 px row with DEFAULT_OFFSET 5 leaves 85; a title with
	 * 2 lines of 20 px reserves 40, leaving 45; pubDate and description split it to 22 each, so
	 * pubDate at 15 px gets 1 line and description at 10 px gets 2.
	 */
	private void SetupLabelsDefaultMaxLines(BxDataContext dataContext){
		if (dataContext.Get("listing.title" + ".bounds") == null && 
			dataContext.Get("listing.pubdate" + ".bounds") == null &&
			dataContext.Get("listing.description" + ".bounds") == null) {

			int tlHeight = 0, plHeight = 0, dlHeight = 0; /* reserved heights of labels in pixels */
			int titleLineHeight = 0, pubDateLineHeight = 0, descriptionLineHeight = 0, defLinesCount = 0; /* line height of labels in pixels, count of labels without explicit max lines */

			if (title != null){

				Integer tMaxLines = (Integer)dataContext.Get("listing.title.maxLines", 0);

				titleLineHeight = title.getLineHeight();
				tlHeight = tMaxLines * titleLineHeight;

				// A label counts toward defLinesCount when its reserved height is 0, including
				// when its line height is 0. Such a label still takes a share but is skipped when
				// limits are set, which avoids dividing by zero.
				if (tlHeight == 0)
					defLinesCount++;

			}

			if (pubDate != null){

				Integer pMaxLines = (Integer)dataContext.Get("listing.pubdate.maxLines", 0);

				pubDateLineHeight = pubDate.getLineHeight();
				plHeight = pMaxLines * pubDateLineHeight;

				if (plHeight == 0)
					defLinesCount++;
			}

			if (description != null){

				Integer dMaxLines = (Integer)dataContext.Get("listing.description.maxLines", 0);

				descriptionLineHeight = description.getLineHeight();
				dlHeight = dMaxLines * descriptionLineHeight;

				if (dlHeight == 0)
					defLinesCount++;
			}

			int totalLinesHeight = tlHeight + plHeight + dlHeight;

			// Three offsets are taken off because each label placed without bounds gets a top
			// margin of DEFAULT_OFFSET in CreateViewLayoutRules.
			int freeSpace = GetCellHeight() - BxConstants.DEFAULT_OFFSET * 3;

			freeSpace -= totalLinesHeight;

			// When the reserved lines already fill the row, no label gets a default limit.
			if (freeSpace > 0 && defLinesCount > 0) {

				int defLinesHeight = freeSpace / defLinesCount;

				if (tlHeight == 0 && titleLineHeight != 0) {
					// At least one line is kept even when the label's share is smaller than a
					// single line. The min height reserves the full share, so rows keep the same
					// layout whatever text they hold.
					int tMaxLines = defLinesHeight / titleLineHeight > 0 ? defLinesHeight / titleLineHeight : 1;
					title.setMaxLines(tMaxLines);
					title.setMinHeight(tMaxLines * titleLineHeight);
				}
				if (plHeight == 0 && pubDateLineHeight != 0) {
					int pMaxLines = defLinesHeight / pubDateLineHeight > 0 ? defLinesHeight / pubDateLineHeight : 1;
					pubDate.setMaxLines(pMaxLines);
					pubDate.setMinHeight(pMaxLines * pubDateLineHeight);
				}
				if (dlHeight == 0 && descriptionLineHeight != 0) {
					int dMaxLines = defLinesHeight / descriptionLineHeight > 0 ? defLinesHeight / descriptionLineHeight : 1;
					description.setMaxLines(dMaxLines);
					description.setMinHeight(dMaxLines * descriptionLineHeight);
				}
			}
		}
	}
	
	/**
	 * With explicit bounds, the label is placed absolutely through its margins and size, and no
	 * anchor rules are added. Without bounds, it is stretched between the image (or the left edge)
	 * and the link marker (or the right edge), placed below prevView or at the top, with
	 * DEFAULT_OFFSET on its left, right and top.
	 */
	private void CreateViewLayoutRules(final View childView, final View prevView, final BxViewFactory.BxViewBounds viewBounds, LayoutParams layoutParams){
	
		if (viewBounds != null){
			
			layoutParams.leftMargin = viewBounds.getLeft();
			layoutParams.topMargin = viewBounds.getTop();
			layoutParams.width = viewBounds.getWidth();
			layoutParams.height = viewBounds.getHeight(); 
			layoutParams.alignWithParent = true;
			
		} else {

			if (image != null)
				layoutParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
			else
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			if (linkMarker != null)
				layoutParams.addRule(RelativeLayout.LEFT_OF, linkMarker.getId());
			else
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			/* See comment about previousView meaning */
			if (prevView != null)
				layoutParams.addRule(RelativeLayout.BELOW, prevView.getId());
			else
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			layoutParams.leftMargin = BxConstants.DEFAULT_OFFSET;
			layoutParams.rightMargin = BxConstants.DEFAULT_OFFSET;
			layoutParams.topMargin = BxConstants.DEFAULT_OFFSET;
		}
		
	}

	/**
	 * Returns null when there is no default image, which removes the thumbnail column from the
	 * layout. Otherwise the view gets a fresh id so labels can anchor to it.
	 */
	protected ImageView CreateCellImageView(final Drawable defaultImage) {
		ImageView imageView;
		if (defaultImage == null) {
			imageView = null;
		} else {
			imageView = new ImageView(getContext());
			imageView.setId(currentImageViewId.incrementAndGet()); /* For relation */
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			if (defaultImage != null){
				/* Wrap the default image into a state list drawable */
				StateListDrawable imgDrawable = new StateListDrawable();
				// The empty state set matches every state, so the default image shows whether or
				// not the row is pressed or selected.
				imgDrawable.addState(new int[] {}, defaultImage);
				imageView.setImageDrawable(imgDrawable);
			}
		}
		return imageView;
	}

	public void SetModel(final BxRssItem model){
		SetModel(model, null);
	}
	
	/**
	 * The cell does no work when the model is the same instance or equal to the current one;
	 * otherwise it re-checks the style and layout before filling in the data. Layout must come
	 * first because UpdateData writes into the views that CreateView replaces.
	 */
	public void SetModel(final BxRssItem model, final BxAsyncImageDownloader.BxViewUpdater viewUpdater) {

		boolean dataChanged = this.model != model;
		
		if (!dataChanged && this.model != null && model != null)
			dataChanged = !this.model.equals(model);
		
		if (dataChanged) {
			this.model = model;
			UpdateViewLayout();
			UpdateData(viewUpdater);
		}
	}

	/**
	 * Compares the model's style with styleBag, treating null and empty as the same. For example,
	 * "a" then "" counts as a change and drops styledViewFactory, while null then "" does not. The
	 * views are rebuilt on a change or on the first model.
	 */
	private void UpdateViewLayout() {
		if (model != null) {

			boolean styleChanged = false;
			String styleRef = model.GetStyle();

			if (!TextUtils.isEmpty(styleBag) && TextUtils.isEmpty(styleRef))
				styleChanged = true;
			else if (!TextUtils.isEmpty(styleRef) && TextUtils.isEmpty(styleBag))
				styleChanged = true;
			else if (!TextUtils.isEmpty(styleRef) && !TextUtils.isEmpty(styleBag))
				styleChanged = !styleRef.equals(styleBag);

			if (styleChanged) {

				styleBag = styleRef;

				if (!TextUtils.isEmpty(styleBag)) {
					// The styled data context is layered over the base factory's context, so it is
					// built from the base and never from a previous style.
					BxDataContext styledDataContext = BxDataContext.GetScreenContext(styleBag, null, baseViewFactory.GetDataContext());
					styledViewFactory = BxViewFactory.Util.CreateFromDataContextAndViewFactory(styledDataContext, baseViewFactory);
					
				} else
					styledViewFactory = null;

				/* Reload row height */
				height = GetCurrectViewFactory().GetTableRowHeight();
				
			}

			if (!initialCellCreated || styleChanged)
				CreateView();
		}
	}

	/**
	 * GONE, unlike INVISIBLE, gives the view no space, so an item without a pubDate does not leave
	 * a gap between title and description.
	 */
	private void ShowView(View view, boolean visible){

		int visibility = visible ? View.VISIBLE : View.GONE;

		if (view.getVisibility() != visibility)
			view.setVisibility(visibility);
	}

	/**
	 * Each label shows its model text, or is hidden when that text is null. The thumbnail is
	 * refreshed only if the style created an image view.
	 */
	private void UpdateData(BxAsyncImageDownloader.BxViewUpdater viewUpdater) {

		if (image != null)
			UpdateImage(viewUpdater);
		if (title != null) {
			if (model.GetTitle() != null) {
				title.setText(model.GetTitle());
				ShowView(title, true);
			}
			else {
				ShowView(title, false);
			}
		}
		if (pubDate != null) {
			if (model.GetPubDate() != null) {
				pubDate.setText(model.GetPubDate());
				ShowView(pubDate, true);
			}
			else {
				ShowView(pubDate, false);
			}
		}
		if (description != null) {
			if (model.GetDescription() != null) {
				description.setText(model.GetDescription());
				ShowView(description, true);
			}
			else {
				ShowView(description, false);
			}
		}
	}

	/**
	 * Picks the thumbnail drawable. It starts from the default image and uses the cached normal
	 * image when there is one. When a highlight URL is also present, it builds a state list that
	 * shows the highlight, or the default image while the highlight is missing, for the selected
	 * and pressed states. Any cache miss queues this image view and model on the downloader with
	 * the caller's updater.
	 */
	private void UpdateImage(BxAsyncImageDownloader.BxViewUpdater viewUpdater) {

		String iNormalUrl = GetCellNormalImageUrl();
		String iHiUrl = GetCellHighlightImageUrl();

		/*
		 * We should free the source of image drawable cause by default view
		 * caches drawable that prevent right displaying after client drawable
		 * change
		 */
		Drawable imgDrawable = image.getDrawable();
		// The old drawable's callback is cleared so that it stops invalidating this view once it
		// is replaced.
		if (imgDrawable != null)
			imgDrawable.setCallback(null);

		imgDrawable = defaultImage;
		boolean loadAsync = false;

		// A missing or empty thumbnail URL leaves the default image and starts no download.
		if (iNormalUrl != null && iNormalUrl.length() > 0) {
			
			Drawable d = (Drawable) resourceService.GetFromMemoryCache(iNormalUrl, "image");

			if (d != null){
				
				imgDrawable = d;
				
				/* Update stated cell image hi-drawable if uses and cached */
				if (iHiUrl != null && iHiUrl.length() > 0) {
					
					imgDrawable = new StateListDrawable();
					
					/* Try to get hi drawable from cache */
					Drawable hi = (Drawable) resourceService.GetFromMemoryCache(iHiUrl, "image");
					
					if (hi != null){
						/* Use the cached hi drawable for selected and pressed states */
						((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_selected }, hi);
						((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_pressed }, hi);
					} else {
						/* Use default image for hi-mode and load asynchronously */
						((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_selected }, defaultImage);
						((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_pressed }, defaultImage);
						loadAsync = true;
					}
					// The empty state set matches every state, so it goes last: a state list
					// shows the first match.
					((StateListDrawable) imgDrawable).addState(new int[] {}, d);
				}
			} else
				loadAsync = true;
		}

		// The view is given a drawable in every case, so a recycled row never keeps the previous
		// item's thumbnail.
		image.setImageDrawable(imgDrawable);

		if (loadAsync)
			imageDownloader.Put(image, this.model, viewUpdater);

		// When the update runs off the main thread, a redraw is requested through postInvalidate;
		// on the main thread, no extra request is made here.
		if (Looper.myLooper() != Looper.getMainLooper())
			postInvalidate();
	}

	// ----------- BxTableCellView ---------------------

	public int GetCellHeight() {
		return this.height;
	}

	public BxRssItem GetModel() {
		return this.model;
	}

	/**
	 * Returns the cell itself; CreateView passes it to the factory to apply the "listing" image.
	 */
	public View GetView() {
		return this;
	}

	// ----------- BxTableCellView - end ---------------------

	private String GetCellNormalImageUrl() {
		BxRssItem.BxRssMediaItem thumb;
		String url = null;
		
		// Returns null when the model has no thumbnail.
		if ((thumb = model.GetThumbnail()) != null)
			url = thumb.GetUrl();

		return url;
	}

	private String GetCellHighlightImageUrl() {
		BxRssItem.BxRssClickableMediaItem tmpItem;
		String url = null;
		
		// Only clickable media items carry a selected URL; any other thumbnail type, or none at
		// all, gives null and therefore no highlight state.
		if (model.GetThumbnail() instanceof BxRssItem.BxRssClickableMediaItem) {
			if ( (tmpItem = (BxRssItem.BxRssClickableMediaItem) model.GetThumbnail()) != null)
				url = tmpItem.GetSelectedUrl();
		}
		
		return url;
	}
}
