/*
 * Declares the operations that turn XML, given as a string or an input stream, into either a
 * property bag or an RSS feed.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.rss.BxRssFeed;

import java.io.InputStream;

public interface BxParseService {
	public BxPropertyBag ParsePropertyBag(String content);

	public BxPropertyBag ParsePropertyBag(InputStream inputStream);

	public BxRssFeed ParseRssFeed(String content);

	public BxRssFeed ParseRssFeed(InputStream inputStream);
}
