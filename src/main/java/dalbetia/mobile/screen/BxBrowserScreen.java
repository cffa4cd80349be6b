/*
 * Shows web content in a browser view under an optional styled header, inside the flipper managed
 * by BxClassicScreen. The web view is built in Introduce, and the content is chosen and loaded on
 * the first Delegate. On that same call the header and browser are laid out and added as the
 * screen's content before the base Delegate flips to them. Page title changes update the header
 * and are reported to the licensing service, as is any URL in the data context. Exit tears down
 * the web view.
 */
package dalbetia.mobile.screen;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxLicensingService;
import dalbetia.mobile.service.BxPersistenceService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTemplateService;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlHandler;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.view.BxBrowserView;
import dalbetia.mobile.view.BxHeaderView;

import java.util.regex.Pattern;

public class BxBrowserScreen 
    extends BxClassicScreen 
    implements BxBrowserView.BxWebViewListener 
{
    private static final String LOG_TAG = "BxBrowserScreen";
    
    /**
     * Created on the first Delegate; stacks the header above the browser view vertically.
     */
    private LinearLayout screenRootLayout;
    protected BxBrowserView browserView;
    protected BxHeaderView headerView;


    @Override
    public void Introduce(BxDataContext dataContext, BxScreenListener listener)
    {
	super.Introduce(dataContext, listener);
	// Delegate, LoadBrowserScreenContent and ConfigBrowserView all use this view, so Introduce
	// must run before them.
	browserView = new BxBrowserView(this);
    }

    @Override
    public void Prepare(BxDataContext dataContext)
    {
	super.Prepare(dataContext);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void Delegate(boolean isFirstTime)
    {
	// *** Set page or directly load external url, data context
	if(isFirstTime) {
	    LoadBrowserScreenContent();
	}
	// Reported on every delegation, not just the first, whenever the data context holds a
	// non-empty URL.
	String url = (String)dataContext.Get("URL");
	if(!TextUtils.isEmpty(url))
	{
	    BxLicensingService licensingSvc = BxServiceFactory.GetLicensingService();
	    licensingSvc.PushRequest(
		    "VIEWCONTENT",
		    GetScreenId(),
		    "content-target-in-p1",
		    url,
		    null,
		    null);
	}
	if(isFirstTime) {
	    // *** Only first execution
	    screenRootLayout = new LinearLayout(this);
	    screenRootLayout.setOrientation(LinearLayout.VERTICAL);
	}
	// *** To set the drawable
	Drawable drawable = (Drawable) dataContext.Get("bg");
	// Applied on every delegation so that a changed "bg" entry shows up; the layout is null only
	// if no first-time call has happened.
	if(drawable != null && screenRootLayout != null)
	{
	    screenRootLayout.setBackgroundDrawable(drawable);
	}
	// *** Create and add header and browser views only on first execution
	if(isFirstTime) {
	    ConfigBrowserView();
	    headerView = viewFactory.CreateStyledHeader("header");
	    if (headerView != null) {
		// A title from the data context wins; the web view's current title is only the fallback.
		String headerTitle = GetDataContextScreenTitle();
		
		if(TextUtils.isEmpty(headerTitle))
		{
		    headerTitle = BxCommonUtils.SafeTrimString(browserView.getTitle());
		}
		
		if(!TextUtils.isEmpty(headerTitle))
		{
		    headerView.SetTitle(headerTitle);
		}
		// A header with a background gets that image's intrinsic height converted by
		// BxGraphicsUtils; otherwise it wraps its content.
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		if(headerView.getBackground() != null){
		    final int intrinsicHeight = headerView.getBackground().getIntrinsicHeight();
		    if(intrinsicHeight > 0){
			height = BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicHeight, true);
		    }
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
		screenRootLayout.addView(headerView, params);
	    }
	    browserView.AddWebViewListener(this);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Weight 1 lets the browser take all the vertical space the header leaves.
	    params.weight = 1.0f;
	    screenRootLayout.addView(browserView, params);
	    // The root layout must be in the flipper before super.Delegate, which on first delegation
	    // shows the next child.
	    AddContentView(screenRootLayout);
	}
	super.Delegate(isFirstTime);
	
	// *** Notify the page through a javascript event on repeated delegation
	if(!isFirstTime)
	{
	    // Later delegations let the loaded page react through a DOM event named
	    // merlinScreenDelegate, dispatched on document with isFirstTime set to false.
	    String js = "javascript:var event=document.createEvent('Event'); "+
			"event.initEvent('merlinScreenDelegate',false,false); "+
			"event.isFirstTime="+isFirstTime+";"+
			"document.dispatchEvent(event);";
	    browserView.loadUrl(js);
	}
    }
    

    
    @Override
    public void OnTitleChanged(String title) 
    {
	// The data context title still wins over the page title; a non-empty trimmed page title is
	// also reported as VIEWCONTENT.
	title = BxCommonUtils.SafeTrimString(title);
	if(headerView != null)
	{
	    String headerTitle = GetDataContextScreenTitle();
	    
	    if(TextUtils.isEmpty(headerTitle))
	    {
		headerTitle = title;
	    }
	    
	    if(!TextUtils.isEmpty(headerTitle))
	    {
		headerView.SetTitle(headerTitle);
	    }
	}
	if(!TextUtils.isEmpty(title))
	{
	    BxLicensingService licensingSvc = BxServiceFactory.GetLicensingService();
	    licensingSvc.PushRequest(
		    "VIEWCONTENT",
		    GetScreenId(),
		    title,
		    null,
		    null,
		    null);
	}
    }
    
    /**
     * Tries sources in order. First a local or bundled resource is read as text for the URL, taken
     * from the data context or else from the CELL_DATA item's link. Next the URL itself is loaded
     * directly, and last the "template" string is used. Any text found is loaded as HTML against
     * baseURL, and a warning is logged if nothing is found.
     */
    private void LoadBrowserScreenContent()
    {
	if(dataContext != null)
	{
    	    final String urlStr;
    	    String html = null;
    	    String baseURL = (String) dataContext.Get("baseURL");
    	    String URL = (String) dataContext.Get("URL");
    	    
    	    if(TextUtils.isEmpty(URL))
    	    {
    		// fall back to the link of the cell data
    		BxRssItem cellItem = (BxRssItem) dataContext.Get("CELL_DATA");
    		if(cellItem != null)
    		{
    		    URL = cellItem.GetLink();
    		}
    	    }
    	    if(!TextUtils.isEmpty(URL))
    	    {
    		if(BxLogger.IsInfo())
    		{
    		    BxLogger.info(LOG_TAG, "Trying to load the resource: " + URL);
    		}
    		BxResourceService rService = BxServiceFactory.GetResourceService();
    		BxPersistenceService pService = BxServiceFactory.GetPersistenceService();
    		try
    		{
    		    // check if a local resource is available for the given url
    		    if(rService.IsLocalResource(URL, "literal") ||
    			    pService.IsResourceBundled(URL))
    		    {
    			// Read as literal text with screen scope; any templates in it are filled from the
    			// data context.
    			html = (String)rService.Get(URL, "literal", BxResourceService.SCOPE_SCREEN);
    			// support template substitution in the loaded content
    			if(!TextUtils.isEmpty(html))
    			{
    			    BxTemplateService tmplSvc = BxServiceFactory.GetTemplateService();
    			    if(tmplSvc.HasTemplates(html))
    			    {
    				html = tmplSvc.ProcessData(html, dataContext);
    			    }
    			}
    		    }
    		}
    		catch(Exception e){
    		    // Failures here are only logged, which leaves html empty so the URL itself is
    		    // tried next.
    		    if(BxLogger.IsWarn())
    		    {
    			BxLogger.warn(LOG_TAG, "An exception occured while downloading url content as text/plan. Will try to load the url itself. URL: " + URL, e);
    		    }
    		}
    		if(TextUtils.isEmpty(html))
    		{
       		    // The URL is made absolute first; if the result fails validation it is only
       		    // logged, and the template becomes the fallback.
       		    urlStr = BxUrlHandler.ToAbsoluteUrl(URL);
       		    if(BxUrlUtils.IsValidURL(urlStr))
       		    {
       			if(BxLogger.IsDebug())
       			{
       			    BxLogger.debug(LOG_TAG, "Trying to load URL: " + urlStr);
       			}
       			browserView.LoadRequestString(urlStr);
       			// Returning here skips the template lookup and the HTML load below.
       			return;
       		    }
       		    else
       		    {
       			if(BxLogger.IsWarn())
       			{
       			    BxLogger.warn(LOG_TAG, "Not a valid url. Cannot load content. URL: " + urlStr);
       			}
       		    }
    		}
    	    }

	    if(TextUtils.isEmpty(html))
	    {
		// last resort: html template data.
		if(BxLogger.IsDebug())
		{
		    BxLogger.debug(LOG_TAG, "Trying to loaded html template...");
		}

		html = (String) dataContext.Get("template");
	    }
	    if(!TextUtils.isEmpty(html))
	    {
		html = html.replaceAll(Pattern.quote("file:///"), "/");

		String encoding = null;
		browserView.LoadHTMLString(html, encoding, baseURL);
	    }
	    else
	    {
		if(BxLogger.IsWarn())
		{
		    BxLogger.warn(LOG_TAG, "Could not find data to load in a browser screen: " + GetScreenId());
		}
	    }
	}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void ConfigBrowserView()
    {
	// Both flags default to false when absent, so zoom and link following stay enabled unless the
	// data context says otherwise.
	Boolean value = (Boolean) dataContext.Get("web.disablezoom", Boolean.FALSE);
	
	boolean disableBxZoom = (value != null) && value;
	// *** Disabling Zoom and Disabling Internal Links
	value = (Boolean) dataContext.Get("web.disablelinks", Boolean.FALSE);
	
	boolean disableLinks = (value != null) && value;

	if(disableBxZoom && BxLogger.IsDebug())
	{
	    BxLogger.debug(LOG_TAG, "Disabling browser zoom for screen: " + GetScreenId());
	}
	WebSettings cs = browserView.getSettings();
	cs.setSupportZoom(!disableBxZoom);
	cs.setBuiltInZoomControls(!disableBxZoom);
	// On Honeycomb and later the on-screen zoom buttons are hidden even while built-in zoom stays
	// enabled.
	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {

		cs.setDisplayZoomControls(false);
	}
	if(disableLinks)
	{
	    if(BxLogger.IsDebug())
	    {
		BxLogger.debug(LOG_TAG, "Disabling browser follow internal links for screen: " + GetScreenId());
	    }
	    browserView.setWebLinkPolicy(BxBrowserView.WEB_LINK_BLOCK);
	}
	else
	{
	    browserView.setWebLinkPolicy(BxBrowserView.WEB_LINK_FOLLOW);
	}
    }

    /**
     * Listeners are removed and the web view is destroyed before the base Exit clears the data
     * context; the field is nulled so a repeated Exit skips this block.
     */
    @Override
    public boolean Exit()
    {
	// Release web view listeners
	if(browserView != null)
	{
	    browserView.RemoveWebViewListeners();
	    browserView.destroy();
	    browserView = null;
	}
	return super.Exit();
    }
    
    @Override
    protected String GetSharingParam(String key) 
    {
	// The key is ignored; the value is the page currently shown, or the data context URL when the
	// web view has none.
	String url = browserView.getUrl();
	// fall back to the url from the data context
	if(TextUtils.isEmpty(url))
	{
		url = (String)dataContext.Get("URL");
	}
	return url;
    }
}
