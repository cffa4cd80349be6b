/*
 * Base screen that shows an optional interstitial and then the screen's own content inside a
 * fading view flipper. Lifecycle callbacks are forwarded to a BxClassicScreenManager. Introduce
 * adds the interstitial, Prepare stores the data context and builds the view factory, and the
 * first Delegate drops the interstitial and flips to the content. Sender commands become either a
 * share intent or a screen result.
 */
package dalbetia.mobile.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import dalbetia.mobile.R;
import dalbetia.mobile.activity.BxActivity;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxViewFactory;

import java.lang.reflect.Constructor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base screen presenting its content in a view flipper.
 */
public abstract class BxClassicScreen 
    extends BxActivity
    implements 
    BxClassicScreenDelegate,
    BxScreenCommandDelegate
{
    private static final String LOG_TAG = "BxClassicScreen";
    
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    
    /**
     * Built in Prepare, so it is null before then.
     */
    protected BxViewFactory viewFactory;
    
    /**
     * Set in Prepare and cleared in Exit; members that read it expect Prepare to have run.
     */
    protected BxDataContext dataContext;

    protected BxClassicScreenManager manager;
    protected BxInterstitial interstInstance;
    /**
     * presents ScreenContent
     */
    protected ViewFlipper viewFlipper;

    /*
     * (non-Javadoc)
     * @see dalbetia.mobile.activity.BxActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.bx_classic_layout);
	viewFlipper = (ViewFlipper) findViewById(R.id.bx_classic_layout_BxViewFlipper01);
	viewFlipper.setInAnimation(this, R.anim.fade_in);
        viewFlipper.setOutAnimation(this, R.anim.fade_out);
	// The manager starts after the activity's own callbacks and stops before them in onPause,
	// onStop and onDestroy.
	manager = new BxClassicScreenManager(this, this);
	manager.onCreate();
    }

    protected void AddContentView(View view){
	viewFlipper.addView(view);
    }
    
    protected void AddContentView(View view, ViewGroup.LayoutParams params){
	viewFlipper.addView(view, params);
    }

    @Override
    protected void onStart(){
	super.onStart();
	manager.onStart();
    }
    
    @Override
    protected void onResume(){
	super.onResume();
	manager.onResume();
    }

    @Override
    protected void onPause()
    {
	manager.onPause();
	super.onPause();
    }

    @Override
    protected void onStop()
    {
	manager.onStop();
	super.onStop();
    }

    @Override
    protected void onDestroy(){

	manager.onDestroy();
	// Exit runs during destruction, after the manager, so subclasses release their resources even
	// if Exit was not called earlier.
	Exit();
	super.onDestroy();
    }


    @Override
    public void Introduce(BxDataContext dataContext, BxScreenListener listener) {
	// get interstitial
	String interstId = GetScreenContext().getString("urn:bx:mobile:cxt:interstitial");
	if(TextUtils.isEmpty(interstId)){
	    BxLogger.warn(LOG_TAG, "No interstitial for screen " + GetScreenId());
	}
	else{
	    BxScreenModel screenModel = (BxScreenModel) BxDataContext.GetRootContext().Get("screen:model");
	    Class<? extends BxInterstitial> intrstCls = screenModel.GetInterstClsForId(interstId);
	    try{
		Constructor<? extends BxInterstitial> ctor = intrstCls.getConstructor(Context.class);
		interstInstance = ctor.newInstance(this);
		interstInstance.Initialize(dataContext);
	
		// Added before the content, so it is the first flipper child shown.
		AddContentView((View)interstInstance);
	    }
	    catch(Exception e){
		BxLogger.error(LOG_TAG, "Exception occured while trying to instantiate an interstitial cls.", e);
	    }
	}
    }

    @Override
    public void Prepare(BxDataContext dataContext) {
	this.dataContext = dataContext;
	viewFactory = BxViewFactory.Util.CreateFromDataAndActivityContext(dataContext, this, this, this, BxServiceFactory.GetScreenService());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void Delegate(boolean isFirstTime) {
	// On first delegation showNext moves past the interstitial to the content; with no
	// interstitial the content is the only child, and the flipper wraps back to it.
	if(isFirstTime){
	    if(interstInstance != null){
		interstInstance.Exit();
		interstInstance = null;
	    }
	    viewFlipper.showNext();
	}
	else{
	    // since it will be same child view, update background.
	    View currentView = viewFlipper.getCurrentView();
	    if(currentView != null){
		if(dataContext != null)
		{

		    Drawable drawable = (Drawable) dataContext.Get("bg");
		    if(drawable != null)
		    {
			currentView.setBackgroundDrawable(drawable);
		    }
		}
		currentView.invalidate();
	    }
	}
	viewFlipper.invalidate();
    }
    
    protected String GetDataContextScreenTitle()
    {
	BxRssItem item = null;
	final Object currItemObj = dataContext.Get("CELL_DATA");
	
	if(currItemObj != null && currItemObj instanceof BxRssItem)
	{
	    item = (BxRssItem) currItemObj;
	}
	
	// header title from the data context, falling back to the cell data title
	String headerTitle = (String) dataContext.Get("HEADER_TITLE");
	
	headerTitle = BxCommonUtils.SafeTrimString(headerTitle);
	
	// E.g. a HEADER_TITLE of "  " trims to empty, so a CELL_DATA item titled " News " gives
	// "News"; a CELL_DATA value that is not a BxRssItem is ignored.
	if(TextUtils.isEmpty(headerTitle) && item != null)
        {
		headerTitle = BxCommonUtils.SafeTrimString(item.GetTitle());
        }
	
	return headerTitle;
    }

    @Override
    public boolean Exit() {
	if(interstInstance != null){
	    interstInstance.Exit();
	    interstInstance = null;
	}
	dataContext = null;
	manager = null;
	// Always reports success.
	return true;
    }
    
    public void ShareIntent(String type, String subject, String content)
    {
	final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	sendIntent.setType(type);
	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	sendIntent.putExtra(Intent.EXTRA_TEXT, content);
	
	// The share is reported to the licensing service before the chooser opens.
	BxServiceFactory.GetLicensingService().PushRequest("SHARED", GetScreenId());

        startActivity(Intent.createChooser(sendIntent, "Share"));
    }
    
    @Override
    public void ShareCommand() 
    {

        // Get content and subject from datacontext
	
	String subject = (String) dataContext.Get("bx:mobile:command:share:subject");
	String content = (String) dataContext.Get("bx:mobile:command:share:content");
    
	// add sharing parameters to the sharing content
	if(subject!=null){
		subject = AddSharingParameters(subject);
	}
	if(content!=null){
	    content = AddSharingParameters(content);
	}

	ShareIntent(MIME_TYPE_TEXT_PLAIN, subject, content);
    }
    
    private String AddSharingParameters(String content)
    {
	String result = content;
	if(content != null && content.indexOf("@@@{0}@@@") != -1)
	{
	    String param = GetSharingParam("@@@{0}@@@");
	    if(param == null){
		param = "";
	    }
	    // Every occurrence of the placeholder is replaced; quoteReplacement keeps characters such
	    // as $ in the parameter literal, and a null parameter becomes empty text.
	    result = content.replaceAll(Pattern.quote("@@@{0}@@@"), Matcher.quoteReplacement(param));
	}
	return result;
    }
    
    protected String GetScreenTitle(){
	if(dataContext == null){
	    // Called before Prepare or after Exit there is no data context, so this fails at once.
	    throw new IllegalStateException();
	}
	
	return (String) dataContext.Get("HEADER_TITLE");
    }
    
    protected String GetSharingParam(String key)
    {
	// The base screen has no sharing value, so placeholders are replaced with empty text.
	return null;
    }
    
    @Override
    public void OnSenderCommand(Object sender, String command) {
	// Prefixed commands are handled here, and only share is implemented; any other command,
	// including null, leaves the screen with a result built from it.
	if(command != null && command.startsWith("bx:mobile:command:")){
	    if("bx:mobile:command:share".equals(command)){
		ShareCommand();
	    }
	    else{
		if(BxLogger.IsError()){
		    BxLogger.error(LOG_TAG, "Command Not implemented!");
		}
	    }
	}
	else{
	    // leave the screen with the command as result.
	    BxScreenResult result = new BxScreenResult(command);
	    Leave(result);
	}
    }

}
