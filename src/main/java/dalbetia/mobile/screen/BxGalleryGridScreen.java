/*
 * Shows an RSS item data source as a grid of fixed-width images under an optional styled header.
 * Prepare gets the provider and source from the data context and derives the image width, column
 * count and spacing from the display width. Delegate builds the layout on its first call and
 * reapplies the background on every call. Tapping a cell whose item has a link leaves the screen
 * through the screen service, with the exit command chosen from that link. Exit cleans up and
 * unregisters the provider before handing over to the superclass.
 */
package dalbetia.mobile.screen;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.adapter.ImageAdapter;
import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxHeaderView;

import java.util.Locale;

public class BxGalleryGridScreen extends BxClassicScreen {
    
    /**
     * Receives the data source item behind a tapped cell.
     */
    public static interface OnItemClickListener {
        
        void OnItemClick(BxRssItem item);
    }
    
    /**
     * Keys looked up in the screen's data context.
     */
    static final String KEY_GALLERYGRID_DEF_IMG = "gallerygrid.defImg";
    static final String KEY_GALLERYGRID_IMG_WIDTH = "gallerygrid.imgWidth";
    static final String KEY_GALLERYGRID_IMG_HEIGHT = "gallerygrid.imgHeight";
    static final String KEY_GALLERYGRID_ANIM_DURATION = "gallerygrid.animDuration";
    static final String KEY_GALLERYGRID_ANIM_TYPE = "gallerygrid.animType";
    
    /**
     * Used as defaultDrawable when the context has no gallerygrid.defImg.
     */
    public static final Drawable DEF_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Image width in dips, converted to device pixels in Prepare.
     */
    public static final Integer DEF_IMG_WIDTH = 80;
    public static final Integer DEF_ANIM_TYPE = -2;     // -1 : scale animation, -2 : alpha animation, positive: animation resource
    /**
     * Animation duration in milliseconds, as passed to setDuration.
     */
    public static final Integer DEF_ANIM_DURATION = 250;
    
    private static final String LOG_TAG = "BxGalleryGridScreen";
    
    protected BxHeaderView headerView;
    private RelativeLayout screenRootLayout;
    
    /**
     * Taken from the application resources at construction and refilled from the window's display
     * in Prepare.
     */
    protected DisplayMetrics metrics;
    
    /**
     * Grid geometry in pixels, computed in Prepare and applied to the grid in Delegate.
     */
    protected int imgWidth;
    protected int spacing;
    protected int numColumns;
    
    protected Drawable defaultDrawable;
    protected int animDur;
    protected int animType;
    
    /**
     * Set in Delegate; the grid's click handler forwards to it.
     */
    private OnItemClickListener listener;
    private BxDataSourceProvider<BxDataSource<BxRssItem>> dataSourceProvider;
    private BxDataSource<BxRssItem> dataSource;
    
    public BxGalleryGridScreen() {
        super();
        
        this.metrics =  BxApplication.GetInstance().getResources().getDisplayMetrics();
        this.listener = null;
    }
    
    /*
     * (non-Javadoc)
     * @see dalbetia.mobile.screen.BxScreen#Prepare(dalbetia.mobile.model.datacontext.BxDataContext)
     */
    @Override
    public void Prepare(BxDataContext dataContext) {
        super.Prepare(dataContext);
        
        this.dataSourceProvider = BxDataSourceProviderFactory.CreateDataSourceProvider(dataContext);
        this.dataSource = this.dataSourceProvider.GetDataSource();
        
        // An absent or empty source is only logged, and the screen still builds with it.
        if (this.dataSource == null || this.dataSource.GetCount() <= 0) {
            BxLogger.warn(LOG_TAG, "Missing or invalid data source!");
        }
        
        // The width is configured in dips and converted to device pixels.
        int px = (Integer) dataContext.Get(KEY_GALLERYGRID_IMG_WIDTH, DEF_IMG_WIDTH);
        this.imgWidth = BxGraphicsUtils.ConvertDipsToDevicePixels(px);
        
        this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
        
        // Columns fill the width with whole images, and the leftover pixels are split among them
        // as spacing. For example, 720 px with 160 px images gives 4 columns, 80 px left over and
        // 20 px spacing; 1080 px with 240 px images gives 4 columns and 30 px.
        this.numColumns = this.metrics.widthPixels / imgWidth;
        this.spacing = (this.metrics.widthPixels % imgWidth) / this.numColumns;
        
        this.defaultDrawable = (Drawable) dataContext.Get(KEY_GALLERYGRID_DEF_IMG, DEF_DRAWABLE);
        // animType follows the encoding noted on DEF_ANIM_TYPE and is read by CreateAnimation
        // together with animDur.
        this.animType = (Integer) dataContext.Get(KEY_GALLERYGRID_ANIM_TYPE, DEF_ANIM_TYPE);
        this.animDur = (Integer) dataContext.Get(KEY_GALLERYGRID_ANIM_DURATION, DEF_ANIM_DURATION);
    }
    
