/*
 * Declares a cache of objects keyed by URL strings, with lookup, presence checks, storing, single
 * and full removal, and counting.
 */
package dalbetia.mobile.service;

public interface BxCacheService {
	int Count();

	Object Get(String url);

	boolean IsCached(String url);

	void Remove(String url);

	void RemoveAll();

	void Set(String url, Object value);
}
