package dalbetia.mobile.view.table;

/**
 * Reflects async image downloading strategy.
 * 
 */
public interface BxCreateAsyncImageDownloader {

	/**
	 * Creates and returns new AsyncImageDownloader instance.
	 * 
	 * @return new AsyncImageDownloader instance
	 */
	BxAsyncImageDownloader CreateAsyncImageDownloader();

}
