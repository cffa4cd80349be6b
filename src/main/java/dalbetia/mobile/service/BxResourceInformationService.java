/*
 * Declares a service contract for per-URL resource metadata and the serializable record it works
 * with. BxPersistedResourceMeta holds a scope, creation, access and modification times, an access
 * count, and optional HTTP, feed and manifest sub-records. Its mutators are package-private, so
 * only code in this package can change a record; other code reads it through getters. A transient
 * dirty flag is raised by those mutators, reported by IsDirty and cleared by ResetDirtyFlag.
 * equals and hashCode cover every persisted field, and each toString prints fields only when debug
 * logging is on.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.BxManifestDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.util.BxLogger;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface BxResourceInformationService {

	void AddResourceMeta(String url, int scope);

	int GetCurrentManifestResourcesScope();

	Map<String, String> GetProccessedResourceMetaHttpHeaders(String url);

	BxPersistedResourceMeta GetResourceMeta(String url);

	void RemoveResourceMeta(String url);

	void PersistResourceMeta();

	boolean IsResourceUpdateable(String url, boolean method);

	boolean IsResourceValid(String url, Object regularExpressionOrFeedFile, boolean checkTtl);

	boolean IsResourceExpired(String url);

	List<String> UpdateManifestResourcesScope(int scope);

	void UpdateResourceMeta(String resourceUrl);

	void UpdateResourceMeta(String resourceUrl, int scope);

	void UpdateResourceMeta(String resourceUrl, int scope, boolean updateAccessInfo);

	void UpdateResourceMetaHttpHeaders(String resourceUrl, Map<String, String> requestHeaders);

	void UpdateResourceMetaManifestDataSource(String resourceUrl, BxManifestDataSource dataSource);

	void UpdateResourceMetaFeed(String resourceUrl, BxRssFeed dataSource);

	/**
	 * Mutable metadata record for one resource; the sub-records start null and are attached
	 * through the setters below.
	 */
	public static class BxPersistedResourceMeta implements BxPersistAware {

		/**
		 * Serialization identifier; changing it makes instances written under the old value
		 * unreadable by Java serialization.
		 */
		private static final long serialVersionUID = -4822440792055148812L;

		/**
		 * A positive value grows as a product of factors through AddScope, while a zero or
		 * negative value is a single replacement value.
		 */
		private int scope;

		/**
		 * Epoch milliseconds fixed at construction; it is the only field that can never change
		 * after that.
		 */
		private final long dateAdded;

		private long dateLastAccessed;

		/**
		 * Starts at 1, because the constructor records one access, and grows by one on each
		 * UpdateAccessInfo call.
		 */
		private int accessCount;

		private BxPersistedResourceHttpMeta httpMeta;

		private BxPersistedResourceFeedMeta feedMeta;

		private BxPersistedResourceManifestMeta manifestMeta;

		private long lastModifiedDate;

		/**
		 * Transient, so it is not serialized and reads back as false after deserialization;
		 * volatile, so a flag set on one thread is visible to another calling IsDirty.
		 */
		private transient volatile boolean dirty = false;

		/**
		 * Running UpdateAccessInfo and UpdateLastModifiedDate here means a new record is already
		 * dirty, with accessCount 1 and the access and modification times both set to the current
		 * clock.
		 */
		public BxPersistedResourceMeta(final int scope, final long dateAdded) {
			this.scope = scope;
			this.dateAdded = dateAdded;
			UpdateAccessInfo();
			UpdateLastModifiedDate();
		}

		public BxPersistedResourceMeta(final int scope) {
			// Uses the current clock as the creation time.
			this(scope, System.currentTimeMillis());
		}

		public int GetScope() {
			return scope;
		}

		public long GetDateAddedMillis() {
			return dateAdded;
		}

		public Date GetDateAdded() {
			return new Date(dateAdded);
		}

		public long GetDateLastAccessedMillis() {
			return dateLastAccessed;
		}

		public long GetLastModifiedMillis() {
			return lastModifiedDate;
		}

		public Date GetLastModifiedDate() {
			return new Date(lastModifiedDate);
		}

		private void UpdateLastAccessedTimestamp() {
			dateLastAccessed = System.currentTimeMillis();
			dirty = true;
		}

		public Date GetDateLastAccessed() {
			return new Date(dateLastAccessed);
		}

		public int GetAccessCount() {
			return accessCount;
		}

		private void IncAccessCount() {
			accessCount++;
			dirty = true;
		}

		/**
		 * Records one access: the access time becomes now, the count rises by one, and the record
		 * is marked dirty.
		 */
		void UpdateAccessInfo() {
			UpdateLastAccessedTimestamp();
			IncAccessCount();
		}

		void UpdateLastModifiedDate() {
			lastModifiedDate = System.currentTimeMillis();
			dirty = true;
		}

		// Positive scopes are combined multiplicatively; a non-positive scope replaces the current one.
		void AddScope(final int newScope) {
			// Zero or negative: replace, and mark dirty only if the value actually changes.
			// Example: scope 6 and newScope -1 gives -1.
			if (newScope <= 0) {
				if (scope != newScope) {
					scope = newScope;
					dirty = true;
				}
			} else {
				// A positive newScope is ignored while the current scope is zero or negative, so
				// scope -1 with newScope 5 stays -1.
				if (scope > 0) {
					// True when newScope is not already a factor of scope. Example: scope 6 with
					// newScope 3 gives 6 % 3 = 0, so nothing changes; with newScope 5 it gives 1,
					// so scope becomes 30.
					final boolean doesNotContainHttpZip = scope % newScope != 0;

					if (doesNotContainHttpZip) {
						scope *= newScope;
						dirty = true;
					}
				}
			}
		}

		public BxPersistedResourceHttpMeta GetHttpMeta() {
			return httpMeta;
		}

		/**
		 * Marks the record dirty when the new value differs from the current one, either by equals
		 * or because exactly one of them is null.
		 */
		void SetHttpMeta(final BxPersistedResourceHttpMeta meta) {
			if (httpMeta != null && meta != null) {
				dirty = !httpMeta.equals(meta);
			} else if (httpMeta == null && meta == null) {
				dirty = false;
			} else {
				dirty = true;
			}
			this.httpMeta = meta;
		}

		public BxPersistedResourceFeedMeta GetFeedMeta() {
			return feedMeta;
		}

		/**
		 * Uses the same change test as SetHttpMeta, applied to the feed sub-record.
		 */
		void SetFeedMeta(final BxPersistedResourceFeedMeta meta) {
			if (feedMeta != null && meta != null) {
				dirty = !feedMeta.equals(meta);
			} else if (feedMeta == null && meta == null) {
				dirty = false;
			} else {
				dirty = true;
			}
			this.feedMeta = meta;
		}

		public BxPersistedResourceManifestMeta GetManifestMeta() {
			return manifestMeta;
		}

		/**
		 * Uses the same change test as SetHttpMeta, applied to the manifest sub-record.
		 */
		void SetManifestMeta(final BxPersistedResourceManifestMeta meta) {
			if (manifestMeta != null && meta != null) {
				dirty = !manifestMeta.equals(meta);
			} else if (manifestMeta == null && meta == null) {
				dirty = false;
			} else {
				dirty = true;
			}
			this.manifestMeta = meta;
		}

		public boolean IsDirty() {
			return dirty;
		}

		void ResetDirtyFlag() {
			dirty = false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + accessCount;
			result = prime * result + (int) (dateAdded ^ (dateAdded >>> 32));
			result = prime * result + (int) (dateLastAccessed ^ (dateLastAccessed >>> 32));
			result = prime * result + (int) (lastModifiedDate ^ (lastModifiedDate >>> 32));
			result = prime * result + (feedMeta == null ? 0 : feedMeta.hashCode());
			result = prime * result + (httpMeta == null ? 0 : httpMeta.hashCode());
			result = prime * result + (manifestMeta == null ? 0 : manifestMeta.hashCode());
			result = prime * result + scope;
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			// Includes the access count and the access time, so two records for the same resource
			// stop being equal once either one is accessed again.
			boolean result = true;
			if (this == obj) {
				result = true;
			} else if (obj == null) {
				result = false;
			} else if (getClass() != obj.getClass()) {
				result = false;
			} else {
				final BxPersistedResourceMeta other = (BxPersistedResourceMeta) obj;
				if (accessCount != other.accessCount) {
					result = false;
				} else if (dateAdded != other.dateAdded) {
					result = false;
				} else if (dateLastAccessed != other.dateLastAccessed) {
					result = false;
				} else if (lastModifiedDate != other.lastModifiedDate) {
					result = false;
				} else {
					// Returns early on the first sub-record that differs; null equals only null.
					if (feedMeta == null) {
						if (other.feedMeta != null) {
							return false;
						}
					} else if (!feedMeta.equals(other.feedMeta)) {
						return false;
					}
					if (httpMeta == null) {
						if (other.httpMeta != null) {
							return false;
						}
					} else if (!httpMeta.equals(other.httpMeta)) {
						return false;
					}
					if (manifestMeta == null) {
						if (other.manifestMeta != null) {
							return false;
						}
					} else if (!manifestMeta.equals(other.manifestMeta)) {
						return false;
					}
					if (scope != other.scope) {
						result = false;
					}
				}
			}
			return result;
		}

		@Override
		public String toString() {
			// Outside debug mode this falls back to Object.toString, which prints the class name
			// and the hex form of the overridden hashCode.
			String result = null;
			if (BxLogger.IsDebug()) {
				result = "BxPersistedResourceMeta [scope=" + scope + ", dateAdded=" + dateAdded
						+ ", dateLastAccessed=" + dateLastAccessed + ", accessCount=" + accessCount + ", httpMeta="
						+ httpMeta + ", feedMeta=" + feedMeta + ", manifestMeta=" + manifestMeta
						+ ", lastModifiedDate=" + lastModifiedDate + "]";
			} else {
				result = super.toString();
			}
			return result;
		}

		/**
		 * Sub-record holding only a ttl; equality and hashing depend on that value alone.
		 */
		public static class BxPersistedResourceManifestMeta implements BxPersistAware {

			private static final long serialVersionUID = -6614134129926281974L;

			private int ttl;

			public BxPersistedResourceManifestMeta() {
			}

			public int GetTtl() {
				return ttl;
			}

			/**
			 * Public setter, so the ttl can change after the record is attached to a parent
			 * without raising the parent's dirty flag.
			 */
			public void SetTtl(final int ttl) {
				this.ttl = ttl;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ttl;
				return result;
			}

			@Override
			public boolean equals(final Object obj) {
				boolean result = true;
				if (this == obj) {
					result = true;
				} else if (obj == null) {
					result = false;
				} else if (getClass() != obj.getClass()) {
					result = false;
				} else {
					final BxPersistedResourceManifestMeta other = (BxPersistedResourceManifestMeta) obj;
					if (ttl != other.ttl) {
						result = false;
					}
				}
				return result;
			}

			@Override
			public String toString() {
				String result = null;
				if (BxLogger.IsDebug()) {
					result = "BxPersistedResourceManifestMeta [ttl=" + ttl + "]";
				} else {
					result = super.toString();
				}
				return result;
			}

		}

		/**
		 * Has the same shape as the manifest sub-record: a single ttl compared by value.
		 */
		public static class BxPersistedResourceFeedMeta implements BxPersistAware {

			private static final long serialVersionUID = 1470683138501790210L;

			private int ttl;

			public BxPersistedResourceFeedMeta() {
			}

			public int GetTtl() {
				return ttl;
			}

			public void SetTtl(final int ttl) {
				this.ttl = ttl;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ttl;
				return result;
			}

			@Override
			public boolean equals(final Object obj) {
				boolean result = true;
				if (this == obj) {
					result = true;
				} else if (obj == null) {
					result = false;
				} else if (getClass() != obj.getClass()) {
					result = false;
				} else {
					final BxPersistedResourceFeedMeta other = (BxPersistedResourceFeedMeta) obj;
					if (ttl != other.ttl) {
						result = false;
					}
				}
				return result;
			}

			@Override
			public String toString() {
				String result = null;
				if (BxLogger.IsDebug()) {
					result = "BxPersistedResourceFeedMeta [ttl=" + ttl + "]";
				} else {
					result = super.toString();
				}
				return result;
			}

		}

		/**
		 * Holds HTTP response caching details; every time is stored as epoch milliseconds, and 0
		 * is the default when a value is never set.
		 */
		public static class BxPersistedResourceHttpMeta implements BxPersistAware {

			private static final long serialVersionUID = 5633611794173717651L;

			/**
			 * Maps to the HTTP no-cache directive.
			 */
			private boolean noCache;

			private long responseDate;

			/**
			 * May be null; equals and hashCode handle null explicitly.
			 */
			private String etag;

			private long expiresDate;

			private long lastModifiedDate;

			public BxPersistedResourceHttpMeta() {
			}

			public boolean IsNoCache() {
				return noCache;
			}

			public void SetNoCache(final boolean noCache) {
				this.noCache = noCache;
			}

			public long GetResponseDateMillis() {
				return responseDate;
			}

			/**
			 * A response date that was never set comes back as the epoch instant, because the
			 * field defaults to 0.
			 */
			public Date GetResponseDate() {
				return new Date(responseDate);
			}

			public void SetResponseDateMillis(final long date) {
				this.responseDate = date;
			}

			public String GetEtag() {
				return etag;
			}

			public void SetEtag(final String etag) {
				this.etag = etag;
			}

			public long GetExpiresDateMillis() {
				return expiresDate;
			}

			public Date GetExpiresDate() {
				return new Date(expiresDate);
			}

			public void SetExpiresDateMillis(final long expires) {
				this.expiresDate = expires;
			}

			public long GetLastModifiedDateMillis() {
				return lastModifiedDate;
			}

			public Date GetLastModifiedDate() {
				return new Date(lastModifiedDate);
			}

			public void SetLastModifiedDateMillis(final long lastModified) {
				this.lastModifiedDate = lastModified;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + (etag == null ? 0 : etag.hashCode());
				result = prime * result + (int) (expiresDate ^ (expiresDate >>> 32));
				result = prime * result + (int) (lastModifiedDate ^ (lastModifiedDate >>> 32));
				// 1231 and 1237 are the constants that Boolean.hashCode uses for true and false.
				result = prime * result + (noCache ? 1231 : 1237);
				result = prime * result + (int) (responseDate ^ (responseDate >>> 32));
				return result;
			}

			@Override
			public boolean equals(final Object obj) {
				boolean result = true;
				if (this == obj) {
					result = true;
				} else if (obj == null) {
					result = false;
				} else if (getClass() != obj.getClass()) {
					result = false;
				} else {
					final BxPersistedResourceHttpMeta other = (BxPersistedResourceHttpMeta) obj;
					// Compares the etag first and returns false at once on a mismatch, then the
					// remaining primitive fields in turn.
					if (etag == null) {
						if (other.etag != null) {
							return false;
						}
					} else if (!etag.equals(other.etag)) {
						return false;
					}
					// Only the first differing primitive sets the result to false; later fields
					// are not examined.
					if (expiresDate != other.expiresDate) {
						result = false;
					} else if (lastModifiedDate != other.lastModifiedDate) {
						result = false;
					} else if (noCache != other.noCache) {
						result = false;
					} else if (responseDate != other.responseDate) {
						result = false;
					}
				}
				return result;
			}

			@Override
			public String toString() {
				String result = null;
				if (BxLogger.IsDebug()) {
					result = "BxPersistedResourceHttpMeta [noCache=" + noCache + ", responseDate=" + responseDate
							+ ", etag=" + etag + ", expiresDate=" + expiresDate + ", lastModifiedDate="
							+ lastModifiedDate + "]";
				} else {
					result = super.toString();
				}
				return result;
			}

		}

	}

}
