package dalbetia.mobile.model;

import android.text.TextUtils;

import dalbetia.mobile.service.BxResourceInformationService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Only GetItem and UpdateDataSource take the lock. The other accessors and the iterator read the
 * items field directly.
 */
public class BxDataSource<I extends BxPersistAware> implements BxPersistAware, Iterable<I> {

	private static final long serialVersionUID = -5345765588216156739L;

	private String title;
	private String url;

    private boolean dirty;

	private Set<BxDataSourceChangedListener> changedListeners = new CopyOnWriteArraySet<BxDataSourceChangedListener>();
	/**
	 * The fair lock hands access to waiting threads in arrival order, so a pending update is not
	 * starved by a run of readers.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
	private final Lock lockToRead = lock.readLock();
	private final Lock lockToWrite = lock.writeLock();

	private volatile List<I> items;
	private int currentItemIndex;
	private I currentItem;


	private BxDataSource(List<I> items, String url) {
		// The caller's list is copied, so later changes to it do not reach this source. A null
		// list gives an empty source.
		this.items = (items != null) ? new LinkedList<I>(items) : new LinkedList<I>();

		this.url = url;

		this.currentItemIndex = 0;

        // The current item is the first element at construction, or null when the list is empty.
        if (this.items.size() > 0)
            this.currentItem = this.items.get(this.currentItemIndex);
	}

    public void UpdateDataSource(final List<I> newItems, final String url){
        this.lockToWrite.lock();
        try {
            // When the contents match, the url is kept and dirty is not set. The next
            // NotifyDataSourceChanged then reports false.
            if (BxCommonUtils.CollectionsEqual(items, newItems))
                return;

            // A new list replaces the old one rather than being changed in place, so a reader
            // that holds or iterates the old list sees it whole.
            final List<I> updatedItems = new LinkedList<I>();

            if (newItems != null)
                updatedItems.addAll(newItems);

            this.items = updatedItems;

            this.url = url;
            dirty = true;
        } finally {
            this.lockToWrite.unlock();
        }
    }

    /**
     * Listeners are notified on every call. The flag tells them whether an update happened since
     * the previous call, and reading it resets it.
     */
    public void NotifyDataSourceChanged(){
        boolean changed = dirty;

        if(dirty)
            dirty = false;

        NotifyChangeListeners(changed);
    }

	/**
	 * EMPTY also covers the state after CleanUp. With a url, staleness comes from the resource
	 * information service. Without one, a non-empty source counts as CURRENT.
	 */
	public BxDataSourceStatus GetStatus() {
		BxDataSourceStatus status;
		if (items == null || items.size() == 0) {
			status = BxDataSourceStatus.EMPTY;
		} else if (!TextUtils.isEmpty(this.url)) {
			BxResourceInformationService resourceInfoService = BxServiceFactory.GetResourceInformationService();
			status = (resourceInfoService.IsResourceExpired(this.url))
							? BxDataSourceStatus.STALE
							: BxDataSourceStatus.CURRENT;
		} else {
			status = BxDataSourceStatus.CURRENT;
		}
		return status;
	}

	/**
	 * An index outside 0..GetCount()-1 throws IndexOutOfBoundsException. LinkedList.get walks the
	 * list, so each lookup costs time linear in the index.
	 */
	public I GetItem(int index) {
        this.lockToRead.lock();
		try {
			return (items != null)
					? items.get(index)
					: null;
		} finally {
            this.lockToRead.unlock();
		}
	}

	public int GetCount() {
		return (items != null)
				? items.size()
				: 0;
	}

	/**
	 * Returns a read-only view of the current list, not a copy; an update replaces the list, so
	 * the view keeps the items it had. After CleanUp it returns null rather than an empty list.
	 */
	public List<I> GetItems() {
		return (items != null)
				? Collections.unmodifiableList(items)
				: null;
	}

	public int IndexOf(I item) {
		return (items != null)
				? items.indexOf(item)
				: -1;
	}

	public I GetCurrentItem() {
		return this.currentItem;
	}

	public String GetUrl() {
		return this.url;
	}

	/**
	 * Sets url for this {@link BxDataSource}.
	 * <p/>
	 * <b>Note:</b> Method does not verify existence of data on this url.
	 */
	public void SetUrl(String url) {
		this.url = url;
	}

	public String GetTitle() {
		return this.title;
	}

	public void SetTitle(String title) {
		this.title = title;
	}

	/**
	 * Listeners are kept in a set, so adding the same listener twice returns false and it is
	 * notified once. The set may change while a notification walks it.
	 */
	public boolean AddChangeListener(BxDataSourceChangedListener listener) {
		if (listener == null)
		{
			throw new IllegalArgumentException("'listener' cannot be NULL.");
		}

		return this.changedListeners.add(listener);
	}

	public boolean RemoveChangeListener(BxDataSourceChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("'listener' cannot be NULL.");
		}

		return this.changedListeners.remove(listener);
	}

	private void NotifyChangeListeners(boolean dirty) {
		// After CleanUp there are no listeners to notify.
		final Set<BxDataSourceChangedListener> listeners = changedListeners;
		if (listeners != null)
			for (BxDataSourceChangedListener listener : listeners)
				listener.OnDataSourceChanged(dirty);
	}

    /**
     * After this, GetCount returns 0, GetStatus returns EMPTY and GetItems returns null.
     */
    public void CleanUp() {
        if (changedListeners != null) {
            changedListeners.clear();
            changedListeners = null;
        }

        this.url = null;
        this.title = null;

        if (items != null)
        {
            items.clear();
            items = null;
        }

        currentItem = null;
    }

    /**
     * The iterator is over the backing list itself, so removing through it removes items from this
     * source.
     */
    public Iterator<I> iterator() {
		return this.items.iterator();
	}


	public static interface BxDataSourceChangedListener {
		public void OnDataSourceChanged(boolean dirty);
	}

	public static class Factory {
		public static <I extends BxPersistAware> BxDataSource<I> CreateDataSource(List<I> itemsSource,
				String urlSource) {
			return new BxDataSource<I>(itemsSource, urlSource);
		}
	}

	public enum BxDataSourceStatus {
		EMPTY("empty"), STALE("stale"), CURRENT("current");

		private final String statusName;

		private BxDataSourceStatus(String statusName) {
			this.statusName = statusName;
		}

		public String GetName() {
			return this.statusName;
		}
	}


}
