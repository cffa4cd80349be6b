package dalbetia.mobile.service;

/**
 * The service holding and providing resources for the application.
 * <p>
 * The resources provided by this service could be (almost) anything. For
 * instance any image, video, file or other data, used by the application.
 */
public interface BxResourceService
{
    /**
     * Scope values accepted by Get and Set. Zero and negative values always pass the scope check;
     * a positive value must be one of these, so 1 or 4 are rejected.
     */
    static final int SCOPE_NON_MANAGEABLE_DATA = 0;
    static final int SCOPE_WEB = 2;
    static final int SCOPE_DATA_SOURCE = 3;
    static final int SCOPE_SCREEN = 5;

    /**
     * Notified synchronously from Set, on the thread that called Set. Only one listener is kept
     * per url, and a later registration replaces the earlier one.
     */
    public static abstract interface ResourceUpdateListener
    {
        /**
         * The value is the object as it was stored. After a download, that is the downloaded form,
         * before any conversion by a composite extractor.
         */
        void OnResourceUpdate(final String url, final Object value, final String resourceType);
    }

    /**
     * Returns a resource. The resource will be searched in the following
     * order:
     * <ol>
     * <li>check in memory cache</li>
     * <li>check in local persistent storage</li>
     * <li>download from {@code url}</li>
     * </ol>
     * @param url the url of the resource. It must be non-empty string.
     * @param resourceType the resource type.
     * @param scope the resource scope.
     * @return the loaded resource or {@code null} if the resource cannot be
     * loaded.
     */
    Object Get(final String url, final String resourceType, final int scope);

    /**
     * @see BxResourceService#Get(String, String, int)
     */
    Object Get(final String url, final String resourceType, final boolean reload, final int scope);

    /**
     * Checks if the specified resource is already cached or saved.
     * @param url the url of the resource. It must be non-empty string.
     * @param resourceType the resource type.
     * @return true if resource is already cached or saved.
     */
    boolean IsLocalResource(final String url, final String resourceType);

    /**
     * Removes the resource with the given url from the persistent storage, the
     * cache and the resource meta data.
     */
    void Remove(final String url);

    /**
     * Returns a resource from the memory cache or the local persistent storage
     * without downloading it.
     */
    Object GetLocalResource(final String url, final String resourceType);

    /**
     * @see BxResourceService#GetLocalResource(String, String)
     */
    Object GetLocalResource(final String url, final String resourceType, final boolean reload);

    /**
     * @see BxResourceService#GetLocalResource(String, String)
     */
    Object GetLocalResource(final String url, final String resourceType, final boolean reload,
            final boolean cacheValidate);

    /**
     * Store a resource in local store cache. The value will be stored to the
     * system cache. The way the cache content is managed is implementation
     * specific.
     *
     * @param url
     *            the url to store the resource to
     * @param value
     *            the resource to store to cache.
     * @param resourceType
     *            the resource type.
     * @param scope
     *            the resource scope.
     */
    void Set(final String url, final Object value, final String resourceType, final int scope);

    /**
     * Adds listener for changes in the specified URL. The listener will be
     * notified when a resource on that URL is stored (after a download or by
     * calls to {@link #Set(String, Object, String, int)}).
     *
     * @param monitorUrl
     *            the url of the resource to monitor.
     * @param resourceUpdateListener
     *            the listener (or observer) if changes.
     */
    void AddResourceUpdateListener(String monitorUrl, ResourceUpdateListener resourceUpdateListener);

    /**
     * Checks the memory cache for a resource with the specified url. If the
     * resource is found, it returns the resource.
     *
     * @param url
     *            the url of the resource.
     * @param resourceType
     *            the type of the resource we are going to search for.
     * @return the resource if found, otherwise {@code null}.
     */
    Object GetFromMemoryCache(final String url, final String resourceType);

    /**
     * @see BxResourceService#GetFromMemoryCache(String, String)
     */
    Object GetFromMemoryCache(final String url, final String resourceType, final boolean reload);

    /**
     * @see BxResourceService#GetFromMemoryCache(String, String)
     */
    Object GetFromMemoryCache(final String url, final String resourceType, final boolean reload,
            final boolean cacheValidate);
}
