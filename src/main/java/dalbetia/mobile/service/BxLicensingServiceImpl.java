/*
 * Turns licensing events into request URLs and sends them from a background thread. PushRequest
 * checks a lazily read enabled flag and packs the event, session id, data values and properties
 * into a Bundle. It expands a lazily resolved URL template against that Bundle and adds the result
 * to a queue. A daemon thread takes each string and issues a GET through the download service
 * while the network is connected. InitService must run before PushRequest, because it sets the
 * template service and creates the queue and thread; DestroyService stops the thread and drops the
 * queue.
 */
package dalbetia.mobile.service;

import android.os.Bundle;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

final class BxLicensingServiceImpl extends BxBaseService implements BxLicensingService
{
    
	private static final String LOG_TAG   = "BxLicensingService";
	private static final String EVENT     = "bx:licensing:event";
    private static final String SESSION   = "bx:licensing:session";
    private static final String PROPERTY1 = "bx:licensing:property1";
    private static final String PROPERTY2 = "bx:licensing:property2";
    private static final String PROPERTY3 = "bx:licensing:property3";
    private static final String DATA1     = "bx:licensing:data1";
    private static final String DATA2     = "bx:licensing:data2";

    private static final String DEFAULT_DATA_VALUE   = "NA";
        
    /**
     * Static but assigned in the constructor, so creating another instance replaces the session id
     * seen by every instance.
     */
    private static String sessionId;
    
    /**
     * Null means the property has not been read yet; after the first read it holds true or false
     * for the life of the service.
     */
    private volatile Boolean licensingEnabled;
	private volatile String urlTemplate;

	private final Object locker = new Object();

    private BxPropertyService propertyService;
    private BxTemplateService templateService;
    
	/**
	 * Unbounded queue: PushRequest is the producer and never blocks, and LicensingDeamon is the
	 * only consumer.
	 */
	private volatile LinkedBlockingQueue<String> queue;	
	private LicensingDeamon runner;
    
    BxLicensingServiceImpl()
    {
        sessionId = UUID.randomUUID().toString();
    }

    @Override
    void InitService()
    {
    	if (!IsInitialized())
    	{ 	
    		this.propertyService = BxServiceFactory.GetPropertyService();
    		this.templateService = BxServiceFactory.GetTemplateService();
            // The queue is created before the thread starts, since run() begins taking from it at
            // once.
            this.queue = new LinkedBlockingQueue<String>();
    		this.runner = new LicensingDeamon();
    		this.runner.start();    		
    	    super.InitService();
    	}
    }

    @Override
    void DestroyService()
    {
    	if (!IsDestroyed())
    	{
    		this.propertyService = null;
    		this.templateService = null;

    		// The stop flag is set before the interrupt. The interrupt wakes the blocked take(),
    		// the InterruptedException is swallowed, and the loop then sees shouldStop and exits
    		// instead of waiting again.
    		this.runner.shouldStop = true;    		
    		if (this.runner.isAlive() && !this.runner.isInterrupted())
    			this.runner.interrupt();    		
    		this.runner = null;
    		
    		this.queue.clear();
    		this.queue = null;

    		super.DestroyService();
    	}    	
    }

    @Override
    public void PushRequest(String event)
    {
    	PushRequest(event, null, null, null, null, null);
    }

    @Override
    public void PushRequest(String event, Object data)
    {
    	PushRequest(event, data, null, null, null, null);
    }

    @Override
    public void PushRequest(String event, Object data, Object data2)
    {
    	PushRequest(event, data, data2, null, null, null);
    }

    @Override
    public void PushRequest(String event, Object data1, Object data2, String property1, String property2, String property3)
    {
    	// Events arriving while licensing is disabled, or with a null or empty name, are dropped
    	// without logging.
    	if (!IsLicesingEnabled() ||
    		 TextUtils.isEmpty(event))
    	{
    		return;
    	}
    	
		Bundle data = new Bundle();
		data.putString(EVENT, event);
		data.putString(SESSION, sessionId);
		// Every placeholder gets a value. A null data object or an empty property becomes "NA", so
		// PushRequest("start") sends "NA" for both data values and all three properties.
		data.putString(DATA1, data1 == null ? DEFAULT_DATA_VALUE : data1.toString());
		data.putString(DATA2, data2 == null ? DEFAULT_DATA_VALUE : data2.toString());
		data.putString(PROPERTY1, TextUtils.isEmpty(property1) ? DEFAULT_DATA_VALUE : property1);
		data.putString(PROPERTY2, TextUtils.isEmpty(property2) ? DEFAULT_DATA_VALUE : property2);
		data.putString(PROPERTY3, TextUtils.isEmpty(property3) ? DEFAULT_DATA_VALUE : property3);

		BxDataContext context = BxDataContext.CreateDataContext(data, null, BxDataContext.GetRootScreenContext());

		// The template is resolved once and cached; here it is expanded again with this event's
		// context, so the per-event licensing values are filled in each time.
		String content = this.templateService.ProcessData(GetLicensingUrlTemplate(), context, true);
		
		if (BxLogger.IsDebug())
			BxLogger.debug(LOG_TAG, ">>>" + content);
		
		// Only the URL string is queued; the network call happens later on the daemon thread.
		this.queue.add(content);
    }
    
