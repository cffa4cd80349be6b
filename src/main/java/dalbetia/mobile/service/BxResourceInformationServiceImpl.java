/*
 * Tracks cache metadata per URL and decides whether cached data for a URL may still be used or
 * must be reloaded. A lazily loaded singleton holds a concurrent map from URL to metadata, filled
 * from the persistence service on first access. The service reads and mutates entries through that
 * map, and after each change it folds the entry's own dirty flag into the singleton's flag. A
 * daemon timer started in PostInitService writes the map back only when that flag is set, and
 * DestroyService stops the timer and does one final write. Expiry is judged by manifest TTL first,
 * then feed TTL, then an expiry time computed from HTTP response headers.
 */
package dalbetia.mobile.service;

import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxManifestDataSource;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.service.BxResourceInformationService.BxPersistedResourceMeta.BxPersistedResourceFeedMeta;
import dalbetia.mobile.service.BxResourceInformationService.BxPersistedResourceMeta.BxPersistedResourceHttpMeta;
import dalbetia.mobile.service.BxResourceInformationService.BxPersistedResourceMeta.BxPersistedResourceManifestMeta;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.HeaderElement;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;

final class BxResourceInformationServiceImpl extends BxBaseService implements BxResourceInformationService {

	private static final String LOG_TAG = "BxResourceInformationService";
	private static final String MAINTAINER_THREAD_NAME = "Resource information maintainer thread";
	/**
	 * Repeat period of the timer in milliseconds; the first run is delayed separately by 60000 ms
	 * in PostInitService.
	 */
	private static final int MAINTAINER_TIME_INTERVAL = 30000; // Every 30 seconds the data will be flushed.
	private Timer resourceMaintainer;
	/**
	 * Set in PostInitService and cleared in DestroyService. Apart from PersistResourceMeta, every
	 * method dereferences it without a null check, so they may only be called between those two.
	 */
	private volatile BxResourcesMetaInformation resources;

