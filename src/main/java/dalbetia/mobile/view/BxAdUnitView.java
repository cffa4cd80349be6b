/*
 * Ad banner view that takes its background, web content and click target from data-context keys
 * under "adunit". InitWithViewFactory must run before clicks do anything, because it reads the
 * action URL. It adds a non-interactive BxBrowserView when HTML or an HTML URL is supplied, then
 * lays a full-size transparent image over everything. Clicks on the overlay, the browser view or
 * the layout itself all end in onClick, which opens the action URL with an ACTION_VIEW intent.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalbetia.mobile.model.datacontext.BxDataContext;

public class BxAdUnitView extends RelativeLayout implements BxDataContextAwareView, View.OnClickListener {

    protected TextView titleView;
    protected BxBrowserView hostedHTMLView;
    protected View thirdPartyUnit;

    private String siteUrlParams;
    /**
     * Null until InitWithViewFactory runs. onClick ignores null or empty values.
     */
    private String actionUrl;

    public BxAdUnitView(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
        setEnabled(true);
    }

    /**
     * A null data context leaves the view unconfigured, so clicks then do nothing.
     */
    public void InitWithDataContext(BxDataContext dataContext) {
        if (dataContext != null) {
            BxViewFactory factory = BxViewFactory.Util
                    .CreateFromDataAndActivityContext(dataContext, getContext());
            InitWithViewFactory(factory);
        }
    }

    @Override
	public void InitWithViewFactory(BxViewFactory factory) {

        factory.ApplyImageToView(this, true, "adunit");
        
        actionUrl = (String)factory.GetDataContext().Get("adunit.action.url");
        
        String htmlUrl = (String)factory.GetDataContext().Get("adunit.html.url");
        String html = (String)factory.GetDataContext().Get("adunit.html");
        
        // A non-empty URL wins over inline HTML when both are given. With neither, no browser view
        // is created.
        if ((htmlUrl != null && htmlUrl.length() > 0 )||
        		(html != null && html.length() > 0 ) )
        {
            hostedHTMLView = new BxBrowserView(getContext());
            hostedHTMLView.getSettings().setSupportZoom(false);
            hostedHTMLView.getSettings().setBuiltInZoomControls(true);
            hostedHTMLView.getSettings().setPluginsEnabled(true);
            hostedHTMLView.getSettings().setLoadWithOverviewMode(true);
            
            hostedHTMLView.setScrollContainer(false);
            hostedHTMLView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            hostedHTMLView.setVerticalScrollBarEnabled(false);
            hostedHTMLView.setHorizontalScrollBarEnabled(false);
            
            // The browser view takes neither clicks nor focus. Touches go to the overlay, which is
            // added after it and so sits on top.
            hostedHTMLView.setClickable(false);
            hostedHTMLView.setFocusable(false);
            
            if(htmlUrl != null && htmlUrl.length()>0) 
            	hostedHTMLView.LoadRequestString(htmlUrl);
        	else
        		hostedHTMLView.LoadHTMLString(html, null, null);
            
            hostedHTMLView.setOnClickListener(this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.addView(hostedHTMLView, params);
        } 
        {
            // This block runs in every case, browser view or not. The transparent overlay spans
            // the whole layout and is the last child, so it receives taps first and routes them to
            // onClick.
            ImageView overLayimage = new ImageView(getContext());
            overLayimage.setBackgroundColor(Color.TRANSPARENT);
            overLayimage.setClickable(true);
            overLayimage.setFocusable(true);
            overLayimage.setOnClickListener(this);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.addView(overLayimage, params);
        }

        this.setOnClickListener(this);
    }
    
    /**
     * Does nothing while titleView is null, and InitWithViewFactory never assigns it.
     */
    public void SetTitle(String title){
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    
    /**
     * The URL is passed to Uri.parse unchanged and the intent is started from the view's own
     * context.
     */
    public void onClick(View v) {
    	if(actionUrl != null && actionUrl.length() != 0) {
	        Intent itent = new Intent(Intent.ACTION_VIEW);
	        itent.setData(Uri.parse(actionUrl));
	        getContext().startActivity(itent);
    	}
    }
}