	private String GetLicensingUrlTemplate()
	{
		// Checks for empty rather than null, so an empty resolved template is looked up again on
		// the next call.
		if (TextUtils.isEmpty(this.urlTemplate))
    		synchronized(locker)
    		{
    			if (TextUtils.isEmpty(this.urlTemplate))
    			{
    				String temp = null;
    				
	    			BxPropertyValue pvLicensingURITemplate = this.propertyService.GetPropertyValue(
	    				                             "urn:bx:merlin:svc:licensing",
	    				                             "licensing.analytics.url.format");
	    			
	    			if (pvLicensingURITemplate != null)
	    			{
	    				temp = (String) pvLicensingURITemplate.GetValue();
	    			}
	    			
	    			if (!TextUtils.isEmpty(temp))
	    			{
	    				// The configured template is expanded once here without an event context,
	    				// and that result is what gets cached.
	    				temp = this.templateService.ProcessData(temp, null, true);
	    				this.urlTemplate = temp;
	    			}
	    			
	    			// Reached when the property is missing, its value is empty, or expansion
	    			// produced an empty string; the built-in template is then expanded and cached
	    			// instead.
	    			if (TextUtils.isEmpty(this.urlTemplate))
	    			{
	    				this.urlTemplate = this.templateService.ProcessData("http://m.@@@{bx:app:tenant}@@@.events.example/eventsink.svc/@@@{bx:app:tenant}@@@/@@@{bx:app:hostid}@@@/@@@{bx:app:manifestversion}@@@/@@@{bx:app:campaign}@@@/@@@{bx:app:idgroup}@@@/@@@{bx:app:keywords}@@@/@@@{bx:system:devicename}@@@/@@@{bx:licensing:session}@@@/@@@{bx:licensing:event}@@@/@@@{bx:licensing:data1}@@@/@@@{bx:licensing:data2}@@@/?p1=@@@{bx:licensing:property1}@@@&p2=@@@{bx:licensing:property2}@@@&p3=@@@{bx:licensing:property3}@@@&d=@@@{bx:system:deviceimei}@@@&m=@@@{bx:system:devicemodel}@@@&mos=@@@{bx:system:devicerevision}@@@&lt=@@@{bx:app:latitude}@@@&lg=@@@{bx:app:longitude}@@@&manifesturn=@@@{bx:app:appid}@@@", 
	    						                                           null, true);
	    			}
    			}
    		}
    	
		return this.urlTemplate;
	}

	private boolean IsLicesingEnabled()
	{
		if (this.licensingEnabled == null)
    		synchronized(locker)
    		{
    			if (this.licensingEnabled == null)
    			{
    				// False is stored first, so a missing property, a null value or a value that
    				// is neither Boolean nor String leaves licensing disabled.
    				this.licensingEnabled = false;
    				
    				BxPropertyValue pvLicensingEnabled = this.propertyService.GetPropertyValue(
    					                                         "urn:bx:merlin:svc:licensing",
    					                                         "enabled");
    				
	    			if (pvLicensingEnabled != null)
	    			{
	    				final Object enabledValue = pvLicensingEnabled.GetValue();
	    				
	    				if (enabledValue != null)
	    				{
	    					if (enabledValue instanceof Boolean)
	    					{
	    						this.licensingEnabled = (Boolean)enabledValue;
	    					}
	    					else if (enabledValue instanceof String)
	    					{
	    						// String values such as "true" go through the "boolean" extractor;
	    						// its result is cast to Boolean.
	    						BxDataExtractor booleanExtractor = BxDataExtractorFactory.GetDataExtractor("boolean");

	    						this.licensingEnabled = (Boolean)booleanExtractor.Extract((String)enabledValue);
	    					}
	    				}
	    			}
    			}
    		}
		
    	return this.licensingEnabled;
	}

	/**
	 * Runs as a daemon at minimum priority, so it never keeps the process alive and yields to
	 * other work.
	 */
	class LicensingDeamon extends Thread
	{		
		volatile boolean shouldStop;		
		
		LicensingDeamon()
		{
			super("LicensingDeamon");
			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run()
		{
			BxDownloadService downloadProxy = BxServiceFactory.GetDownloadService();
			
			while (!shouldStop)
			{
	    			try {
	    				// Blocks until an event URL is queued or the thread is interrupted.
	    				String content = queue.take();
	    				
	    				// Events taken while offline are discarded, not put back, so they are
	    				// never sent.
	    				if (!BxApplication.GetInstance().IsNetworkAvailableAndConnected())
	    				{
	    					if (BxLogger.IsDebug())
	    						BxLogger.debug(LOG_TAG, "[" + this.getName() + "] >>> No network connectivity available. Skipping licensing call.");
	    					
	    					continue;
	    				}
	    				
    					if (!TextUtils.isEmpty(content))
    					{
        					if (BxLogger.IsDebug())
        						BxLogger.debug(LOG_TAG, "[" + this.getName() + "]" + " Content >>> " + content);
    						
    						// The request is issued as a GET and its result is ignored.
    						downloadProxy.CheckForContent(content, null, "GET");
    					}
    				} 
	    			catch (InterruptedException e)
	    			{
    				}
    		}
		}
	}
}
