package dalbetia.mobile.view.table;

import android.view.View;

import dalbetia.mobile.model.rss.BxRssItem;

/**
 * 
 * Wraps a data item as UI view.
 * 
 */
public interface BxTableCellView {

	/**
	 * Returns a view
	 * 
	 * @return a view
	 */
	View GetView();

	/**
	 * Returns this view model
	 * 
	 * @return this view model
	 */
	BxRssItem GetModel();

	/**
	 * Sets a viewModel
	 * 
	 * @param model
	 *            a view model
	 */
	void SetModel(BxRssItem model);

	/**
	 * @param model
	 *            a view model
	 * @param viewUpdater
	 *            update item view strategy
	 */
	void SetModel(BxRssItem model, BxAsyncImageDownloader.BxViewUpdater viewUpdater);

	/**
	 * Returns computed cell height for example by measuring inner controls
	 * height.
	 * 
	 * @return computed cell height for example by measuring inner controls
	 *         height.
	 */
	int GetCellHeight();

}
