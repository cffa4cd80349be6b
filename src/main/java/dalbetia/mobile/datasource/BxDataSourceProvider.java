package dalbetia.mobile.datasource;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;

/**
 * <b>BxDataSourceProvider</b> - responsible for retrieving and storing data in the
 * internal data source implementation.
 */
public interface BxDataSourceProvider<D extends BxDataSource<? extends BxPersistAware>>
{
    /**
     * @return the data source provider unique identifier.
     */
    long GetProviderId();

    /**
     * @return if the provider has a data source
     */
    boolean HasDataSource();

    /**
     * @return the data source.
     */
    D GetDataSource();

    /**
     * @return the data source. If the given <i>forceUpdateRequest</i> parameter is TRUE then
     * the data source will be updated. If it is FALSE and there is an available
     * internal data source instance then no action will be taken and its
     * reference will be returned.
     */
    D GetDataSource(boolean forceUpdateRequest);

    /**
     * Updates the internal data source instance.
     * 
     * @param forceUpdateRequest     the flag indicates whether the update request should be forced
     *                               despite if there already is an internal data source instance
     * @param forceRefreshFromSource indicates to the provider whether the data
     *                               should be refreshed from its source
     */
    void UpdateDataSource(boolean forceUpdateRequest,
                          boolean forceRefreshFromSource);
}
