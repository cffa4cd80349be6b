/*
 * Parses XML into a property bag using BxManifestHandler, or into an RSS feed using BxRssHandler,
 * from either a string or an input stream. Every method builds a new handler and runs
 * BxXmlSaxParser over the input with it. Once Parse returns, it reads the result from that
 * handler. Only ParsePropertyBag(InputStream) passes an explicit encoding. It takes this from the
 * application context under the key "encoding", falling back to "UTF-8".
 */
package dalbetia.mobile.service;

import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.exception.BxDalbetiaSaxParseException;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.service.xml.BxManifestHandler;
import dalbetia.mobile.service.xml.BxRssHandler;
import dalbetia.mobile.service.xml.BxXmlSaxParser;
import dalbetia.mobile.util.BxLogger;

import java.io.InputStream;

/**
 * A BxDalbetiaSaxParseException is caught and logged, and the method returns null instead of
 * throwing it.
 */
class BxParseServiceImpl extends BxBaseService implements BxParseService {
	private static final String LOG_TAG = "BxParseService";

	public BxParseServiceImpl() {
		super();
	}

	public BxPropertyBag ParsePropertyBag(InputStream inputStream) {
		BxPropertyBag result = null;
		try {
			// The handler collects what the parser finds, so its result is read only after Parse
			// has returned.
			BxManifestHandler parser = new BxManifestHandler();
			String encoding = BxApplicationContext.GetInstance().Get("encoding", "UTF-8");
			BxXmlSaxParser.Parse(inputStream, parser, encoding);

			result = parser.GetPropertyBag();
		} catch (BxDalbetiaSaxParseException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "Cound not parse property pag from input stream.", e);
			}
		}
		return result;
	}

	public BxPropertyBag ParsePropertyBag(String content) {
		BxPropertyBag resultPropertyBag = null;
		try {
			BxManifestHandler parserHandler = new BxManifestHandler();
			// The string is handed over with the CONTENT_STRING_LITERAL flag. The log message
			// below treats it as the XML text itself rather than as a location.
			BxXmlSaxParser.Parse(content, BxXmlSaxParser.CONTENT_STRING_LITERAL, parserHandler);

			resultPropertyBag = parserHandler.GetPropertyBag();
		} catch (BxDalbetiaSaxParseException e) {
			if (BxLogger.IsError()) {
				// The whole input is logged before the exception, so very large documents produce
				// very large log entries.
				BxLogger.error(LOG_TAG, "content == " + content);
				BxLogger.error(LOG_TAG, "Cound not parse parperty bag from XML string literal.", e);
			}
		}
		return resultPropertyBag;
	}

	public BxRssFeed ParseRssFeed(String content) {
		BxRssFeed resultRssFeed = null;
		try {
			BxRssHandler rssParserHandler = new BxRssHandler();
			BxXmlSaxParser.Parse(content, BxXmlSaxParser.CONTENT_STRING_LITERAL, rssParserHandler);

			resultRssFeed = rssParserHandler.GetRssFeed();
		} catch (BxDalbetiaSaxParseException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "Maybe you've used unescaped characters? Like '&' instead of '&amp;'?");
				BxLogger.error(LOG_TAG, "content == " + content);
				BxLogger.error(LOG_TAG, "Cound not parse RssFeed from XML string literal.", e);
			}
		}
		return resultRssFeed;
	}

	public BxRssFeed ParseRssFeed(InputStream inputStream) {
		BxRssFeed resultRssFeed = null;
		try {
			BxRssHandler rssParserHandler = new BxRssHandler();

			// No encoding argument is passed here, unlike in ParsePropertyBag(InputStream), so the
			// application-context "encoding" setting has no effect on RSS streams.
			BxXmlSaxParser.Parse(inputStream, rssParserHandler);
			resultRssFeed = rssParserHandler.GetRssFeed();

		} catch (BxDalbetiaSaxParseException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "Cound not parse RssFeed from input stream.", e);
			}
		}
		return resultRssFeed;
	}

}
