package dalbetia.mobile.view.table;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;

/**
 * 
 * Contains ungrouped table configuration information.
 * 
 */
public class BxTableDataSourceProviderMeta {
	
	/**
	 * A table cell creation strategy.
	 */
	private BxCreateTableCellStrategy cellStategy;
	
	/**
	 * An async image downloader used in imageView-s.
	 */
	private BxCreateAsyncImageDownloader downloadImageStategy;
	
	/**
	 * Default list row height.
	 */
	private int rowHeight;
	
	/**
	 * A data source provider class.
	 */
	private Class<? extends BxTableDataSourceProvider<? extends BxDataSource<? extends BxPersistAware>>> tableDataSourceProviderClazz;
	
	/**
	 * Returns a table cell creation strategy.
	 * @return a table cell creation strategy.
	 */
	public BxCreateTableCellStrategy GetCellStategy() {
		return cellStategy;
	}
	
	/**
	 * Set a table cell creation strategy.
	 * @param cellStategy a table cell creation strategy.
	 */
	public void SetCellStategy(BxCreateTableCellStrategy cellStategy) {
		// Must be non-null before BxBaseTableDataSourceProvider is constructed, which throws
		// IllegalStateException otherwise.
		this.cellStategy = cellStategy;
	}

	/**
	 * Returns an image async downloader.
	 * @return an image async downloader.
	 */
	public BxCreateAsyncImageDownloader GetDownloadImageStategy() {
		return downloadImageStategy;
	}

	/**
	 * Set an image async downloader.
	 * @param downloadImageStategy an image async downloader.
	 */
	public void SetDownloadImageStategy(BxCreateAsyncImageDownloader downloadImageStategy) {
		// Must be non-null, like the cell strategy. The provider calls CreateAsyncImageDownloader
		// once in its constructor, so changing this later does not affect an existing provider.
		this.downloadImageStategy = downloadImageStategy;
	}

	/**
	 * Returns a default table row height.
	 * @return a default table row height.
	 */
	public int GetRowHeight() {
		return rowHeight;
	}

	/**
	 * Set a default table row height.
	 * @param rowHeight a default table row height.
	 */
	public void SetRowHeight(int rowHeight) {
		// Stored as given, with no range check.
		this.rowHeight = rowHeight;
	}

	/**
	 * Returns a table data source provider class.
	 * @return a table data source provider class.
	 */
	public Class<? extends BxTableDataSourceProvider<? extends BxDataSource<? extends BxPersistAware>>> 
				GetTableDataSourceProviderClazz() {
		return tableDataSourceProviderClazz;
	}

	/**
	 * Set a table data source provider class.
	 * @param tableDataSourceProviderClazz a table data source provider class.
	 */
	public void SetTableDataSourceProviderClazz(
			Class<? extends BxTableDataSourceProvider<? extends BxDataSource<? extends BxPersistAware>>> tableDataSourceProviderClazz) {
		// Stored as given; nothing here checks or instantiates the class.
		this.tableDataSourceProviderClazz = tableDataSourceProviderClazz;
	}
}
