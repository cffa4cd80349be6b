package dalbetia.mobile.datasource;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;

/**
 * <b>BxUpdateDatasourceWorker</b> - worker interface for updating data source instances. The generic
 * reference type <i>T</i> provides a way to use some other entity for acquiring
 * and populating the data source instance (ex. service reference).
 */
public interface BxUpdateDatasourceWorker<D extends BxDataSource<? extends BxPersistAware>, T>
{
    /**
     * Updates the data and returns a <i>BxDataSource</i> with data from the
     * <i>BxPersistAware</i> instance.
     * 
     * @param dataContext the data context stores data
     * @return the data source
     */
    D UpdateDataSource(T dataContext);
}
