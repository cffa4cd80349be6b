package dalbetia.mobile.view.table;

import dalbetia.mobile.view.BxViewFactory;

/**
 * 
 * A table cell creation strategy.
 * 
 */
public interface BxCreateTableCellStrategy {

	/**
	 * Creates and returns a table cell view.
	 * 
	 * @param viewFactory
	 *            a view factory
	 * @param rowHeight
	 *            a cell/table row height
	 * @param imageDownloader
	 *            async image downloader.
	 * 
	 * @return a table cell view.
	 */
	BxTableCellView CreateTableCell(BxViewFactory viewFactory, int rowHeight, BxAsyncImageDownloader imageDownloader);

}
