package dalbetia.mobile.view.table;

import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.view.BxViewFactory;

/**
 * 
 * Table data source provider.
 * 
 * @param <D>
 *            the data source type
 */
public interface BxTableDataSourceProvider<D extends BxDataSource<? extends BxPersistAware>> extends BxDataSourceProvider<D> {

	/**
	 * Returns an adapter.
	 * 
	 * @return an adapter.
	 */
	BxCellAdapter GetAdapter();

	/**
	 * Returns a data context.
	 * 
	 * @return a data context.
	 */
	BxDataContext GetDataContext();

	/**
	 * Returns an image downloader.
	 * 
	 * @return an image downloader.
	 */
	BxAsyncImageDownloader GetImageDownloader();

	/**
	 * Return a row/cell default height
	 * 
	 * @return a row/cell default height
	 */
	int GetRowHeight();

	/**
	 * Returns a view factory associated with this model.
	 * 
	 * @return a view factory associated with this model.
	 */
	BxViewFactory GetViewFactory();

	/**
	 * Initialize this provider for the specified view factory.
	 * 
	 * @param viewFactory
	 *            a view factory
	 */
	void InitializeForViewFactory(BxViewFactory viewFactory);
}
