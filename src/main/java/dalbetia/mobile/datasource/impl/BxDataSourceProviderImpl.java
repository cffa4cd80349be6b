/*
 * Builds one BxDataSource per provider and keeps it up to date from an RSS feed found through the
 * data context. GetDataSource loads on the caller's thread on first use or when asked.
 * UpdateDataSource can instead queue the load on a single background thread. Both paths end in
 * DoUpdateDataSource, which picks a URL, fetches the feed, and falls back to the context's
 * "datasource" entry. It then creates or updates the shared source under the provider's lock and
 * sets its title. Only background loads call NotifyDataSourceChanged.
 */
package dalbetia.mobile.datasource.impl;

import android.text.TextUtils;

import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxManifestDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTemplateService;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BxDataSourceProviderImpl<I extends BxPersistAware> implements BxDataSourceProvider<BxDataSource<I>> {
	
	/**
	 * Queued for background loads. It passes async=true, so listeners are notified once the source
	 * has changed.
	 */
	private class BxUpdateDataSourceJob implements Runnable {
		
		private final boolean forceRefresh;
		
		public BxUpdateDataSourceJob(boolean forceRefresh){
			this.forceRefresh = forceRefresh;
		}
		
		@Override
		public void run() {
			DoUpdateDataSource(true, forceRefresh);
		}
		
	}
	
	private static final String LOG_TAG = "BxDataSourceProviderImpl";
	
	// Ids count up from the start time, so providers created in the same millisecond differ.
	private static final AtomicLong NEXT_PROVIDER_ID = new AtomicLong(System.currentTimeMillis());
	/**
	 * Taken atomically from the shared counter, so each instance in the process gets its own id;
	 * here it appears only in debug logs.
	 */
	private final long providerId = NEXT_PROVIDER_ID.getAndIncrement();
	
	private final BxDataContext dataContext;
	private final ExecutorService threadExecutor;
	
	/**
	 * Volatile so that a source set by the background thread is seen by HasDataSource and
	 * GetDataSource, which read it without the lock.
	 */
	private volatile BxDataSource<I> dataSource;
	
	
	public BxDataSourceProviderImpl(final BxDataContext dataContext) {

		// Checked up front because every load reads from the context.
		if(dataContext == null){
			throw new IllegalArgumentException("'dataContext' cannot be NULL.");
		}
		
		this.dataContext = dataContext;
		
		
		// A single thread runs background updates one at a time, in the order they were submitted.
		// It ends when idle, so providers that are done with do not keep threads.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		threadExecutor = executor;
		
	}
	
	@Override
	public final long GetProviderId(){
		return providerId;
	}
	
	@Override
	public final boolean HasDataSource() {
		return this.dataSource != null;
	}

	@Override
	public final BxDataSource<I> GetDataSource(){
		
		return GetDataSource(false);
		
	}
	
	@Override
	public final BxDataSource<I> GetDataSource(boolean update){
		
		// With update=false and a source already present, the current source is returned without
		// reading the context at all. Otherwise the load runs on the caller's thread without
		// forcing a refresh.
		if(!HasDataSource() || update){
			UpdateDataSource(false, false);
		}
		
		return dataSource;
		
	}
	
	@Override
	public final void UpdateDataSource(boolean async, boolean forceRefresh) {
		
		if(BxLogger.IsDebug()){
			BxLogger.debug(
				LOG_TAG, 
				"Trying to loaded the datasource for provider: " + 
				GetProviderId()
			);
		}
		
		// An async call returns at once and the source is set later. A sync call returns only
		// after dataSource has been created or updated.
		if(async){
			threadExecutor.execute(new BxUpdateDataSourceJob(forceRefresh));
		} else {
			DoUpdateDataSource(false, forceRefresh);
		}
		
	}
	
	private void DoUpdateDataSource(boolean async, boolean forceRefresh) {
		
		if(BxLogger.IsDebug()){
			
			BxLogger.debug(
					LOG_TAG, 
					String.format(
						"%s loading datasource for provider: %s", 
						(async ? "Asynchronously" : "Synchronously"),
						GetProviderId()
					)
				);
			
		}
		
		// A primitive, so the reads below pick the overloads that take the reload flag.
		boolean refreshDatasource = (Boolean)dataContext.Get("datasource.refresh", (Object)forceRefresh);
		
		// A forced refresh can't be switched off by the context. Example: the context gives false
		// and forceRefresh is true, so refreshDatasource becomes true.
		if(!refreshDatasource && forceRefresh){
			refreshDatasource = forceRefresh;
		}
		
		String urlDataSource = (String)dataContext.Get("URL", refreshDatasource);
		BxRssFeed feed = null;
		
		BxRssItem rssItem = null;
		// The cell item gives a fallback URL (its link) and, later on, a fallback title.
		Object currItemObj = dataContext.Get("CELL_DATA");
		
		if(currItemObj != null) {
		
			if(currItemObj instanceof BxRssItem){
				
				rssItem = ((BxRssItem)currItemObj);
				
				// An explicit "URL" entry takes precedence over the item's link.
				if(TextUtils.isEmpty(urlDataSource)){
					urlDataSource = rssItem.GetLink();
				}
				
			} else {
				
				if(BxLogger.IsWarn()){
					BxLogger.warn(LOG_TAG, "CELL_DATA dataContext key is available but the value type in not BxRssItem but: " + currItemObj);
				}
				
			}
		
		}
		
		// Only a non-empty URL that passes IsValidURL is fetched, as "rss" at screen scope,
		// honouring the refresh flag.
		if(!TextUtils.isEmpty(urlDataSource) && BxUrlUtils.IsValidURL(urlDataSource)){

			BxResourceService resourceService = BxServiceFactory.GetResourceService();
			feed = (BxRssFeed)resourceService.Get(urlDataSource, "rss", refreshDatasource, BxResourceService.SCOPE_SCREEN);
			
		} else if(!TextUtils.isEmpty(urlDataSource)){
			
			if(BxLogger.IsWarn()){
				BxLogger.warn(LOG_TAG, "datasource URL is not a valid URL, reverting to NULL: " + urlDataSource);
			}
			// Cleared so that an invalid URL is never handed to the data source.
			urlDataSource = null;
			
		}
		
		// Reached when there was no usable URL or the resource service returned no feed.
		if(feed == null){
			
			Object datasourceObj = dataContext.Get("datasource", refreshDatasource);
			
			if(datasourceObj != null){
				
				if (datasourceObj instanceof BxManifestDataSource) {
					
					BxManifestDataSource manifestDataSource = (BxManifestDataSource)datasourceObj;
					
					feed = manifestDataSource.GetRootFeed();
					
					// The feed comes from the manifest read first. The URL comes from the root
					// manifest, and only when its value type is "url" in any case; otherwise
					// urlDataSource keeps its earlier value.
					manifestDataSource = manifestDataSource.GetRootManifestDataSource();
					
					if("url".equalsIgnoreCase(manifestDataSource.GetValueType())){
						urlDataSource = manifestDataSource.GetSource();
					}
					
				} else if (datasourceObj instanceof BxRssFeed) {
					
					feed = (BxRssFeed)datasourceObj;
					
					// The property is read only when no URL has been found yet.
					if(TextUtils.isEmpty(urlDataSource)){
						
						// A second read of "datasource" with different flags. Only a
						// BxPropertyValue of type "url" with non-empty text supplies the URL.
						Object value = dataContext.Get("datasource", null, false, true, false, false);
						
						if(value != null && value instanceof BxPropertyValue){
							
							BxPropertyValue sourcePropertyValue = (BxPropertyValue)value;
							
							if("url".equals(sourcePropertyValue.GetType())){
								
								String url = (String)sourcePropertyValue.GetValue();
								
								if(!TextUtils.isEmpty(url)) {
									BxTemplateService templateService = BxServiceFactory.GetTemplateService();
									// Template placeholders in the URL are filled from the data
									// context before the URL is stored.
									if(templateService.HasTemplates(url)){
										url = templateService.ProcessData(url, dataContext);
									}
									urlDataSource = url;
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
		// The first load creates the source. Later loads update it in place, so existing holders
		// of the reference see the change. The feed may still be null here. Under the lock, a
		// background and a synchronous load create only one source.
		synchronized(this){
			if(dataSource == null){
				dataSource = BxDataSource.Factory.CreateDataSource((List<I>)(List)feed, urlDataSource);
			} else {
				dataSource.UpdateDataSource((List<I>)(List)feed, urlDataSource);
			}
		}
		
		
		// Title precedence is HEADER_TITLE, then the cell item's title, then the feed's title.
		// Each is trimmed, and an empty result moves on to the next.
		String title = (String)dataContext.Get("HEADER_TITLE");
		
		title = BxCommonUtils.SafeTrimString(title);
		
		if(TextUtils.isEmpty(title) && rssItem != null) {
		
			title = BxCommonUtils.SafeTrimString(rssItem.GetTitle());
			
		}
		
		if(TextUtils.isEmpty(title) && feed != null){
			
			title = BxCommonUtils.SafeTrimString(feed.GetTitle());
			
		}
		
		if(dataSource != null){
		
			// An empty title leaves the source's earlier title in place.
			if(!TextUtils.isEmpty(title)){
				dataSource.SetTitle(title);
			}
			
			// Only background loads notify; synchronous callers get the refreshed source back
			// directly.
			if(async){
				dataSource.NotifyDataSourceChanged();
			}
		
		}
		
	}

}
