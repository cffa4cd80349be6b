/*
 * Shows an RSS item data source as a swipeable flow of images, with a styled header laid over it
 * that starts hidden. Prepare gets the provider and source from the data context. Delegate builds
 * the flow and header on its first call and reapplies the background on each call. Tapping toggles
 * the header. Selecting an item records it as current and reports a view to the licensing service,
 * using the current item's thumbnail link as the sharing parameter. Exit cleans up and unregisters
 * the provider before handing over to the superclass.
 */
package dalbetia.mobile.screen;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import dalbetia.mobile.adapter.ImageAdapter;
import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxLicensingService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxHeaderView;
import dalbetia.mobile.view.ViewFlow;

public class BxGalleryScreen extends BxClassicScreen {
	
	static final String KEY_GALLERY_DEF_IMG = "gallery.defImg";
	static final String KEY_GALLERY_BG = "gallery.bg";

	private static final String LOG_TAG = "BxGalleryScreen";

	protected BxHeaderView headerView;
	protected ViewFlow gallery;
	private RelativeLayout screenRootLayout;

	private BxDataSourceProvider<BxDataSource<BxRssItem>> dataSourceProvider;
	private BxDataSource<BxRssItem> dataSource = null;
	
	protected Drawable defaultDrawable;
	/**
	 * Item under the flow's selection; it is null when nothing valid is selected, which makes
	 * GetSharingParam return null.
	 */
	protected BxRssItem currentItem = null; 
	
	@Override
	public void Prepare(BxDataContext dataContext) {
		super.Prepare(dataContext);

    	this.dataSourceProvider = BxDataSourceProviderFactory.CreateDataSourceProvider(this.dataContext);
    	this.dataSource = dataSourceProvider.GetDataSource();
    	
    	// An absent or empty source is only logged.
    	if (dataSource == null || dataSource.GetCount() <= 0) {
    		BxLogger.warn(LOG_TAG, "Missing or invalid data source!");
    	}

		// There is no default image unless the context supplies one.
		defaultDrawable = (Drawable) dataContext.Get(KEY_GALLERY_DEF_IMG, null);
	}
	
	@Override
	public void Delegate(boolean isFirstTime) {
		if (isFirstTime) {
			this.screenRootLayout = new RelativeLayout(this);
		}

		Drawable bg = (Drawable) this.dataContext.Get(KEY_GALLERY_BG);
		if (bg == null) {
			// The gallery's own background comes first, then the one every screen reads.
			bg = (Drawable) this.dataContext.Get("bg");
		}
		if (bg != null && this.screenRootLayout != null) {
			this.screenRootLayout.setBackgroundDrawable(bg);
		}

		if (isFirstTime) {
			// Reset on each first build; the selection listener sets it again.
			this.currentItem = null;
			this.gallery = new ViewFlow(this);
			this.gallery.setAdapter(CreateAdapter(this.dataSource));
			this.gallery
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (headerView != null) {
								int visibility = headerView.getVisibility();
								visibility = (visibility == View.GONE) ? View.VISIBLE
										: View.GONE;
								headerView.setVisibility(visibility);
							}
						}
					});
			this.gallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Cleared first, so an empty source or an out-of-range position leaves
							// no item current.
							currentItem = null;
							if (dataSource == null || dataSource.GetItems() == null) {
								return;
							} else if (position >= 0 && position < dataSource.GetCount()) {
								// currentItem must be set before the request, because
								// GetSharingParam reads it to build the sharing parameter.
								currentItem = dataSource.GetItem(position);
								
								BxLicensingService svc = BxServiceFactory.GetLicensingService();
								svc.PushRequest("VIEWCONTENT", 
            										GetScreenId(), 
            										"content-target-in-p1", 
            										GetSharingParam(null), 
            										null, 
            										null);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							currentItem = null;
						}
					});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// The flow is added before the header, so the header draws on top of it.
			this.screenRootLayout.addView(this.gallery, params);

			// create header view
			this.headerView = this.viewFactory.CreateStyledHeader("header");
			if (headerView != null) {
				// The header stays hidden until the first tap on the flow shows it.
				this.headerView.setVisibility(View.GONE);

				String headerTitle = GetDataContextScreenTitle();
				if (TextUtils.isEmpty(headerTitle) && this.dataSource != null) {
					headerTitle = BxCommonUtils.SafeTrimString(this.dataSource.GetTitle());
				}
				
				if (!TextUtils.isEmpty(headerTitle)) {
					this.headerView.SetTitle(headerTitle);
				}
				
				int headerHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
				if (headerView.getBackground() != null) {
					int height = headerView.getBackground().getIntrinsicHeight();
					if (height > 0) {
						headerHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(height, true);
					}
				}
				
				RelativeLayout.LayoutParams hparams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						headerHeight);
				this.screenRootLayout.addView(headerView, hparams);
			}

			this.AddContentView(this.screenRootLayout);
		}
		
		super.Delegate(isFirstTime);
	}
	
	@Override
	public boolean Exit() {
		// clean-up data source provider
		if (this.dataSourceProvider != null) {
			if (this.dataSourceProvider.HasDataSource()) {
				this.dataSourceProvider.GetDataSource().CleanUp();
			}
	    	BxDataSourceProviderFactory.RemoveDataSourceProvider(dataSourceProvider.GetProviderId());
	    	this.dataSourceProvider = null;
		}
		
		// clean-up data source
    	if (this.dataSource != null) {
    		this.dataSource.CleanUp();
    		this.dataSource = null;
    	}
		
		return super.Exit();
	}
	
	/**
	 * Subclasses may override this; the adapter gets defaultDrawable, possibly null, and then the
	 * data source.
	 */
	protected Adapter CreateAdapter(BxDataSource<BxRssItem> dataSource) {
		final ImageAdapter adapter = new ImageAdapter(this);
		adapter.setDefaultDrawable(defaultDrawable);
		adapter.setItems(dataSource);
		
		return adapter;
	}

    @Override
    protected String GetSharingParam(String param) {
    	// Ignores param and uses the current item's thumbnail URL. When that URL is empty it falls
    	// back to the content URL of a clickable media thumbnail, and otherwise returns null.
    	String link = null;
    	
    	if (currentItem != null) {
        	BxRssItem.BxRssMediaItem tn = currentItem.GetThumbnail();
    		if (tn != null) {
    			link = tn.GetUrl();
    			if (TextUtils.isEmpty(link) 
    				&& tn instanceof BxRssItem.BxRssClickableMediaItem) {
    				link = ((BxRssItem.BxRssClickableMediaItem)tn).GetContentUrl();
    			}
    		}
    	}
    	
    	return link;
    }
}
