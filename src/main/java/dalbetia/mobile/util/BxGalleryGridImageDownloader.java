/*
 * Fetches images for grid positions on a fixed pool of two threads shared by every instance, so at
 * most two fetches run at once across all instances. Each result is reported to the listener
 * together with its URL and position, on a pool thread, so the receiver can match it to its cell.
 */
package dalbetia.mobile.util;

import android.graphics.drawable.Drawable;

import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BxGalleryGridImageDownloader {

	public interface Listener {
		public void onImageDownloaded(Drawable picture, String url, int position);
	}

	private static final int nThreads = 2;
	/**
	 * static, so the pool is created once when the class loads and is shared.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(nThreads);

	private BxResourceService rService = BxServiceFactory.GetResourceService();
	private Listener listener = null;
	
	public void addTask(final String url, final int position) {
		pool.execute(new Runnable() {
			public void run() {
				Drawable drawable = (Drawable) rService.Get(url, "image", BxResourceService.SCOPE_DATA_SOURCE);
				// Read when the task runs, so a listener set after addTask still gets the result;
				// with none set, the image is dropped.
				if(listener != null) {
					listener.onImageDownloaded(drawable, url, position);
				}
				Thread.yield();
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
