/*
 * WebView subclass that enables JavaScript, storage and zoom, and loads either URLs, after regex
 * rewriting, or HTML strings. Link taps go through BxWebViewClient, which turns app command links
 * into a screen result passed to the screen service's OnLeave. It also hands mailto and tel links
 * to other apps and treats all other links according to webLinkPolicy. BxWebChromeClient forwards
 * page title changes to the registered listener set. Both clients read this view's fields
 * directly, and the command paths cast the view's context to BxScreen.
 */
package dalbetia.mobile.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxIdentityService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * General browser view component. 
 */
@SuppressLint("SetJavaScriptEnabled")
public class BxBrowserView extends WebView implements View.OnTouchListener {

    private static final String LOG_TAG = "BxBrowserView";

    /** Define how this view handles with link on web pages.  This is a default  */
	public static final int WEB_LINK_FOLLOW = 0;
    /** Define how this view handles with link on web pages.  Links are opened with an activity. */
	public static final int WEB_LINK_FOLLOW_WITH_ACTIVITY = 1;
    /** Define how this view handles with link on web pages. */
	public static final int WEB_LINK_BLOCK = 2;

	/**
	 * Read on every link tap by BxWebViewClient. setWebLinkPolicy does not check the range, and
	 * any value other than the three constants blocks ordinary links, because the client's result
	 * then stays true.
	 */
	private int webLinkPolicy;
    /**
     * One params instance is shared by every browser view and fills the parent in both directions.
     */
    private static final ViewGroup.LayoutParams WEB_LAYOUT_PARAMS = 
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT
        );
    private static final String MIME_TYPE_TEXT_HTML = "text/html";

    /** A collection of listeners, listening this view. */
	private Set<BxWebViewListener> listeners = new HashSet<BxWebViewListener>();

    /**
     * A custom browser view constructor.
     * 
     * @param context  The application's context object.
     */
    public BxBrowserView(Context context) {
    	super(context);
    	
    	BxBrowserView webView = this;
    	
    	// Configure web view
    	webView.setLayoutParams(BxBrowserView.WEB_LAYOUT_PARAMS);
    	webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
    	webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        // The WebView's default user agent is kept unless the constant is non-empty.
        if (!TextUtils.isEmpty(BxConstants.BROWSER_USER_AGENT)) {
        	webView.getSettings().setUserAgentString(BxConstants.BROWSER_USER_AGENT);
        }


    	webView.getSettings().setSupportZoom(true);
    	webView.getSettings().setPluginsEnabled(true);
    	webView.setScrollContainer(true);
    	
    	// webview must notify listeners about title changes
    	webView.setWebChromeClient(new BxWebChromeClient(this));

        // webview must handle url loading
        webView.setWebViewClient(new BxWebViewClient(this));
        
        // Transparent, so the parent's background shows behind pages that draw none of their own.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        // Handle click
        webLinkPolicy = WEB_LINK_FOLLOW; 

        // Focus is taken at creation and taken again by onTouch, so the view regains focus
        // whenever it is touched.
        webView.requestFocus(FOCUS_DOWN);
        webView.setOnTouchListener(this);
    }

    /**
     * Claims focus on press and release only when the view lacks it. Returning false leaves the
     * event to the WebView, so scrolling and link taps still work.
     */
    @Override
	public boolean onTouch(View view, MotionEvent event) {
    	//
    	// Handle focus
    	//
    	
        switch (event.getAction()){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (!view.hasFocus()) {
            	view.requestFocus();
            }
        break;
        }
		return false;
	}
	
    /**
     * Define how this view handles with link on web pages.
     * 
     * @param webLinkPolicy  Must be in range values of [WEB_LINK_FOLLOW; WEB_LINK_FOLLOW_WITH_ACTIVITY; WEB_LINK_BLOCK].
     */
    public void setWebLinkPolicy(int webLinkPolicy) {
		// No check is made here; see webLinkPolicy for what happens with values outside the
		// constants.
		this.webLinkPolicy = webLinkPolicy;
	}
    
    /**
     * Loads data which define an URL. If url string belongs to the rules specified by 
     * <tt>BxApplicationContext.Get("bx_url_rewrite_patterns")</tt> and
     * <tt>BxApplicationContext.Get("bx_url_rewrite_result")</tt>
     * then the original url string will be changed. 
     * A result of this method is equal to {@link WebView#loadUrl(String)}.
     * 
     * @param urlString  An url string.
     */
    public void LoadRequestString(String urlString) {
        // Null or empty strings are ignored and the current page stays. Otherwise the page is
        // cleared before the rewritten URL is loaded.
        if (!TextUtils.isEmpty(urlString)) {
            this.clearView();
            // url rewrite
            String urlToLoad = this.NormalizeUrl(urlString);
            this.loadUrl(urlToLoad);
        }
    }

    /**
     * Loads HTML content. If no base url is given, the asset content provider
     * of the application is used as base url.
     *
     * @param html  An HTML content to load.
     * @param dict  Not used.
     * @param baseURLString  A base url string, may be empty.
     */
    public void LoadHTMLString(String html, Object dict, String baseURLString) {
        // Null or empty HTML is ignored and the current content stays.
        if (!TextUtils.isEmpty(html)) {
        	this.clearView();

            if (TextUtils.isEmpty(baseURLString)) {
                final BxIdentityService identityService = BxServiceFactory.GetIdentityService();
                final String contentProviderAuthority = identityService.GetAssetContentProviderAuthority();
                baseURLString = String.format("content://%s/", contentProviderAuthority);
            }
            // The content is declared as UTF-8 text/html, and no history URL is given.
            this.loadDataWithBaseURL(baseURLString, html, MIME_TYPE_TEXT_HTML, "UTF-8", null);
        }
    }
    
    /**
     * Rewrites an url by the first matching rule of the pair of vectors
     * <tt>BxApplicationContext.Get("bx_url_rewrite_patterns")</tt> and
     * <tt>BxApplicationContext.Get("bx_url_rewrite_result")</tt>.
     * 
     * @param url  An url string to rewrite.
     * @return The rewritten url string.
     */
    protected String NormalizeUrl(String url) {
        BxApplicationContext appContext = BxApplicationContext.GetInstance();
        @SuppressWarnings("unchecked")
		Vector<String> patterns = (Vector<String>)appContext.Get("bx_url_rewrite_patterns");
        @SuppressWarnings("unchecked")
		Vector<String> results = (Vector<String>)appContext.Get("bx_url_rewrite_result");
        String rewrittenUrl = url;
        // unroll and compare
        if (patterns != null && results != null && patterns.size() == results.size()) {
            int rewritePatternsCount = patterns.size();
            for (int i = 0; i < rewritePatternsCount; i++) {
                String pattern = patterns.get(i);
                String result = results.get(i);
                rewrittenUrl = url.replaceFirst(pattern, result);
                // A change only in letter case counts as no match, so the loop continues. If no
                // rule matches, the value returned is the last replaceFirst result, which equals
                // url when case is ignored.
                if (!url.equalsIgnoreCase(rewrittenUrl)) {
                    BxLogger.info(LOG_TAG, "Url rewritten from '"+ url + "' to '" + rewrittenUrl + "'");
                    break;
                }
            }
        }
        return rewrittenUrl;
    }

    /**
     * Add a WebViewClient to interception web page's additional actions and resource loading actions.
     * <p/>
     * This is a inheritance class of {@link android.webkit.WebViewClient} to add additional link handling depends on WEB_LINK_FOLLOW_WITH_ACTIVITY policy. 
     * If you will use this class then you will have enable to handle url loading. 
     * Otherwise, regular WebViewClcient is recommended to have regular behavior of link handling.
     */
    public static class BxWebViewClient extends WebViewClient {

        private static final String MIME_TYPE_EMAIL = "message/rfc822";

        private static final String PROTOCOL_MAILTO = "mailto:";

        private static final String PROTOCOL_TEL = "tel:";

        /**
         * Its webLinkPolicy and its context decide how links are handled.
         */
        protected BxBrowserView browserView;

        public BxWebViewClient(BxBrowserView view){
            super();
            browserView = view;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true tells the WebView not to load the url itself. Only the WEB_LINK_FOLLOW branch
            // turns it to false.
            boolean overrideUrlLoading = true;

            // The marker may appear anywhere in the url, for instance after a page name and a '#'.
            final int commandAt = url.indexOf("bx:mobile:command:");
            if (-1 != commandAt) {
                overrideUrlLoading = true;

                // Everything after the marker is the command, split at the first '?'. Example:
                // page.html#bx:mobile:command:close?id=7 gives command "close" and params "id=7".
                // An empty remainder gives an empty command and no params.
                String command = url.substring(commandAt + "bx:mobile:command:".length());
                String params = null;
                if (!TextUtils.isEmpty(command)) {
                    final int paramsStartAt = command.indexOf('?');
                    if (-1 != paramsStartAt) {
                        params = command.substring(paramsStartAt + 1);
                        command = command.substring(0, paramsStartAt);
                    }
                }

                final BxScreenResult result = new BxScreenResult(command);
                if (null != params) {
                    final Bundle extras = new Bundle();
                    // The raw query text is passed on unparsed under this fixed key.
                    extras.putString("@@@{bx:app:params}@@@", params);

                    result.SetData(extras);
                }

                // The cast needs the view's context to be a BxScreen, otherwise a
                // ClassCastException is thrown.
                BxServiceFactory.GetScreenService().OnLeave((BxScreen)this.browserView.getContext(), result);

            } else {
                // These query parameters mark a navigation link for the app. getValue returns null
                // for a parameter that is absent.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);

                String nextCommand = sanitizer.getValue("bx:mobile:command");
                String nextScreenTitle = sanitizer.getValue("bx:mobile:next:screen:title");

                // sytem link
                if (null == nextScreenTitle && TextUtils.isEmpty(nextCommand)) {

                    // Reached only when there is no next-screen title and no non-empty command.
                    // MailTo supplies the address, body, subject and CC for an ACTION_SEND intent.
                    if (url.startsWith(PROTOCOL_MAILTO)){
                        MailTo mt = MailTo.parse(url);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                mt.getTo()
                        });
                        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        // Mail apps read the CC addresses as an array, as the recipients above.
                        i.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[] { mt.getCc() } : null);
                        i.setType(MIME_TYPE_EMAIL);

                        final Context ctx = browserView.getContext();
                        // A device without a mail app leaves the link unfollowed.
                        try {
                            ctx.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            BxLogger.warn(LOG_TAG, "No app can send the mail: " + url, e);
                        }

                        // Do not allow WebView to handle email links
                        overrideUrlLoading = true;

                    } else if (url.startsWith(PROTOCOL_TEL)) {
                        // ACTION_DIAL opens a dialer with the number filled in; it does not place
                        // the call.
                        Intent i = new Intent(Intent.ACTION_DIAL , Uri.parse(url));

                        final Context ctx = browserView.getContext();
                        // A device without a dialer, such as a tablet, leaves the link unfollowed.
                        try {
                            ctx.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            BxLogger.warn(LOG_TAG, "No app can dial: " + url, e);
                        }

                        // Do not allow WebView to handle tel links
                        overrideUrlLoading = true;

                    } else {
                        // if webLinkPolicy is blocked, then return true to prevent link loading
                        if (browserView.webLinkPolicy == BxBrowserView.WEB_LINK_BLOCK) {
                            overrideUrlLoading = true;
                        }
                        // if webLinkPolicy is default, then return false to allow regular link handling
                        else if (browserView.webLinkPolicy == BxBrowserView.WEB_LINK_FOLLOW) {
                            // Returning false lets the WebView load the link inside this view.
                            overrideUrlLoading = false;
                        }
                        // if webLinkPolicy is activity push, then open the link with an activity
                        else if (browserView.webLinkPolicy == BxBrowserView.WEB_LINK_FOLLOW_WITH_ACTIVITY) {
                            // get the link's URL
                            Uri uri = Uri.parse(url);

                            // Here we just set a default action
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // The link is opened by whichever app handles ACTION_VIEW for its URI,
                            // and this page stays as it is.
                            Context ctx = browserView.getContext();
                            ctx.startActivity(intent);

                            // return true to prevent link loading
                            overrideUrlLoading = true;
                        }
                    }
                } else {
                    // DetermineExitCommand is given the url and the extras bundle and returns the
                    // command name. The result then goes to OnLeave, as on the command-marker
                    // path, with the same BxScreen cast.
                    final Bundle extras = new Bundle();
                    final String exitCommandName = BxUrlHandler.DetermineExitCommand(url, extras);

                    final BxScreenResult result = new BxScreenResult(exitCommandName, extras);
                    BxServiceFactory.GetScreenService().OnLeave((BxScreen)browserView.getContext(), result);

                    overrideUrlLoading = true;
                }
            }

            return overrideUrlLoading;
        }
    }

    /**
     * Browser view listener. Listen general events.
     */
    public interface BxWebViewListener {

    	/** Listen when page title has been changed */
        void OnTitleChanged(String title);
    }
    
    /**
     * Custom WebChromeClient. 
     * <p>
     * WebChromeClient class is called when something that might impact a browser UI happens, 
     * for instance, progress updates and JavaScript alerts are sent here. Here, we notify the listeners (if exist) about title changed event. 
     */
    public static class BxWebChromeClient extends WebChromeClient {

        /**
         * Its listener set is notified of each title.
         */
        protected BxBrowserView browserView;

        public BxWebChromeClient(BxBrowserView view){
            super();
            browserView = view;
        }

        @Override
        public void onReceivedTitle(WebView view, String title){
        	// Listeners are called in HashSet order, which is unspecified. Adding or removing a
        	// listener from inside a callback makes this iterator throw
        	// ConcurrentModificationException.
        	Iterator<BxWebViewListener> iterator = browserView.listeners.iterator();
    		while (iterator.hasNext()) {
    			iterator.next().OnTitleChanged(title);
    		}        	
        }

    }
    
    /**
     * Add browser view listener.
     * 
     * @param listener  A view listener to add to collection.
     * @return <tt>true</tt> if <tt>listener</tt> was a new one added to collection, otherwise <tt>false</tt>.
     */
    public boolean AddWebViewListener(BxWebViewListener listener) {
    	// A listener that is already present is not added again, and false is returned.
    	return this.listeners.add(listener);
    }
    
    /**
     * Removes every listener at once; the class offers no way to remove a single one.
     */
    public void RemoveWebViewListeners() {
    	this.listeners.clear();
    }
}
