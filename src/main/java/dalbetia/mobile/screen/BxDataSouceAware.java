/*
 * Contract for screens exposing a data source of persistable items, its provider, and a refresh.
 */
package dalbetia.mobile.screen;

import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;

public interface BxDataSouceAware<D extends BxDataSource<? extends BxPersistAware>, P extends BxDataSourceProvider<D>> {
	
	D GetDataSource();
	
	P GetDataSourcePrivider();
	
	void RefreshDataSource();
}
