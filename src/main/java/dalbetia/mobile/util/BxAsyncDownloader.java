/*
 * Fetches image resources one URL at a time on a single background daemon thread, fed by an
 * unbounded queue of URLs. Each result goes to the current listener, which is called on that
 * worker thread and not on the caller's.
 */
package dalbetia.mobile.util;

import android.graphics.drawable.Drawable;

import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BxAsyncDownloader {

	private final BlockingQueue<String> tasks =
			new LinkedBlockingQueue<String>();

	private final BxResourceService rSrv = 
			BxServiceFactory.GetResourceService();

    public interface BxOnDownloadFinishListener {
        public void OnDownloadFinished(Object drawable);
    }

    /**
     * volatile, so a listener set from another thread is seen by the worker at its next download.
     */
    volatile BxOnDownloadFinishListener listener = null;

	public boolean RemoveTask(String url) {
		// Removes only a URL still waiting in the queue; a URL the worker has already taken is
		// fetched anyway.
		return tasks.remove(url);
	}

	public boolean EnqueueNewTask(String url) {
		// The queue is created without a capacity, so offer succeeds unless Integer.MAX_VALUE
		// entries are already waiting.
		return tasks.offer(url);
	}

    public void SetListener(BxOnDownloadFinishListener listener) {
        this.listener = listener;
    }

	public BxAsyncDownloader() {
		// The download loop runs on a worker thread of its own, until that thread is interrupted,
		// so the constructor returns at once.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					String url = null;
					try {
						url = tasks.take();
					} catch (InterruptedException e) {
						break;
					}
					Drawable drw = (Drawable) rSrv.Get(
							url, "image", BxResourceService.SCOPE_DATA_SOURCE);
					// With no listener set, the fetched result is dropped.
					if (listener != null) {
						listener.OnDownloadFinished(drw);
					}
				}
			}
		});
		// Daemon, so this thread does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}
}
