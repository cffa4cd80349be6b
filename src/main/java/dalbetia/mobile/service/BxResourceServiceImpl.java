/*
 * Serves resources by URL through a three-level lookup: an in-memory cache, persistent storage
 * and, on a miss, an HTTP download, with metadata such as validity, HTTP headers and scope kept by
 * a separate information service. Get calls GetLocalResource, which tries GetFromMemoryCache and
 * then persistence; only when that yields null does Get download, holding a per-URL lock from the
 * nested Locker class, and pass an accepted response to Set. Set writes cache, storage and
 * metadata, then notifies a listener registered for that URL. Composite data extractors let a
 * resource be stored in a base form and converted to the requested object on each read path.
 */
package dalbetia.mobile.service;

import android.text.TextUtils;

import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.util.data.extractor.BxCompositeDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resource service implementation. See {@link BxResourceService}.
 */
class BxResourceServiceImpl extends BxBaseService implements
        BxResourceService
{
    private static final String LOG_TAG = "BxResourceService";

    /**
     * Checked by Get and Set, but only for positive scopes: 1 or 4 throw, while 0 or any negative
     * value passes without a lookup here.
     */
    private static final Integer[] ALLOWED_SCOPES =
    { SCOPE_NON_MANAGEABLE_DATA, SCOPE_WEB, SCOPE_DATA_SOURCE, SCOPE_SCREEN };

    private static final String MAGIC_DOUBLE_SIZED_IMAGES = "@2x";

    // ///////////////////////////////
    // Services
    // ///////////////////////////////
    private BxCacheService cacheService;
    /**
     * These collaborators are assigned in PostInitService and set back to null in DestroyService;
     * lookups and stores dereference them, so they work only between those two calls.
     */
    private BxDownloadService downloadService;
    private BxPersistenceService persistenceService;
    private BxResourceInformationService resourceInfoService;

    /**
     * Holds one listener per monitored URL; registering again for the same URL replaces the
     * earlier listener, since put overwrites.
     */
    private Map<String, ResourceUpdateListener> resourceUpdateListeners;

    // ///////////////////////////////
    // BxBaseService
    // ///////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    void InitService()
    {
        // Guarded so a repeated InitService call keeps the existing listener map and its
        // registrations.
        if (!IsInitialized())
        {
            // Concurrent, since downloads finishing on other threads read it while it is added to.
            resourceUpdateListeners = new ConcurrentHashMap<String, ResourceUpdateListener>();

            super.InitService();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void PostInitService()
    {
        // Services are obtained from the factory here rather than in InitService, so the fields
        // stay null until post-initialization has run.
        cacheService = BxServiceFactory.GetCacheService();
        persistenceService = BxServiceFactory.GetPersistenceService();
        downloadService = BxServiceFactory.GetDownloadService();
        resourceInfoService = BxServiceFactory.GetResourceInformationService();

        super.PostInitService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void DestroyService()
    {
        // A second DestroyService call skips this block, including the super call.
        if (!IsDestroyed())
        {
            cacheService = null;
            resourceInfoService = null;
            persistenceService = null;
            downloadService = null;

            // Listener registrations end with the service; the map is emptied before its reference
            // is released.
            if (resourceUpdateListeners != null)
            {
                resourceUpdateListeners.clear();
                resourceUpdateListeners = null;
            }
            super.DestroyService();
        }
    }

    // ///////////////////////////////
    // BxResourceService
    // ///////////////////////////////

    @Override
    public Object Get(final String url, final String resourceType, final int scope)
    {
        // Plain lookups do not force a reload.
        return Get(url, resourceType, false, scope);
    }

    @Override
    public Object Get(final String url, final String resourceType, final boolean reload,
            final int scope)
    {
        // Stays null for an empty url, the "imageAt2x" type, a non-downloadable url and any failed
        // or rejected download without a stored fallback.
        Object resultObj = null;

        // An empty or null url is only logged; no service is touched and null is returned.
        if (TextUtils.isEmpty(url))
        {
            if (BxLogger.IsWarn())
            {
                BxLogger.warn(LOG_TAG, "Search for a resource with an empty 'url' string.");
            }
        }
        else if ("imageAt2x".equalsIgnoreCase(resourceType))
        // resources of the high resolution image type are not served
        {
            resultObj = null;
        }
        else
        {
            // The scope is checked only after the url and type are accepted, so an empty url with
            // scope 7 returns null instead of throwing.
            if ((scope > 0) && !BxCommonUtils.ArrayContainsValue(ALLOWED_SCOPES, scope))
            {
                throw new IllegalArgumentException("Invalid scope.");
            }

            // Local lookup runs with validation on, so a stored copy that fails IsResourceValid
            // counts as missing and leads to a download.
            resultObj = GetLocalResource(url, resourceType, reload);
            if (resultObj == null)
            {
                // Only urls accepted by BxUrlUtils.IsValidURL are downloaded; any other url ends
                // with a warning and a null result.
                if (BxUrlUtils.IsValidURL(url))
                {
                    // Stop every call to download the same resource in the same
                    // time. Blocks a call if a download has been started.
                    synchronized (BxResourceServiceImpl.Locker.GetLocker(url))
                    {
                        // Rechecked inside the lock: a thread that waited while another thread
                        // downloaded the same url finds the value that Set put in memory and skips
                        // its own download. Only the memory cache is consulted here, not
                        // persistence.
                        resultObj = GetFromMemoryCache(url, resourceType, reload);
                        if (resultObj == null)
                        {
                            // Request headers come from the metadata stored for this url by
                            // earlier downloads, as prepared by the information service.
                            final Map<String, String> requestHeaderParams =
                                    resourceInfoService.GetProccessedResourceMetaHttpHeaders(url);
                            // Seeded with seven header names mapped to null and passed to
                            // Download; after an accepted response the whole map is saved as this
                            // url's header metadata.
                            final Map<String, String> responseHeaderParams =
                                    new HashMap<String, String>();
                            responseHeaderParams.put("Age", null);
                            responseHeaderParams.put("Cache-Control", null);
                            responseHeaderParams.put("Date", null);
                            responseHeaderParams.put("ETag", null);
                            responseHeaderParams.put("Expires", null);
                            responseHeaderParams.put("Last-Modified", null);
                            responseHeaderParams.put("Pragma", null);

                            // One response-information object is shared by both download attempts
                            // and then decides whether the result is kept and whether the stored
                            // fallback is used.
                            final BxDownloadService.BxResourceResponseInformation responseInfo =
                                    new BxDownloadService.BxResourceResponseInformation();
                            BxCompositeDataExtractor compositeDataExtractor = null;

                            // For a composite type the resource is first fetched as the
                            // extractor's base type; if that throws or returns null, the plain
                            // resourceType download below follows.
                            BxDataExtractor dataExtractor =
                                    BxDataExtractorFactory.GetDataExtractor(resourceType);
                            if (dataExtractor instanceof BxCompositeDataExtractor)
                            {
                                compositeDataExtractor =
                                        (BxCompositeDataExtractor) dataExtractor;

                                try
                                {
                                    resultObj =
                                            downloadService.Download(url, null, "GET",
                                                    compositeDataExtractor.getBaseType(),
                                                    responseHeaderParams, requestHeaderParams,
                                                    responseInfo);
                                }
                                catch (Exception e)
                                {
                                    if (BxLogger.IsError())
                                    {
                                        BxLogger.error(
                                                LOG_TAG,
                                                "Error while downlading remote resource. url: " +
                                                        url + "; resource type: " +
                                                        compositeDataExtractor.getBaseType(), e);
                                    }
                                }
                            }

                            // try to download resource from the web
                            if (resultObj == null)
                            {
                                // Reached for non-composite types, or when the base-type attempt
                                // returned null or threw; an exception is logged and leaves the
                                // result null.
                                try
                                {
                                    resultObj =
                                            downloadService.Download(url, null, "GET",
                                                    resourceType, responseHeaderParams,
                                                    requestHeaderParams, responseInfo);
                                }
                                catch (Exception e)
                                {
                                    if (BxLogger.IsError())
                                    {
                                        BxLogger.error(LOG_TAG,
                                                "Error while downlading remote resource. url: " +
                                                        url + "; resource type: " + resourceType, e);
                                    }
                                }
                            }

                            // cache the result ASAP
                            if (resultObj != null)
                            {
                                // A result is kept only with no error, code 200 and status
                                // DOWNLOADED or GENERATED; a non-null body with code 304, for
                                // example, is discarded. Set receives the value before conversion,
                                // so cache and storage hold the base form.
                                if ((responseInfo.GetError() == null) &&
                                        (responseInfo.GetResponseCode() == HttpURLConnection.HTTP_OK) &&
                                        (responseInfo.GetStatus() == BxDownloadService.BxResourceResponseInformationStatus.DOWNLOADED || responseInfo.GetStatus() == BxDownloadService.BxResourceResponseInformationStatus.GENERATED))
                                {
                                    // cache resource
                                    Set(url, resultObj, resourceType, scope);
                                    // cache response headers
                                    resourceInfoService.UpdateResourceMetaHttpHeaders(url,
                                            responseHeaderParams);
                                    // Conversion runs after Set, so only the caller and not the
                                    // stored copy gets the converted object.
                                    if (compositeDataExtractor != null &&
                                            compositeDataExtractor.IsBaseResourceTypeObject(resultObj))
                                    {
                                        // convert downloaded bytes to proper
                                        // object
                                        resultObj =
                                                compositeDataExtractor.CreateObjectFromBase(resultObj);
                                    }
                                }
                                else
                                {
                                    // erroneous download
                                    resultObj = null;
                                }
                            }

                            // if the download failed and the resource is known, use the
                            // stored value for the url without validation
                            if ((resultObj == null) && (resourceInfoService.GetResourceMeta(url) != null) &&
                                    (responseInfo.GetError() != null ||
                                    responseInfo.GetResponseCode() != HttpURLConnection.HTTP_OK))
                            {
                                // Fallback applies only when the url has metadata and the response
                                // had an error or a non-200 code; a 200 response with an
                                // unaccepted status still returns null. Example: a known url
                                // answering 500 returns its stored copy.
                                if (BxLogger.IsDebug())
                                {
                                    BxLogger.debug(LOG_TAG, "Response for url '" + url +
                                            "' was not downloaded correctly. Using cached value. resourceInfo: " +
                                            responseInfo);
                                }
                                // reload false and validation off, so an expired stored copy is
                                // returned as is.
                                resultObj = GetLocalResource(url, resourceType, false, false);
                            }
                        }
                    }
                    // The lock entry is removed after the synchronized block, so a later Get for
                    // the url obtains a fresh Locker.
                    Locker.RemoveLocker(url);
                }
                else if (BxLogger.IsWarn())
                {
                    // The url was neither found locally nor accepted as an internet address, so
                    // null is returned.
                    BxLogger.warn(LOG_TAG, "Could not find local resource with url '" + url +
                            "'. The url is not a valid internet address.");
                }
            }

        }


        return resultObj;
    }

    @Override
    public boolean IsLocalResource(final String url, final String resourceType)
    {
        // Memory cache first, then persistence; resourceType is not used and no validity check is
        // made, so an expired copy still counts as local.
        boolean isLocal = cacheService.IsCached(url);
        if (!isLocal)
        {
            isLocal = persistenceService.IsResourcePersisted(url);
        }
        return isLocal;
    }

    @Override
    public void Remove(final String url)
    {
        // An empty url is ignored; otherwise storage, memory cache and metadata are removed in
        // that order.
        if (!TextUtils.isEmpty(url))
        {
            persistenceService.Remove(url);
            cacheService.Remove(url);
            resourceInfoService.RemoveResourceMeta(url);
        }
    }

    @Override
    public Object GetLocalResource(final String url, final String resourceType)
    {
        // Defaults to no reload; the next overload adds validation on.
        return GetLocalResource(url, resourceType, false);
    }

    @Override
    public Object GetLocalResource(final String url, final String resourceType, final boolean reload)
    {
        // Validation is on by default, so an invalid cached copy is reported as null.
        return GetLocalResource(url, resourceType, reload, true);
    }

    @Override
    public Object GetLocalResource(final String url, final String resourceType,
            final boolean reload, final boolean cacheValidate)
    {
        Object resultObj = null;

        if (TextUtils.isEmpty(url))
        {
            BxLogger.warn(LOG_TAG, "Search for a reasour with an empty 'url' string.");
        }
        else
        {
            // Matches "image" exactly and case-sensitively, unlike the case-insensitive
            // "imageAt2x" check in Get. The recursive call uses the stripped url, which has no
            // marker left, so it recurses only one level.
            if ("image".equals(resourceType))
            // look up the image without the double size marker first
            {
                int index = url.lastIndexOf(MAGIC_DOUBLE_SIZED_IMAGES);
                if (index != -1)
                {
                    // strip the magic block text from a url
                    resultObj = GetLocalResource(url.replace(MAGIC_DOUBLE_SIZED_IMAGES, ""),
                            resourceType, reload);
                }
            }

            // If the stripped lookup misses or the type is not "image", the original url is looked
            // up.
            if (resultObj == null)
            {
                resultObj = GetFromMemoryCache(url, resourceType, reload, cacheValidate);
                if (resultObj == null)
                {
                    // For a composite type the stored base form is loaded first; a null load falls
                    // back to loading by resourceType.
                    BxCompositeDataExtractor compositeDataExtractor = null;
                    BxDataExtractor dataExtractor =
                            BxDataExtractorFactory.GetDataExtractor(resourceType);
                    if (dataExtractor instanceof BxCompositeDataExtractor)
                    {
                        compositeDataExtractor =
                                (BxCompositeDataExtractor) dataExtractor;

                        resultObj =
                                persistenceService.Load(url, compositeDataExtractor.getBaseType());
                    }

                    if (resultObj == null)
                    {
                        resultObj = persistenceService.Load(url, resourceType);
                    }

                    if (resultObj != null)
                    {
                        // The loaded form goes to memory before any conversion, matching what Set
                        // caches; GetFromMemoryCache converts it again on each read.
                        cacheService.Set(url, resultObj);

                        if (compositeDataExtractor != null &&
                                compositeDataExtractor.IsBaseResourceTypeObject(resultObj))
                        {
                            // convert loaded bytes to proper
                            // object
                            resultObj =
                                    compositeDataExtractor.CreateObjectFromBase(resultObj);
                        }

                        // A copy that fails validation yields null and is dropped from memory, but
                        // stays in persistence and metadata.
                        if (cacheValidate &&
                                !resourceInfoService.IsResourceValid(url, resultObj, reload))
                        {
                            resultObj = null;
                            cacheService.Remove(url);
                        }
                    }
                }
            }
        }

        return resultObj;
    }

    @Override
    public void Set(final String url, final Object value, final String resourceType,
            final int scope)
    {
        // A positive scope not in ALLOWED_SCOPES throws before anything is written.
        if ((scope > 0) && !BxCommonUtils.ArrayContainsValue(ALLOWED_SCOPES, scope))
        {
            throw new IllegalArgumentException("Invalida scope.");
        }

        // The value is written to memory, then storage, then metadata; the listener is called only
        // after all three.
        cacheService.Set(url, value);

        persistenceService.Store(url, value, resourceType);
        resourceInfoService.UpdateResourceMeta(url, scope, true);

        // RSS feeds get extra feed metadata besides the general entry.
        if (value instanceof BxRssFeed)
        {
            resourceInfoService.UpdateResourceMetaFeed(url, (BxRssFeed) value);
        }

        // notify listener for the update
        if (resourceUpdateListeners.containsKey(url))
        {
            // The listener runs synchronously on the calling thread; when reached from Get it runs
            // inside that url's lock and receives the unconverted base form.
            if (BxLogger.IsInfo())
            {
                BxLogger.info(LOG_TAG, "Notifying ResourceUpdateListener for change in URL: " + url);
            }

            // The listener for exactly this url string is called; a listener registered for a
            // different but equivalent spelling is not.
            ResourceUpdateListener resourceUpdateListener = resourceUpdateListeners.get(url);
            resourceUpdateListener.OnResourceUpdate(url, value, resourceType);
        }
    }

    @Override
    public void AddResourceUpdateListener(final String monitorUrl,
            final ResourceUpdateListener resourceUpdateListener)
    {
        // An empty url or null listener is ignored without logging.
        if (!TextUtils.isEmpty(monitorUrl) && (resourceUpdateListener != null))
        {
            // Overwrites any listener already registered for this url.
            resourceUpdateListeners.put(monitorUrl, resourceUpdateListener);
            if (BxLogger.IsInfo())
            {
                BxLogger.info(LOG_TAG, "ResourceUpdateListener added for URL: " + monitorUrl);
            }
        }
    }

    @Override
    public Object GetFromMemoryCache(final String url, final String resourceType)
    {
        // Defaults to no reload; validation stays on through the next overload.
        return GetFromMemoryCache(url, resourceType, false);
    }

    @Override
    public Object GetFromMemoryCache(final String url, final String resourceType,
            final boolean reload)
    {
        // Validation is on by default for memory lookups.
        return GetFromMemoryCache(url, resourceType, reload, true);
    }

    @Override
    public Object GetFromMemoryCache(final String url, final String resourceType,
            final boolean reload, final boolean cacheValidate)
    {
        // The cached object is returned whatever its type; conversion below happens only for
        // composite types holding the base form.
        Object cacheValue = cacheService.Get(url);

        if (cacheValue != null)
        {
            BxDataExtractor dataExtractor =
                    BxDataExtractorFactory.GetDataExtractor(resourceType);
            if (dataExtractor instanceof BxCompositeDataExtractor)
            {
                BxCompositeDataExtractor compositeDataExtractor =
                        (BxCompositeDataExtractor) dataExtractor;
                if (compositeDataExtractor.IsBaseResourceTypeObject(cacheValue))
                {
                    // convert cached bytes to proper
                    // object
                    cacheValue =
                            compositeDataExtractor.CreateObjectFromBase(cacheValue);
                }
            }

            // Unlike GetLocalResource, an invalid value only yields null here; the entry is left
            // in the memory cache.
            if (cacheValidate && !resourceInfoService.IsResourceValid(url, cacheValue, reload))
            {
                cacheValue = null;
            }
        }

        return cacheValue;
    }

    /**
     * A lock object per URL, used to serialize downloads of the same resource.
     */
    private static final class Locker
    {
        // ///////////////////////////////
        // Static
        // ///////////////////////////////

        private static final ConcurrentMap<String, Locker> LOCKERS =
                new ConcurrentHashMap<String, Locker>();

        /**
         * Synchronized and backed by putIfAbsent, so concurrent callers for one url get the same
         * instance while it stays in the map. An empty url throws from the constructor, which Get
         * avoids by checking the url first.
         */
        protected static synchronized Locker GetLocker(final String url)
        {
            Locker locker;
            if (LOCKERS.containsKey(url))
            {
                locker = LOCKERS.get(url);
            }
            else
            {
                Locker newLocker = new Locker(url);
                locker = LOCKERS.putIfAbsent(url, newLocker);
                if (locker == null)
                {
                    locker = newLocker;
                }
            }

            return locker;
        }

        /**
         * Taking the locker's monitor waits for any thread still holding it; remove(url, locker)
         * deletes the entry only if it still maps to that same instance.
         */
        public static void RemoveLocker(final String url)
        {
            Locker locker = LOCKERS.get(url);
            if (locker != null)
            {
                synchronized (locker)
                {
                    LOCKERS.remove(url, locker);
                }
            }
        }

        // ///////////////////////////////
        // Members
        // ///////////////////////////////

        private final String url;

        /**
         * Rejects an empty url, so every Locker in the map has a non-empty key.
         */
        private Locker(final String url)
        {
            if (TextUtils.isEmpty(url))
            {
                throw new IllegalArgumentException("'url' cannot be NULL or EMPTY.");
            }

            this.url = url;
        }

        // ///////////////////////////////
        // Object
        // ///////////////////////////////

        @Override
        public int hashCode()
        {
            // Hash and equality depend only on the url, though locking uses the instance monitor
            // and the map is keyed by the url string.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Locker other = (Locker) obj;
            if (url == null)
            {
                if (other.url != null)
                    return false;
            }
            else if (!url.equals(other.url))
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            // The url appears in the text only while logging is enabled; otherwise the default
            // Object text is returned.
            return BxLogger.IsEnabled()
                    ? ("Locker [url=" + url + "]")
                    : super.toString();
        }

        // ///////////////////////////////
        // Public
        // ///////////////////////////////

        public String GetUrl()
        {
            return url;
        }
    }
}
