package dalbetia.mobile.view.table;

import android.view.View;
import android.view.ViewGroup;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.rss.BxRssItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *
 * An ungrouped table cell list view adapter implementation.
 *
 */
public class BxCellAdapter extends BxBaseCellAdapter<BxRssItem> {

	private BxAsyncImageDownloader.BxViewUpdater asyncViewUpdater;

	private final BxCreateTableCellStrategy cellStrategy;

	private final BxTableDataSourceProvider<BxDataSource<BxRssItem>> tableDataSourceProvider;

	private final List<String> types;

	/**
	 * 
	 * @param cellStrategy
	 *            a cell strategy
	 * @param provider
	 *            a table data source provider
	 */
	public BxCellAdapter(BxCreateTableCellStrategy cellStrategy, BxTableDataSourceProvider<BxDataSource<BxRssItem>> provider) {
		// The base constructor attaches the model before this class's fields are assigned.
		super(provider.GetDataSource());
		if (cellStrategy == null) {
			throw new IllegalArgumentException("'cellStrategy' cannot be NULL.");
		}
		this.cellStrategy = cellStrategy;
		this.tableDataSourceProvider = provider;
		// Styles are collected once, here. A null style counts as "". The list is sorted and
		// distinct, so indexes are stable: styles "b", null, "a" give ["", "a", "b"], and an "a"
		// row gets type 1. Styles that appear only in items added later are not in the list.
		this.types = Collections.unmodifiableList(new ArrayList<String>(GetCellItemTypes()));
	}

	/**
	 * Creates and returns a sorted collection of distinct style names of all
	 * cell items.
	 * 
	 * @return a sorted collection of distinct style names of all cell items.
	 */
	private Collection<String> GetCellItemTypes() {
		SortedSet<String> typesSet = new TreeSet<String>();
		for (int i = 0; i < getCount(); i++) {
			BxRssItem currItem = getItem(i);
			String style = currItem.GetStyle();
			if (style == null) {
				style = "";
			}
			typesSet.add(style);
		}
		return typesSet;
	}

	/**
	 * Create and return table cell view.
	 * 
	 * @return table cell view wrapper.
	 */
	private BxTableCellView CreateTableCell() {
		return this.cellStrategy.CreateTableCell(tableDataSourceProvider.GetViewFactory(),
				tableDataSourceProvider.GetRowHeight(), tableDataSourceProvider.GetImageDownloader());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BxTableCellView tableCellView;
		// Reuses convertView only if it is a cell view; otherwise, including null, a new cell is
		// created.
		if ((convertView == null) || !(convertView instanceof BxTableCellView)) {
			tableCellView = CreateTableCell();
		} else {
			tableCellView = (BxTableCellView) convertView;
		}
		// The updater may be null, in which case the downloader shows images itself.
		tableCellView.SetModel(getItem(position), asyncViewUpdater);
		return tableCellView.GetView();
	}

	/**
	 * Set a view asynch updater strategy
	 * @see BxAsyncImageDownloader.BxViewUpdater
	 * @param asyncViewUpdater a view asynch updater
	 */
	public void setAsyncViewUpdater(BxAsyncImageDownloader.BxViewUpdater asyncViewUpdater) {
		this.asyncViewUpdater = asyncViewUpdater;
	}

	@Override
	public int getItemViewType(int position) {
		// With at most one style, every row uses the default type from BaseAdapter.
		int cellType = -1;
		// check to avoid unnecessary overhead.
		if (this.types.size() > 1) {
			// get style of selected line
			String style = getItem(position).GetStyle();
			if (style == null) {
				style = "";
			}
			cellType = this.types.indexOf(style);
		}
		// do not allow 'frozen' state. If cell style not found, run default
		// implementation of inherited method 'getItemViewType'.
		if (cellType < 0) {
			cellType = super.getItemViewType(position);
		}
		return cellType;
	}

	@Override
	public int getViewTypeCount() {
		// get default types count
		int cellTypesCount = super.getViewTypeCount();
		// The count is the larger of the default count and the number of distinct styles.
		if (this.types.size() > cellTypesCount) {
			cellTypesCount = this.types.size();
		}
		return cellTypesCount;
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		// Drops the updater together with the model so neither is held after invalidation.
		this.asyncViewUpdater = null;
	}
}