    /*
     * (non-Javadoc)
     * @see dalbetia.mobile.screen.BxClassicScreen#Delegate(boolean)
     */
    @Override
    public void Delegate(boolean isFirstTime) {
        // The root layout is created only on the first call; later calls reuse it.
        if (isFirstTime) {
            this.screenRootLayout = new RelativeLayout(this);
        }

        // The background is reapplied on every call, so later calls pick up a changed bg in the
        // context.
        Drawable bg = (Drawable) this.dataContext.Get("bg");
        if (bg != null && this.screenRootLayout != null) {
            this.screenRootLayout.setBackgroundDrawable(bg);
        }
        
        if (isFirstTime) {
            int headerHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;

            // create header view
            this.headerView = this.viewFactory.CreateStyledHeader("header");
            if (this.headerView != null) {
                // The title comes from the data context first, then from the trimmed data source
                // title; if both are empty the header keeps its own.
                String headerTittle = this.GetDataContextScreenTitle();
                
                if (TextUtils.isEmpty(headerTittle) && this.dataSource != null) {
                    headerTittle = BxCommonUtils.SafeTrimString(this.dataSource.GetTitle());
                }
                
                if (!TextUtils.isEmpty(headerTittle)) {
                    this.headerView.SetTitle(headerTittle);
                }
                
                // A header with a background is sized to that drawable's intrinsic height
                // converted to pixels; otherwise it wraps its content.
                if (this.headerView.getBackground() != null) {
                    int height = this.headerView.getBackground().getIntrinsicHeight();
                    if (height > 0) {
                        headerHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(height, true);
                    }
                }
            }
            
            final GridView galleryGrid = new GridView(this);
            galleryGrid.setBackgroundColor(Color.TRANSPARENT);
            galleryGrid.setNumColumns(this.numColumns);
            galleryGrid.setVerticalSpacing(this.spacing);
            galleryGrid.setHorizontalSpacing(this.spacing);
            // The adapter also takes defaultDrawable, so Prepare must have run before this first
            // call.
            galleryGrid.setAdapter(this.CreateAdapter(this.dataSource));
            
            this.listener = this.CreateItemClickListener();
            if (this.listener != null) {
                galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position indexes straight into the data source that the
                        // adapter was given as its items.
                        BxGalleryGridScreen.this.listener.OnItemClick(BxGalleryGridScreen.this.dataSource.GetItem(position));
                    };
                });
            }
            
            if (this.headerView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                            headerHeight);
                
                this.screenRootLayout.addView(this.headerView, params);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                        RelativeLayout.LayoutParams.MATCH_PARENT);
            // The grid fills the rest of the layout and is placed below the header, by the
            // header's id, when there is one.
            if (this.headerView != null) {
                params.addRule(RelativeLayout.BELOW, this.headerView.getId());
            }
            
            this.screenRootLayout.addView(galleryGrid, params);
            
            // The view tree is attached only once, on the first call.
            this.AddContentView(this.screenRootLayout);
        }

        // The superclass Delegate runs last, after the layout exists.
        super.Delegate(isFirstTime);
    }
    
    /*
     * (non-Javadoc)
     * @see dalbetia.mobile.screen.BxClassicScreen#Exit()
     */
    @Override
    public boolean Exit() {
        // clean-up data source provider
        if (this.dataSourceProvider != null) {
            // The provider's own source is cleaned before the provider is unregistered by id; then
            // this screen's reference is cleaned and dropped.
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
     * Maps animType to an animation: a positive value is an animation resource, -1 stretches
     * horizontally from zero to full width, -2 fades in, and any other value yields null. A
     * non-null result lasts animDur milliseconds.
     */
    private Animation CreateAnimation() {
        Animation animation = null;
        
        if (this.animType > 0) {
            animation = AnimationUtils.loadAnimation(this, this.animType);
        } else if (this.animType == -1) {
            animation = new ScaleAnimation(0, 1, 1, 1);
        } else if (animType == -2) {
            animation = new AlphaAnimation(0, 1);
        }
        
        if (animation != null) {
            animation.setDuration(this.animDur);
        }
        
        return animation;
    }
    
    /**
     * Subclasses can override this to supply another adapter; this one gets the source and
     * defaultDrawable, with progress hidden.
     */
    protected BaseAdapter CreateAdapter(BxDataSource<BxRssItem> dataSource) {
        final ImageAdapter adapter = new ImageAdapter(this);
        adapter.setItems(dataSource);
        adapter.setDefaultDrawable(this.defaultDrawable);
        adapter.setHideProgress(true);
        
        return adapter;
    }
    
    private OnItemClickListener CreateItemClickListener() {
        return new OnItemClickListener() {
            
            @Override
            public void OnItemClick(BxRssItem item) {
                // An item with an empty link is logged, but the screen stays in place.
                final String url = item.GetLink();
                
                BxLogger.info(LOG_TAG, "Cell event action link:" + url);
                
                if (!TextUtils.isEmpty(url)) {
                    final Bundle dataSet = new Bundle();
                    // The link travels to the next screen under the key URL.
                    dataSet.putString("URL", url);
                    
                    final String exitCommand = BxGalleryGridScreen.this.DetermineScreenExitCommand(url);
                    BxServiceFactory.GetScreenService()
                            .OnLeave(BxGalleryGridScreen.this, new BxScreenResult(exitCommand, dataSet));
                }
            }
        };
    }
    
    /**
     * Links starting with urn:, in any letter case, are returned unchanged as the command, so
     * URN:bx:home stays URN:bx:home; any other link, such as an http address, gives next.
     */
    protected String DetermineScreenExitCommand(String targetUrl) {
        final String tmpUrl = targetUrl.toLowerCase(Locale.getDefault());
        
        if (tmpUrl.startsWith("urn:")) {
            return targetUrl;
        }
        
        return "next";
    }
}
