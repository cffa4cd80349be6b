package dalbetia.mobile.view.table;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.util.BxLogger;

/**
 * 
 * An abstract base class used as base class for new cell adapters.
 *
 * @param <I>
 *            the item type
 */
public abstract class BxBaseCellAdapter<I extends BxPersistAware>
		extends
			BaseAdapter
		implements
			BxDataSource.BxDataSourceChangedListener {

	private static final String LOG_TAG = "BxBaseCellAdapter";

	private BxDataSource<I> model;

	private volatile Runnable updateRunnable;
	
	private final Object locker = new Object();

	/**
	 * 
	 * @param model
	 *            a data source
	 */
	protected BxBaseCellAdapter(BxDataSource<I> model) {
		if (model == null) {
			BxLogger.warn(LOG_TAG, "'model' is NULL.");
		}
		SetModel(model);
	}

	@Override
	public int getCount() {
		// A null model counts as zero rows, which keeps the adapter usable after invalidation.
		return model != null ? model.GetCount() : 0;
	}

	@Override
	public I getItem(int position) {
		return GetModel().GetItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a data source
	 * 
	 * @return returns a data source
	 */
	protected BxDataSource<I> GetModel() {
		return model;
	}

	/**
	 * Sets a data source
	 * 
	 * @param model
	 *            a data source
	 */
	protected void SetModel(BxDataSource<I> model) {
		// Stops listening to the old model before switching, so the old model's changes no longer
		// reach this adapter.
		if (this.model != null) {
			this.model.RemoveChangeListener(this);
		}
		this.model = model;
		notifyDataSetChanged();
		if (this.model != null) {
			this.model.AddChangeListener(this);
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		// Invalidation cleans up and drops the model; after this the adapter reports zero rows
		// until SetModel is called again.
		if (model != null) {
			model.CleanUp();
			model = null;
			updateRunnable = null;
		}
	}

	@Override
	public void OnDataSourceChanged(boolean changed) {
		if (changed) {
			// One runnable is created lazily and reused for every change notification, each time
			// queued on the UI thread.
			// Read once, since invalidation may clear the field meanwhile.
			Runnable runnable = updateRunnable;
			if (runnable == null) {
				synchronized (locker) {
					runnable = updateRunnable = new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					};
				}
			}
			// schedule to UI thread execution queue.
			BxApplication.GetInstance().RunInUIThread(runnable);
		}
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
}
