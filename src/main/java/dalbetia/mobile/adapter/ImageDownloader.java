/*
 * Loads images away from the UI thread and delivers each one to an ImageAware target on the UI
 * thread. download records the url as the target's latest request in pending, tells the target it
 * has started, and posts a task to the shared queue. The task fetches a Bitmap, or keeps the
 * exception as its result. The callback then moves to the UI thread and delivers only if pending
 * still maps the target to that same url. Targets are weak keys, so the map alone does not keep a
 * dropped target alive.
 */
package dalbetia.mobile.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads images on one background worker and hands them to their target on the UI thread. A
 * target that was asked for another url meanwhile (a recycled view) gets only the latest one.
 */
public class ImageDownloader {

	public enum Mode {
		/**
		 * Images are loaded through the resource service, with its caches.
		 */
		RESOURCE_SERVICE
	}

	/**
	 * Receives the state of a download; every call comes on the UI thread.
	 */
	public interface ImageAware {
		void downloadStarted();

		void downloadEnded(Bitmap bitmap);

		void downloadFailed(Exception e);
	}

	/**
	 * Static, so every downloader instance posts to the same queue.
	 */
	private static final BackgroundThreadQueue<Object> queue = new BackgroundThreadQueue<Object>();

	private final Map<ImageAware, String> pending = new WeakHashMap<ImageAware, String>();

	private Mode mode = Mode.RESOURCE_SERVICE;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(final String url, final ImageAware target) {
		synchronized (pending) {
			pending.put(target, url);
		}
		target.downloadStarted();

		queue.post(new BackgroundThreadQueue.Task<Object>() {
			private Object result;

			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(url)) {
						throw new IllegalArgumentException("No image url.");
					}
					// Any result that is not a Bitmap becomes an exception, the null of an
					// unhandled mode included, so the callback's cast to Exception always holds.
					result = (mode == Mode.RESOURCE_SERVICE) ? BxServiceFactory.GetResourceService().Get(url, "bitmap", BxResourceService.SCOPE_DATA_SOURCE) : null;
					if (!(result instanceof Bitmap)) {
						throw new IllegalStateException("Could not load image " + url);
					}
				} catch (Exception e) {
					result = e;
				}
			}

			@Override
			public Object getResult() {
				return result;
			}
		}, new BackgroundThreadQueue.Callback<Object>() {
			@Override
			public void callback(final Object result) {
				BxApplication.GetInstance().RunInUIThread(new Runnable() {
					@Override
					public void run() {
						// Checked and removed under the lock, so a result for a url the target has
						// since replaced is dropped silently.
						synchronized (pending) {
							// A target that was bound to another url meanwhile keeps that one.
							if (!TextUtils.equals(url, pending.get(target))) {
								return;
							}
							pending.remove(target);
						}
						if (result instanceof Bitmap) {
							target.downloadEnded((Bitmap) result);
						} else {
							target.downloadFailed((Exception) result);
						}
					}
				});
			}
		});
	}
}
