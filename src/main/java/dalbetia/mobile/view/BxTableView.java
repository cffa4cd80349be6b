/*
 * A list view with dividers, selector highlight, fading edges and drawing caches turned off, so
 * rows show only their own styling. Rows come from the adapter of a table data source provider.
 * Clicks on table cell views are forwarded to the registered event handler with the cell's RSS
 * item model. SetTableEvent decides whether clicks are listened to at all, and
 * SetTableDataSourceProvider swaps the adapter.
 */
package dalbetia.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.view.table.BxCellAdapter;
import dalbetia.mobile.view.table.BxTableCellView;
import dalbetia.mobile.view.table.BxTableDataSourceProvider;

public class BxTableView extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Called when under concrete table cell occurs event which needs processing.
	 * 
	 */
	public interface BxTableEvent {
		void OnCellChangeEvent(BxRssItem model);
	}
	
	private BxTableDataSourceProvider<BxDataSource<BxRssItem>> tableDataSourceProvider;
	protected BxTableEvent tableEvent = null;
	
	public BxTableView(final Context context) {
		super(context, null);
		
		setSmoothScrollbarEnabled(true);
		setPadding(0, 0, 0, 0);
		setDrawSelectorOnTop(false);
		setDivider(new ColorDrawable(Color.TRANSPARENT));
		setDividerHeight(0);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		// A transparent selector, together with drawing the selector below the rows, leaves
		// pressed or selected rows without any highlight of their own.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// A transparent cache colour hint stops the list from painting a solid colour behind rows
		// while scrolling over its transparent background.
		setCacheColorHint(Color.TRANSPARENT);
		setBackgroundColor(Color.TRANSPARENT);
		setAlwaysDrawnWithCacheEnabled(false);
		setChildrenDrawingCacheEnabled(false);
		setChildrenDrawnWithCacheEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setFadingEdgeLength(0);
		
		setScrollingCacheEnabled(false);
	}

	/**
	 * The click listener is registered only for a non-null handler, which is why onItemClick can
	 * call tableEvent without checking it. Passing null also unregisters the listener.
	 */
	public void SetTableEvent(BxTableEvent tableEvent) {
		this.tableEvent = tableEvent;
		if (this.tableEvent != null) {
			setOnItemClickListener(this);
		} else {
			setOnItemClickListener(null);
		}
	}
	
	/* interface OnItemClickListener */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// When click event occurred over not null view and under concrete cell, user's processing method is called.
		if (view instanceof BxTableCellView && position >= 0) {
			// Clicks on rows whose view is not a BxTableCellView do nothing.
			tableEvent.OnCellChangeEvent(((BxTableCellView) view).GetModel());
		}
	}
	/* interface OnItemClickListener */
	
	public void SetTableDataSourceProvider(BxTableDataSourceProvider<BxDataSource<BxRssItem>> tableDataSourceProvider) {
		// An old cell adapter is told its data is invalid before it is detached, so anything
		// observing it stops using its rows.
		ListAdapter oldAdapter = getAdapter();
		if (oldAdapter != null && oldAdapter instanceof BxCellAdapter) {
			((BxCellAdapter)oldAdapter).notifyDataSetInvalidated();
		}
		if (getAdapter() != null) {
			setAdapter(null);
		}
		
		// A null provider leaves the list without an adapter, so it shows no rows.
		this.tableDataSourceProvider = tableDataSourceProvider;
		if (tableDataSourceProvider != null) {
			setAdapter(tableDataSourceProvider.GetAdapter());
		} else {
			setAdapter(null);
		}
	}
	
	public BxTableDataSourceProvider<BxDataSource<BxRssItem>> GetTableDataSourceProvider() {
		return tableDataSourceProvider;
	}
}
