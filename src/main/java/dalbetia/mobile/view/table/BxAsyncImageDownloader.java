/*
 * Loads a thumbnail and an optional highlight image in the background for list-cell ImageViews,
 * keyed by view id. Put records the latest item for each view id in a concurrent map and queues a
 * BitmapLoader only when that item differs from the one already pending. The loader claims its
 * entry, waits, fetches drawables through the resource service, and shows them only if no newer
 * item was put for the same view meanwhile. The images are shown either by the optional
 * BxViewUpdater or by a runnable posted to the view.
 */
package dalbetia.mobile.view.table;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 * Table view cell image asynch downloader impl.
 * 
 */
public class BxAsyncImageDownloader {

	private final BxResourceService resourceService;

	private final BxTaskService taskService;

	/**
	 * Runs as a task on the task service and can also run as a Runnable. Soft references keep a
	 * queued loader from holding the view, item or updater in memory.
	 */
	private class BitmapLoader implements BxTaskService.BxTask<Void, Void>, Runnable {

		private final SoftReference<ImageView> view;

		private final SoftReference<BxRssItem> item;

		private final SoftReference<BxViewUpdater> viewUpdater;

		/**
		 * Written on the worker thread and read later by the runnable posted to the view. It stays
		 * null when the item has no usable normal image URL.
		 */
		private SoftReference<Drawable> normalDrawable;

		private SoftReference<Drawable> hiDrawable;

		/**
		 * 
		 * @param imageView
		 *            an image view.
		 * @param item
		 *            a data item associated with the image.
		 * @param viewUpdater
		 *            an optional view updater, may be null.
		 * 
		 */
		public BitmapLoader(ImageView imageView, BxRssItem item, BxViewUpdater viewUpdater) {
			view = new SoftReference<ImageView>(imageView);
			this.item = new SoftReference<BxRssItem>(item);
			if (viewUpdater != null) {
				this.viewUpdater = new SoftReference<BxViewUpdater>(viewUpdater);
			} else {
				// A null updater makes Execute fall back to posting its own runnable to the view.
				this.viewUpdater = null;
			}
		}

		@Override
		public void run() {
			Execute((Void[]) null);
		}

