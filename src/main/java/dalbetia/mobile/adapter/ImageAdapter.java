package dalbetia.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.rss.BxRssItem;

/**
 * Adapter that shows the images of RSS items, downloaded asynchronously through an {@link ImageDownloader}.
 */

public class ImageAdapter
extends BaseAdapter
{
    
    /**
     * View showing an image of this adapter, with an optional progress indicator.
     */
    
    public class AsyncImageView
    extends RelativeLayout
    implements ImageDownloader.ImageAware
    {
        
        protected ProgressBar bar;
        protected ImageView imageView;
        
        public AsyncImageView(Context context)
        {
            super(context);
            
            this.imageView = new ImageView(context);
            this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            this.addView(this.imageView, mLp);
            
            // hideProgress is read only when a view is built. setHideProgress therefore affects
            // only views created afterwards, and recycled views keep or lack their bar as built.
            if(!hideProgress){
                
                this.bar = new ProgressBar(context);
                // An alpha of 20 of 255 is about 8% black behind the spinner.
                this.bar.setBackgroundColor(Color.argb(20, 0, 0, 0));
                // Hidden until downloadStarted makes it visible.
                this.bar.setVisibility(View.INVISIBLE);
                
                mLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                mLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                
                this.addView(this.bar, mLp);
            }
        }

        /**
         * {@inheritDoc}
         */
        
        public void downloadStarted()
        {
            // The default drawable shows while downloading. A null default clears the previous
            // image, which matters for recycled views.
            imageView.setImageDrawable(defaultDrawable);
            
            if(this.bar != null){
                this.bar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * {@inheritDoc}
         */
        
        public void downloadEnded(Bitmap bitmap)
        {
            // Started only when the image view has no animation attached, so a running animation
            // is not restarted.
            if(animation != null && this.imageView.getAnimation() == null){
                this.imageView.startAnimation(animation);
            }
            
            this.imageView.setImageBitmap(bitmap);
            
            if(this.bar != null){
                this.bar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The default drawable stays; the progress bar is hidden.
         */
        
        public void downloadFailed(Exception e)
        {
            if(this.bar != null){
                this.bar.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * The context object. Cannot reasonably be null.
     */
    
    private Context mContext;
    
    /**
     * The {@link BxDataSource} implementation that will provide data.
     */
    
    private BxDataSource<BxRssItem> datasource;
    
    /**
     * This {@link ImageDownloader} will retrieve the images.
     */
    
    private ImageDownloader mImageDownloader;
    
    /**
     * Gets or sets a value indicating whether the progress view should be removed.
     */
    
    private boolean hideProgress;
    
    /**
     * The {@link Drawable} we will display when the asynchronous download is in progress.
     */
    
    private Drawable defaultDrawable;
    
    private Animation animation;
    
    public ImageAdapter(Context context)
    {
        this.mContext = context;
    }

    /**
     * The {@link Drawable} we will display when the asynchronous operation is running.
     */
    
    public void setDefaultDrawable(Drawable defaultDrawable)
    {
        this.defaultDrawable = defaultDrawable;
    }
    
    public void setAnimation(Animation animation)
    {
        this.animation = animation;
    }
    
    /**
     * Gets or sets a value indicating whether the progress view should be removed.
     */
    
    public void setHideProgress(boolean hideProgress)
    {
        this.hideProgress = hideProgress;
    }

    /**
     * Gets the {@link ImageDownloader} that will download the remote image.
     * 
     * @return Returns a downloader that will fill the image views when the download is ready to be displayed.
     */
    
    public ImageDownloader getImageDownloader()
    {
        if(this.mImageDownloader == null){
            
            // Created on first use in RESOURCE_SERVICE mode, then shared by all views of this
            // adapter.
            this.mImageDownloader = new ImageDownloader();
            this.mImageDownloader.setMode(ImageDownloader.Mode.RESOURCE_SERVICE);
        }
        
        return this.mImageDownloader;
    }
    
    public void setItems(BxDataSource<BxRssItem> t)
    {
        this.datasource = t;
        // Setting a new source refreshes attached views.
        this.notifyDataSetChanged();
    }

    /**
     * Gets the absolute URL to the image at the specified position.
     * 
     * @return Returns the image url.
     */
    
    protected String getImageUrl(int position)
    {
        BxRssItem item = (BxRssItem)this.getItem(position);
        
        String result = null;
        // The URL is chosen in this order: thumbnail URL, then the content URL for a clickable
        // media item, then the item link. With no thumbnail, the link is used. The result may
        // still be empty.
        BxRssItem.BxRssMediaItem image = item.GetThumbnail();
        
        if(image != null){
            
            result = image.GetUrl();
         
            if(TextUtils.isEmpty(result)){
                
                if(image instanceof BxRssItem.BxRssClickableMediaItem){
                    result = ((BxRssItem.BxRssClickableMediaItem) image).GetContentUrl();
                }
            }
        }
        
        if(TextUtils.isEmpty(result)){
            result = item.GetLink();
        }
        
        return result;
    }
    
    public int getCount()
    {
        // Zero until setItems provides a data source.
        return (datasource != null) ? datasource.GetCount() : 0;
    }

    public Object getItem(int item)
    {
        return this.datasource.GetItem(item);
    }

    public long getItemId(int position)
    {
        // The id is the position, so ids change when items shift.
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent)
    {
        AsyncImageView mView;
        
        if(convertView == null){
            mView = new AsyncImageView(this.mContext);
        } else {
            // Assumes convertView came from this adapter. Any other view type fails the cast.
            mView = (AsyncImageView)convertView;
        }
        
        // Called on every bind, so a recycled view is pointed at the URL for its new position.
        this.getImageDownloader().download(this.getImageUrl(position), mView);
        return mView;
    }
}