	/*
	 * (non-Javadoc)
	 * 
	 * @see dalbetia.mobile.service.BxBaseService#InitService()
	 */
	@Override
	void InitService() {
		// The base initialization runs only while IsInitialized reports false, so a repeated call
		// does nothing.
		if (!this.IsInitialized()) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Initializing service...");
			}
			super.InitService();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dalbetia.mobile.service.BxBaseService#PostInitService()
	 */
	@Override
	void PostInitService() {
		// GetInstance loads the persisted map on its first call only. The loaded contents already
		// match storage, so the flag is cleared to avoid an immediate rewrite.
		this.resources = BxResourcesMetaInformation.GetInstance();
		this.resources.SetDirty(false);
		// A daemon timer thread does not keep the process alive. The task first runs after 60000
		// ms, then every MAINTAINER_TIME_INTERVAL ms.
		this.resourceMaintainer = new Timer(MAINTAINER_THREAD_NAME, true);
		this.resourceMaintainer.schedule(new TimerTask() {
			@Override
			public void run() {
				PersistResourceMeta();
			}
		}, 60000, MAINTAINER_TIME_INTERVAL);
		super.PostInitService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dalbetia.mobile.service.BxBaseService#DestroyService()
	 */
	@Override
	void DestroyService() {
		if (!this.IsDestroyed()) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Destroying service...");
			}
			// The timer is cancelled first so no scheduled write follows. The explicit persist
			// then flushes pending changes before resources is nulled, after which
			// PersistResourceMeta does nothing.
			this.resourceMaintainer.cancel();
			this.resourceMaintainer.purge();
			this.resourceMaintainer = null;
			this.PersistResourceMeta();
			this.resources = null;
			super.DestroyService();
		}
	}

	/**
	 * Persists the resources information.
	 */
	public void PersistResourceMeta() {
		// This null check covers timer runs or calls that happen after DestroyService has cleared
		// resources.
		if (this.resources != null) {
			this.resources.PersistMeta();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#GetCurrentManifestResourcesScope
	 * ()
	 */
	public int GetCurrentManifestResourcesScope() {
		return this.resources.GetManifestResourcesScope();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateManifestResourcesScope
	 * (int)
	 */
	public List<String> UpdateManifestResourcesScope(int newManifestResourcesScope) {
		return this.resources.UpdateManifestResourcesScope(newManifestResourcesScope);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#IsResourceExpired(java.lang
	 * .String)
	 */
	public boolean IsResourceExpired(String url) {
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		return this.IsResourceExpiredInternal(meta);
	}

	/**
	 * Precedence is manifest TTL, then feed TTL, then HTTP expiry. A TTL counts only when
	 * positive, is in minutes, and is measured from the entry's last-modified time. Example: ttl
	 * 15 and last modified at T gives expired once now > T + 900000 ms. A TTL of zero or less
	 * falls through to the next source. A null meta counts as expired. A meta with none of the
	 * three parts returns false.
	 */
	private boolean IsResourceExpiredInternal(BxPersistedResourceMeta meta) {
		boolean isExpired = false;
		if (meta == null) {
			isExpired = true;
		} else {
			BxPersistedResourceManifestMeta manifestMeta = meta.GetManifestMeta();
			if (manifestMeta != null) {
				int ttl = manifestMeta.GetTtl();
				if (ttl > 0) {
					isExpired = System.currentTimeMillis() > (meta.GetLastModifiedMillis() + (ttl * 60 * 1000L));
					return isExpired;
				}
			}
			BxPersistedResourceFeedMeta feedMeta = meta.GetFeedMeta();

			if (!isExpired && feedMeta != null) {
				int ttl = feedMeta.GetTtl();
				if (ttl > 0) {
					isExpired = System.currentTimeMillis() > (meta.GetLastModifiedMillis() + (ttl * 60 * 1000L));
					return isExpired;
				}
			}
			BxPersistedResourceHttpMeta httpMeta = meta.GetHttpMeta();
			if (!isExpired && httpMeta != null) {
				// The HTTP check uses >=, so a resource is already expired at the exact expiry
				// millisecond.
				isExpired = System.currentTimeMillis() >= httpMeta.GetExpiresDateMillis();
			}
		}
		return isExpired;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#IsResourceUpdateable(java.
	 * lang.String, boolean)
	 */
	public boolean IsResourceUpdateable(String url, boolean forceReload) {
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		return IsResourceUpdateableInternal(meta, forceReload);
	}

	/**
	 * The result is the application's network-connected state as reported by BxApplication.
	 */
	private boolean IsResourceUpdateableInternal(BxPersistedResourceMeta meta, boolean forceReload) {
		BxApplication bxApplication = BxApplication.GetInstance();
		return bxApplication.IsNetworkAvailableAndConnected();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#IsResourceValid(java.lang
	 * .String, java.lang.Object, boolean)
	 */
	@Override
	public boolean IsResourceValid(String url, Object data, boolean forceReload) {
		// Outcomes are as follows. Null data gives false. Data with no meta gives true. Data whose
		// meta has scope 0 or below, or that is checked while offline, gives true. Otherwise a
		// force reload or expiry gives false. An unexpired entry with only HTTP meta marked
		// no-cache also gives false. Example: scope 2, online, no force, manifest TTL 15 minutes
		// modified 5 minutes ago gives true.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be NULL or EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		boolean isValid = true;
		if (meta != null || data == null) {
			if (data == null) {
				isValid = false;
			} else if (meta.GetScope() > 0 && this.IsResourceUpdateableInternal(meta, forceReload)) {
				if (!forceReload && !this.IsResourceExpiredInternal(meta)) {
					// The HTTP no-cache flag matters only when neither a manifest TTL nor a feed
					// TTL governs the entry.
					if (meta.GetManifestMeta() == null && meta.GetFeedMeta() == null) {
						BxPersistedResourceHttpMeta httpMeta = meta.GetHttpMeta();
						if (httpMeta != null && httpMeta.IsNoCache()) {
							isValid = false;
						}
					}
				} else {
					isValid = false;
				}
			}
		}
		return isValid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#GetResourceMeta(java.lang
	 * .String)
	 */
	public BxPersistedResourceMeta GetResourceMeta(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		// Each lookup through this method records an access on the entry, so all public queries
		// and updates below touch the access info.
		BxPersistedResourceMeta meta = this.resources.GetMeta(url);
		if (meta != null) {
			meta.UpdateAccessInfo();
		}
		return meta;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#GetProccessedResourceMetaHttpHeaders
	 * (java.lang.String)
	 */
	public Map<String, String> GetProccessedResourceMetaHttpHeaders(String url) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#AddResourceMeta(java.lang
	 * .String, int)
	 */
	public void AddResourceMeta(String url, int scope) {
		// The underlying put replaces any existing entry for the URL and marks the store dirty.
		AddResourceMetaInternal(url, new BxPersistedResourceMeta(scope));
	}

	private void AddResourceMetaInternal(String url, BxPersistedResourceMeta meta) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		if (meta == null) {
			throw new IllegalArgumentException("'meta' cannot be NULL.");
		}
		this.resources.AddMeta(url, meta);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMeta(java.
	 * lang.String)
	 */
	public void UpdateResourceMeta(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		if (meta != null) {
			// Re-applies the entry's own scope through the three-argument overload without
			// touching the last-modified date. An unknown URL is ignored here, not created.
			this.UpdateResourceMeta(url, meta.GetScope());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMeta(java.
	 * lang.String, int)
	 */
	public void UpdateResourceMeta(String url, int scope) {
		this.UpdateResourceMeta(url, scope, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMeta(java.
	 * lang.String, int, boolean)
	 */
	public void UpdateResourceMeta(String url, int scope, boolean modified) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		if (meta != null) {
			// For a new URL the entry is created with the given scope and the modified flag has no
			// effect. For an existing one the entry's dirty flag must be read into the store flag
			// before it is reset, or the change would not be written by the timer.
			meta.AddScope(scope);
			if (modified) {
				meta.UpdateLastModifiedDate();
			}
			this.resources.SetDirty(this.resources.IsDirty() || meta.IsDirty());
			meta.ResetDirtyFlag();
		} else {
			this.AddResourceMeta(url, scope);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMetaHttpHeaders
	 * (java.lang.String, java.util.Map)
	 */
	public void UpdateResourceMetaHttpHeaders(String url, Map<String, String> responseHeaderParams) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);

		if (meta == null) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG,
						"Trying to add HTTP meta infor to a resource that is not present as meta information: " + url);
			}
		}
		else {
			if (responseHeaderParams == null) {
				// Null headers drop any previous HTTP meta for the entry.
				meta.SetHttpMeta(null);
				this.resources.SetDirty(this.resources.IsDirty() || meta.IsDirty());
				meta.ResetDirtyFlag();
			} else {
				// Parse HTTP header params and build the persisted header info from them
				String eTag = null;
				long age = -1;
				long maxAge = -1;
				long sMaxAge = -1;
				Date responseDate = null;
				Date lastModifiedDate = null;
				Date expiresDate = null;
				boolean noCache = false;
				
				// Empty names and empty or blank values are skipped, and names are trimmed.
				// BasicHeader.getElements splits a value on commas into elements that carry a name
				// and an optional value. Unparsable numbers or dates are ignored, leaving that
				// field at its -1 or null default.
				for (String headerName : responseHeaderParams.keySet()) {
					if (!TextUtils.isEmpty(headerName)) {
						String trimmedName = BxCommonUtils.SafeTrimString(headerName); 
						String headerValue = BxCommonUtils.SafeTrimString(responseHeaderParams.get(headerName));
						if (!TextUtils.isEmpty(headerValue)) {
							BasicHeader header = new BasicHeader(trimmedName, headerValue);
							HeaderElement[] headerElements = header.getElements();

							if ("Age".equalsIgnoreCase(header.getName())) {
								for (HeaderElement currentElement : headerElements) {
									try {
										// The first element that parses as an integer wins. For
										// example, "Age: 120" gives age 120.
										age = Integer.parseInt(currentElement.getName());
										break;
									} catch (NumberFormatException ex) {
									}
								}
							} else if ("Cache-Control".equalsIgnoreCase(header.getName())) {
								for (HeaderElement currentElement : headerElements) {
									// Example: "Cache-Control: max-age=600, no-cache" sets maxAge
									// to 600 and noCache to true. must-revalidate is treated the
									// same as no-cache here.
									if ("no-cache".equalsIgnoreCase(currentElement.getName()) || "must-revalidate".equalsIgnoreCase(currentElement.getName())) {
										noCache = true;
									} else if ("max-age".equalsIgnoreCase(currentElement.getName())) {
										try {
											maxAge = Integer.parseInt(currentElement.getValue());
										} catch (NumberFormatException ex) {
										}
									} else if ("s-maxage".equalsIgnoreCase(currentElement.getName())) {
										try {
											sMaxAge = Integer.parseInt(currentElement.getValue());
										} catch (NumberFormatException ex) {
										}
									}
								}
							} else if ("Date".equalsIgnoreCase(header.getName())) {
								try {
									responseDate = DateUtils.parseDate(header.getValue());
								} catch (Exception ex) {
								}
							} else if ("ETag".equalsIgnoreCase(header.getName())) {
								// The raw value is kept, including any quotes or weak prefix.
								eTag = header.getValue();
							} else if ("Expires".equalsIgnoreCase(header.getName())) {
								try {
									expiresDate = DateUtils.parseDate(header.getValue());
								} catch (Exception ex) {
								}
							} else if ("Last-Modified".equalsIgnoreCase(header.getName())) {
								try {
									lastModifiedDate = DateUtils.parseDate(header.getValue());
								} catch (Exception ex) {
								}
							} else if ("Pragma".equalsIgnoreCase(header.getName())) {
								for (HeaderElement currentElement : headerElements) {
									if ("no-cache".equalsIgnoreCase(currentElement.getName())) {
										noCache = true;
										break;
									}
								}
							}
						}
					}
				}
				// Store the parsed headers
				BxPersistedResourceHttpMeta httpMeta = BuildHttpMetaInformation(eTag, age, maxAge, sMaxAge, responseDate, lastModifiedDate, expiresDate, noCache);
				// BuildHttpMetaInformation returns null when no recognised header was found, so
				// this also clears older HTTP meta in that case.
				meta.SetHttpMeta(httpMeta);
				this.resources.SetDirty(this.resources.IsDirty() || meta.IsDirty());
				meta.ResetDirtyFlag();
			}
		}
	}

	private BxPersistedResourceHttpMeta BuildHttpMetaInformation(String eTag, long age, long maxAge, long sMaxAge, Date responseDate, Date lastModifiedDate, Date expiresDate, boolean noCache) {
		BxPersistedResourceHttpMeta result = null;
		// Returns null unless at least one header field was captured. A missing Date header falls
		// back to the current time as the base for every computed expiry.
		if (age != -1 || maxAge != -1 || sMaxAge != -1 || !TextUtils.isEmpty(eTag) || responseDate != null || expiresDate != null || lastModifiedDate != null || noCache) {
			result = new BxPersistedResourceHttpMeta();
			if (responseDate == null) {
				responseDate = new Date(System.currentTimeMillis());
			}
			result.SetResponseDateMillis(responseDate.getTime());
			if (lastModifiedDate != null) {
				result.SetLastModifiedDateMillis(lastModifiedDate.getTime());
			}
			long expiresDateInMillis = 0;
			// A max-age or s-maxage without an Age header is counted from age 0.
			if (age == -1 && (maxAge > 0 || sMaxAge > 0)) {
				age = 0;
			}
			// A zero max-age or s-maxage forces no-cache even without a no-cache directive.
			if (sMaxAge == 0 || maxAge == 0) {
				noCache = true;
			}
			// When both are positive the smaller one applies; otherwise the positive one does.
			// Example: maxAge 3600, sMaxAge 600 and age 100 give effective 600, so expiry =
			// response date + 500000 ms.
			if (age >= 0 && (maxAge > 0 || sMaxAge > 0)) {
				long effectiveMaxAge;

				if (maxAge > 0 && sMaxAge > 0) {
					effectiveMaxAge = Math.min(maxAge, sMaxAge);
				} else {
					effectiveMaxAge = Math.max(maxAge, sMaxAge);
				}
				long ageDifferenceInMillis = (effectiveMaxAge - age) * 1000;
				expiresDateInMillis = responseDate.getTime() + ageDifferenceInMillis;
			}
			// The Expires header is used only when max-age produced no positive expiry.
			if (expiresDateInMillis <= 0 && expiresDate != null) {
				expiresDateInMillis = expiresDate.getTime();
			}
			// Example: a 5-day gap between Date and Last-Modified gives a 12-hour lifetime, while
			// a 20-day gap gives 2 days, which is capped to 24 hours.
			if (expiresDateInMillis <= 0 && lastModifiedDate != null) {
				// The cache lifetime is 10% of the interval between the Date: header
				// and the Last-Modified: header, capped at one day
				long lifeTime = Math.round(Math.abs(responseDate.getTime() - lastModifiedDate.getTime()) * 0.1);
				long DAY_IN_MILLIS = 24 * 60 * 60 * 1000; // 24h
				if (lifeTime > DAY_IN_MILLIS) {
					lifeTime = DAY_IN_MILLIS;
				}
				expiresDateInMillis = responseDate.getTime() + lifeTime;
			}
			// Reached when no freshness source yielded a positive time, for example with only an
			// ETag or only no-cache present.
			if (expiresDateInMillis <= 0) {
				// As last resort we set the expires to one day after the response date.
				long DAY_IN_MILLIS = 24 * 60 * 60 * 1000; // 24 h
				expiresDateInMillis = responseDate.getTime() + DAY_IN_MILLIS;
			}
			result.SetExpiresDateMillis(expiresDateInMillis);
			result.SetEtag(eTag);
			result.SetNoCache(noCache);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMetaFeed(java
	 * .lang.String, dalbetia.mobile.model.rss.BxRssFeed)
	 */
	public void UpdateResourceMetaFeed(String url, BxRssFeed feed) {
		// Only existing entries are updated; an unknown URL is ignored without a warning. An
		// existing feed meta object is reused, and its TTL is read as minutes by the expiry check.
		// A null feed removes the feed meta.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		if (meta != null) {
			if (feed == null) {
				meta.SetFeedMeta(null);
			} else {
				BxPersistedResourceFeedMeta feedMeta = meta.GetFeedMeta();
				if (feedMeta == null) {
					feedMeta = new BxPersistedResourceFeedMeta();
				}
				feedMeta.SetTtl(feed.GetTTL());
				meta.SetFeedMeta(feedMeta);
			}
			this.resources.SetDirty(this.resources.IsDirty() || meta.IsDirty());
			meta.ResetDirtyFlag();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#UpdateResourceMetaManifestDataSource
	 * (java.lang.String, dalbetia.mobile.model.BxManifestDataSource)
	 */
	public void UpdateResourceMetaManifestDataSource(String url, BxManifestDataSource manifestDataSource) {
		// This mirrors UpdateResourceMetaFeed for manifest TTL, which takes precedence over feed
		// TTL in the expiry check.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		BxPersistedResourceMeta meta = this.GetResourceMeta(url);
		if (meta != null) {
			if (manifestDataSource == null) {
				meta.SetManifestMeta(null);
			} else {
				BxPersistedResourceManifestMeta manifestMeta = meta.GetManifestMeta();
				if (manifestMeta == null) {
					manifestMeta = new BxPersistedResourceManifestMeta();
				}
				manifestMeta.SetTtl(manifestDataSource.GetTtl());
				meta.SetManifestMeta(manifestMeta);
			}
			this.resources.SetDirty(this.resources.IsDirty() || meta.IsDirty());
			meta.ResetDirtyFlag();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * dalbetia.mobile.service.BxResourceInformationService#RemoveResourceMeta(java.lang
	 * .String)
	 */
	public void RemoveResourceMeta(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be EMPTY.");
		}
		// The store is marked dirty only if an entry was actually removed.
		this.resources.RemoveMeta(url);
	}

	/**
	 * Handles persistence of the resource information.
	 */
	private static class BxResourceMetaPersiter {

		private static final String META_INFO_INDENTIFIER = "urn:merlin:persisted:resources:meta:information";
		private static final String LOG_TAG = "BxResourceMetaPersiter";

		/**
		 * Persists the resource meta information.
		 * 
		 * @param resources The data to include into persistence.
		 */
		@SuppressWarnings("unchecked")
		public static void Store(Map<String, BxPersistedResourceMeta> resources) {
			if (resources == null) {
				throw new IllegalArgumentException("'map' cannot be NULL.");
			}
			BxPersistenceService persistenceService = BxServiceFactory.GetPersistenceService();
			long startTimestamp = System.currentTimeMillis();
			// The live map passed in is stored as it is, and the count and elapsed time are logged
			// afterwards.
			persistenceService.Store(META_INFO_INDENTIFIER, resources, "literal");
			long timeTaken = System.currentTimeMillis() - startTimestamp;
			if (BxLogger.IsInfo()) {
				String info = String.format(Locale.US,
						"Persisted resources meta information with '%d' entries persisted in '%d' ms.",
						resources.size(), timeTaken);
				BxLogger.info(LOG_TAG, info);
			}
		}

		/**
		 * Loads the persisted resource meta information.
		 * 
		 * @return A loaded map with the persisted resource meta information.
		 */
		@SuppressWarnings("unchecked")
		public static Map<String, BxPersistedResourceMeta> Load() {
			BxPersistenceService persistenceService = BxServiceFactory.GetPersistenceService();
			long startTimestamp = System.currentTimeMillis();
			Map<String, BxPersistedResourceMeta> loadedResources = (Map<String, BxPersistedResourceMeta>) persistenceService.Load(META_INFO_INDENTIFIER, "literal");
			long timeTaken = System.currentTimeMillis() - startTimestamp;
			if (loadedResources == null) {
				if (BxLogger.IsInfo()) {
					BxLogger.info(LOG_TAG, "No resource meta information found. Creating an empty instance.");
				}
				loadedResources = new ConcurrentHashMap<String, BxPersistedResourceMeta>();
			}
			if (BxLogger.IsInfo()) {
				String info = String.format(Locale.US,
						"Persisted resources meta information with '%d' entries loaded in '%d' ms.",
						loadedResources.size(), timeTaken);
				BxLogger.info(LOG_TAG, info);
			}
			return loadedResources;
		}
	}

	// Lazily loaded singleton using double-checked locking.
	private static class BxResourcesMetaInformation {

		private static volatile BxResourcesMetaInformation instance;
		private static final Object INSTANCE_LOCKER = new Object();
		/**
		 * The map is concurrent, but single operations on it are also taken under locker together
		 * with manifestResourcesScope. The dirty flag is volatile and is read without the lock.
		 */
		private final ConcurrentMap<String, BxPersistedResourceMeta> resources;
		private final Object locker = new Object();
		private int manifestResourcesScope;
		private volatile boolean dirty;

		private BxResourcesMetaInformation(Map<String, BxPersistedResourceMeta> loadedPersistentData) {
			if (loadedPersistentData == null) {
				throw new IllegalArgumentException("'map' cannot be NULL.");
			} else {
				// Copying into a new ConcurrentHashMap makes the working map concurrent whatever
				// map type Load returned.
				this.resources = new ConcurrentHashMap<String, BxPersistedResourceMeta>(loadedPersistentData);
				// The starting value is -1 and can only move lower, so the initial scope is -1
				// unless an entry has a lower one. Example: scopes {3, 0, -2, -5} give -5.
				int lowestScope = -1;
				for (BxPersistedResourceMeta currMeta : this.resources.values()) {
					// The lowest scope is the newest manifest's.
					if (lowestScope > currMeta.GetScope()) {
						lowestScope = currMeta.GetScope();
					}
				}
				this.manifestResourcesScope = lowestScope;
			}
		}

		/**
		 * Access the singleton instance. Implements lazy-load and double-lock safe method.
		 * 
		 * @return The singleton instance.
		 */
		public static BxResourcesMetaInformation GetInstance() {
			// The instance field is volatile, so a thread skipping the lock still sees a fully
			// constructed object. Loading from persistence happens once, under INSTANCE_LOCKER.
			if (instance == null) {
				synchronized (INSTANCE_LOCKER) {
					if (instance == null) {
						Map<String, BxPersistedResourceMeta> loadedPersistentResources = BxResourceMetaPersiter.Load();
						instance = new BxResourcesMetaInformation(loadedPersistentResources);
					}
				}
			}
			return instance;
		}

		public int GetManifestResourcesScope() {
			synchronized (this.locker) {
				return this.manifestResourcesScope;
			}
		}

		public List<String> UpdateManifestResourcesScope(int newManifestResourcesScope) {
			// Manifest scopes must be negative, and a lower value is newer. An equal value changes
			// nothing and a higher one only logs a warning; both return an empty list.
			if (newManifestResourcesScope >= 0) {
				throw new IllegalArgumentException("'manifestResourcesScope' must be a negative number.");
			}
			List<String> oldManifestResources = new LinkedList<String>();
			synchronized (this.locker) {
				if (this.manifestResourcesScope < newManifestResourcesScope) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "New manifest scope is bigger then the current one!");
					}
				} else if (this.manifestResourcesScope > newManifestResourcesScope) {
					// Marked dirty, never cleared here, so changes not yet stored are still
					// persisted.
					this.SetDirty(true);
					this.manifestResourcesScope = newManifestResourcesScope;
					if (BxLogger.IsInfo()) {
						BxLogger.info(LOG_TAG, "New manifest scope set to: " + newManifestResourcesScope);
					}
					Set<String> keySet = this.resources.keySet();
					// Every entry with a nonzero scope above the new value is returned. Example:
					// going from -2 to -3 returns entries with scope -2 and every positive-scope
					// entry, but never those with scope 0.
					for (String currUrl : keySet) {
						BxPersistedResourceMeta currMeta = this.resources.get(currUrl);
						if (currMeta.GetScope() != 0) { // Skip resources with scope 0
							if (currMeta.GetScope() > this.manifestResourcesScope) {
								oldManifestResources.add(currUrl);
							}
						}
					}
				}
			}
			return oldManifestResources;
		}

		public Map<String, BxPersistedResourceMeta> GetResouces() {
			synchronized (this.locker) {
				// The wrapper blocks writes through it but still reflects later changes to the
				// map.
				return Collections.unmodifiableMap(this.resources);
			}
		}

		public BxPersistedResourceMeta GetMeta(String url) {
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("'url' cannot be empty.");
			} else {
				synchronized (this.locker) {
					return this.resources.get(url);
				}
			}
		}

		public void AddMeta(String url, BxPersistedResourceMeta meta) {
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("'url' cannot be empty.");
			} else if (meta == null) {
				throw new IllegalArgumentException("'meta' cannot be NULL.");
			} else {
				synchronized (this.locker) {
					this.resources.put(url, meta);
					this.SetDirty(true);
				}
			}
		}

		public void RemoveMeta(String url) {
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("'url' cannot be empty.");
			} else {
				synchronized (this.locker) {
					if (this.resources.remove(url) != null) {
						this.SetDirty(true);
					}
				}
			}
		}

		public boolean IsDirty() {
			return this.dirty;
		}

		public void SetDirty(boolean dirty) {
			this.dirty = dirty;
		}

		/**
		 * The flag is checked once without the lock and again inside it, so that two runs cannot
		 * both store. Clearing it before Store means a caller that flags a change during the write
		 * keeps it flagged for the next timer run.
		 */
		public void PersistMeta() {
			if (this.dirty) {
				synchronized (this.locker) {
					if (this.dirty) {
						this.SetDirty(false);
						BxResourceMetaPersiter.Store(this.resources);
					}
				}
			}
		}
	}
}