		@Override
		public Void Execute(Void... param) {
			ImageView view = this.view.get();
			BxRssItem item = this.item.get();
			if ((view != null) && (item != null)) {
				// The two-argument remove succeeds only while this id still maps to this exact
				// item. If a later Put replaced it, this stale loader does nothing. Removing the
				// entry also lets a later Put of the same item queue a new load.
				if (map.remove(view.getId(), item)) {
					try {
						// The 500 ms pause gives a fast-scrolling list time to reuse the view for
						// another item before anything is downloaded.
						Thread.sleep(500);
					} catch (Exception e) {
						if (map.containsKey(view.getId())) {
							// an attempt to reuse view appeared
							// while waiting. So, cancel image download and
							// show.
							return null;
						}
					}
					// download and save a bitmap in cache synchronizing loading
					// process.
					String normalUrl = GetCellNormalImageUrl(item);
					String hiUrl = GetCellHighlightImageUrl(item);
					// Without a normal URL nothing is downloaded or shown, even when a highlight
					// URL exists.
					if ((normalUrl != null) && (normalUrl.length() > 0)) {
						normalDrawable = new SoftReference<Drawable>((Drawable) resourceService.Get(normalUrl,
								"image", BxResourceService.SCOPE_DATA_SOURCE));
						if ((hiUrl != null) && (hiUrl.length() > 0)) {
							// download and precache an another image if presents
							hiDrawable = new SoftReference<Drawable>((Drawable) resourceService.Get(hiUrl,
									"image", BxResourceService.SCOPE_DATA_SOURCE));
						}
						boolean show = false;
						if (!map.containsKey(view.getId())) {
							// show only if no other data item has been queued
							// for this view while downloading.
							show = true;
						}
						if (show) {
							// A live updater takes over display and the method returns. If the
							// updater was collected, control falls through to posting.
							if (viewUpdater != null) {
								BxViewUpdater updater = viewUpdater.get();
								if (updater != null) {
									// The list always has two elements, normal first and highlight
									// second, and either may be null.
									updater.UpdateView(view,
											item,
											Arrays.asList(new Drawable[] {
													normalDrawable != null ? normalDrawable.get() : null,
													hiDrawable != null ? hiDrawable.get() : null }));
									return null;
								}
							}

							// Posting moves the drawable change onto the view's UI thread.
							view.post(new Runnable() {

								@Override
								public void run() {

									Drawable normalDrawable = BitmapLoader.this.normalDrawable.get();
									Drawable hiDrawable = null;
									if (BitmapLoader.this.hiDrawable != null) {
										hiDrawable = BitmapLoader.this.hiDrawable.get();
									}
									// If both drawables were collected before this ran, the view
									// keeps its current image.
									if ((normalDrawable != null) || (hiDrawable != null)) {
										Drawable imgDrawable = view.getDrawable();
										// Detaching the old drawable and clearing its callback
										// stops it from keeping a reference back to this view.
										view.setImageDrawable(null);
										if (imgDrawable != null) {
											imgDrawable.setCallback(null);
										}
										imgDrawable = normalDrawable;
										if (hiDrawable != null) {
											imgDrawable = new StateListDrawable();
											((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_selected },
													hiDrawable);
											((StateListDrawable) imgDrawable).addState(new int[] { android.R.attr.state_pressed },
													hiDrawable);
											// Last, since the empty state set matches every state.
											((StateListDrawable) imgDrawable).addState(new int[] {}, normalDrawable);
										}

										view.setImageDrawable(imgDrawable);
									}
								}
							});
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Maps a view id to the item last put for that view. An entry's presence means a newer load is
	 * still pending for that view.
	 */
	private final ConcurrentMap<Integer, BxRssItem> map = new ConcurrentHashMap<Integer, BxRssItem>();

	public void Put(final ImageView imageView, BxRssItem meta, BxViewUpdater viewUpdater) {
		// Views that share an id also share one entry, so the later Put wins.
		BxRssItem oldValue = map.put(imageView.getId(), meta);
		// Putting item A twice before its loader claims the entry queues only one task, because
		// the old value equals the new one.
		if (oldValue == null || !oldValue.equals(meta)) {
			taskService.EnqueueTask(new BitmapLoader(imageView, meta, viewUpdater), BxTaskService.PRIORITY_NORMAL);
		}
	}

	public BxAsyncImageDownloader() {
		this.resourceService = BxServiceFactory.GetResourceService();
		this.taskService = BxServiceFactory.GetTaskService();
	}

	/**
	 * Returns null when the item has no thumbnail.
	 */
	private String GetCellNormalImageUrl(BxRssItem dataItem) {
		String imageUrl = null;
		BxRssItem.BxRssMediaItem thumbnail = dataItem.GetThumbnail();
		if (thumbnail != null) {
			imageUrl = thumbnail.GetUrl();
		}
		return imageUrl;
	}

	private String GetCellHighlightImageUrl(BxRssItem dataItem) {
		String imageHiUrl = null;
		// A highlight URL exists only for clickable media thumbnails. Any other thumbnail type
		// gives null.
		if (dataItem.GetThumbnail() instanceof BxRssItem.BxRssClickableMediaItem) {
			BxRssItem.BxRssClickableMediaItem thumbnail = ((BxRssItem.BxRssClickableMediaItem) dataItem.GetThumbnail());
			if (thumbnail != null) {
				imageHiUrl = thumbnail.GetSelectedUrl();
			}
		}
		return imageHiUrl;
	}

	/**
	 * Receives the view, the item and the two-element drawable list in place of the default posted
	 * update.
	 */
	public interface BxViewUpdater {

		<T> void UpdateView(View itemView, BxRssItem item, List<T> images);

	}
}
