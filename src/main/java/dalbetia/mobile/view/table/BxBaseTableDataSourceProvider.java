/*
 * Configures an ungrouped table's provider from its meta. It requires both a cell strategy and an
 * image download strategy, creates one image downloader per provider, and lets the view factory's
 * row height override the meta's default. It lazily builds a single BxCellAdapter, which asks this
 * provider for the view factory, row height and downloader whenever it creates a cell.
 */
package dalbetia.mobile.view.table;

import dalbetia.mobile.datasource.impl.BxDataSourceProviderImpl;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.view.BxViewFactory;

/**
 * 
 * Base class for un-grouped table data sources.
 * 
 */
public class BxBaseTableDataSourceProvider extends BxDataSourceProviderImpl<BxRssItem> implements BxTableDataSourceProvider<BxDataSource<BxRssItem>> {

	/**
	 * Volatile so that the double-checked creation in GetAdapter publishes a fully built adapter.
	 */
	private volatile BxCellAdapter listAdapter;

	private final Object locker = new Object();

	private final BxTableDataSourceProviderMeta meta;

	private final BxCreateTableCellStrategy cellStrategy;

	private final BxAsyncImageDownloader imageDownloader;

	private int rowHeight;

	private BxViewFactory viewFactory;

	public BxBaseTableDataSourceProvider(BxTableDataSourceProviderMeta meta, BxViewFactory viewFactory) {
		// The view factory is dereferenced here before any check, so a null factory fails with a
		// NullPointerException.
		super(viewFactory.GetDataContext());
		if (meta == null) {
			throw new IllegalArgumentException("meta cannot be NULL.");
		}
		if (meta.GetCellStategy() == null) {
			throw new IllegalStateException("no cell strategy defined.");
		}
		if (meta.GetDownloadImageStategy() == null) {
			throw new IllegalStateException("no image download strategy defined.");
		}
		this.meta = meta;
		this.cellStrategy = this.meta.GetCellStategy();
		// Each provider gets its own downloader from the strategy, so view-id entries are not
		// shared between tables.
		this.imageDownloader = this.meta.GetDownloadImageStategy().CreateAsyncImageDownloader();
		// The meta's default row height holds until a view factory gives one.
		this.rowHeight = this.meta.GetRowHeight();
		InitializeForViewFactory(viewFactory);
	}

	@Override
	public void InitializeForViewFactory(BxViewFactory viewFactory) {
		this.viewFactory = viewFactory;
		int extractRowHeight = this.viewFactory.GetTableRowHeight();
		// -1 means the factory gives no height; rowHeight then keeps its previous value, the
		// meta's default on a fresh instance.
		if (extractRowHeight != -1) {
			this.rowHeight = extractRowHeight;
		}
	}

	@Override
	public BxDataContext GetDataContext() {
		// Reads through the current view factory, so after InitializeForViewFactory this follows
		// the new factory rather than the one given to the superclass.
		return viewFactory.GetDataContext();
	}

	@Override
	public int GetRowHeight() {
		return this.rowHeight;
	}

	@Override
	public BxViewFactory GetViewFactory() {
		return this.viewFactory;
	}

	@Override
	public BxCellAdapter GetAdapter() {
		if (listAdapter == null) {
			synchronized (locker) {
				if (listAdapter == null) {
					// The adapter is built only once. It still sees later row height or factory
					// changes because it queries this provider for each new cell.
					listAdapter = new BxCellAdapter(cellStrategy, this);
				}
			}
		}
		return this.listAdapter;
	}

	@Override
	public BxAsyncImageDownloader GetImageDownloader() {
		return this.imageDownloader;
	}
}
