package dalbetia.mobile.service;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.util.BxLogger;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cache service for application runtime. Supports limited cache size and GC oriented cleanup procedures, combined with
 * last usage information
 */
class BxCacheServiceImpl extends BxBaseService implements BxCacheService {

	/**
	 * Percent of the cache items count that are forcefully removed during force maintenance procedure
	 */
	private static final int CACHE_FORCE_REMOVE_ITEMS_PERCENT = 15;
	/**
	 * Percent of the cache size that triggers force maintenance procedure
	 */
	private static final int CACHE_FORCE_REMOVE_TRIGGER_PERCENT = 90;
	/**
	 * Maintanance thread execution minimum internal and refrence precision
	 */
	private static final int CACHE_MAINTANENCE_TIME_INTERNAL = 30000;
	/**
	 * Logger Tag name for this class
	 */
	private static final String LOG_TAG = "BxCacheService";
	/**
	 * Highest cache entity generation
	 */
	private static final short MAX_CACHE_GENERATION = 3;

	/**
	 * Cache maintanance thread
	 */
	private Timer cacheCleanupTimer;
	/**
	 * Timestamp of the last cache read
	 */
	private long cacheLastHit;
	/**
	 * Timestamp of the last cache maintanance thread normal procedure
	 */
	private long cacheLastNormalMaintanence;
	/**
	 * Cache store of all content data
	 */
	private volatile ConcurrentMap<String, CacheDataEntity> cacheStore;
	/**
	 * Inner class simple lock object for cache synchronization and thread access protection
	 */
	private final Object locker = new Object();
	/**
	 * Identity service providing the manifest URL
	 */
	private BxIdentityService identityService;
	/**
	 * Maximum elements count in cache store
	 */
	private int maxCacheSize;

	@Override
	/* package */void InitService() {
		if (IsInitialized()) {
			return;
		}
	}

	@Override
	/* package */void PostInitService() {
		// Double-checked creation under locker. cacheStore is volatile, so the unlocked first
		// check only ever sees a fully built map.
		if (cacheStore == null) {
			synchronized (locker) {
				if (cacheStore == null) {
					Integer maxCacheSizeObj = (Integer) BxApplicationContext.GetInstance().Get("cacheMaxElementCount");
					// A missing or non-positive setting means no size limit, and then the forced
					// maintenance never runs.
					maxCacheSize = maxCacheSizeObj != null ? maxCacheSizeObj : 0;
					if (maxCacheSize > 0) {
						cacheStore = new ConcurrentHashMap<String, CacheDataEntity>(maxCacheSize);
					} else {
						cacheStore = new ConcurrentHashMap<String, CacheDataEntity>();
					}

					cacheCleanupTimer = new Timer(LOG_TAG, true); //cache maintanance thread as daemon
					// First run after 60 s, then every 30 s. Exceptions are caught because an
					// exception escaping a TimerTask cancels the whole Timer.
					cacheCleanupTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							try {
								CacheMaintanenceNormalProcedure();
							} catch (Exception e) {
								if (BxLogger.IsWarn()) {
									BxLogger
											.warn(
													LOG_TAG,
													"Maintanance daemon: Error while executing cache maintanence thread.",
													e);
								}
							}
						}
					}, 60000, CACHE_MAINTANENCE_TIME_INTERNAL);
				}
			}
		}

		// Both maintenance procedures read identityService; the first timer run comes 60 s after
		// scheduling.
		identityService = (BxServiceFactory.GetIdentityService());

		super.PostInitService();
	}

	@Override
	/* package */void DestroyService() {
		synchronized (locker) {
			if (IsDestroyed()) {
				return;
			}

			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Destroying service...");
			}

			// cancel stops future runs and purge drops the cancelled task from the queue.
			cacheCleanupTimer.cancel();
			cacheCleanupTimer.purge();
			cacheCleanupTimer = null;

			// RemoveAll reads cacheStore, so it must run before the map is set to null.
			RemoveAll();
			cacheStore = null;
			identityService = null;
			super.DestroyService();
		}
	}

	public Object Get(String url) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to get value from cache. URL: " + url);
		}
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("Cache key 'url' cannot be NULL or EMPTY.");
		}

		Object value = null;
		synchronized (locker) {
			CacheDataEntity cacheEntity = cacheStore.get(url);
			if (cacheEntity != null) {
				// A hit is counted even when the value then turns out to be collected or expired.
				cacheEntity.hitCount++;
				cacheEntity.lastAccessed = System.currentTimeMillis();
				value = cacheEntity.GetData();

				if (value == null) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Maintanance: GC has collected the value for the cache key: " + url);
					}
					// Remove takes locker again; Java monitors are reentrant, so this does not
					// block.
					Remove(url);
				} else if (cacheEntity.ttl > 0 && cacheEntity.createdTime + cacheEntity.ttl < System.currentTimeMillis()) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, String.format(
								"Maintanance: TTL for cache entry with key '%s' has expited.", url));
					}
					value = null;
					Remove(url);
				}
			}
		}

		// Updated on misses too; normal maintenance compares it with the last normal run.
		cacheLastHit = System.currentTimeMillis();
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Value from cache: key: " + url + "; value: " + value);
		}

		return value;
	}

	public boolean IsCached(String url) {
		synchronized (locker) {
			return cacheStore.containsKey(url);
		}
	}

	public void Set(String url, Object value) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to set value to cache for key: " + url);
		}
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("Cache key 'url' cannot be NULL or EMPTY.");
		}

		if (value == null) {
			Remove(url);
		} else {
			CacheDataEntity newCacheEntity = null;
			// Linear scan over every entry, so each Set costs O(n). Equal values share one entity,
			// including its keys, counters and generation.
			synchronized (locker) {
				//do not insert duplicate cache items. use same CacheDataEntity container to store keys
				Collection<CacheDataEntity> cacheValues = cacheStore.values();
				for (CacheDataEntity cacheValue : cacheValues) {
					if (value.equals(cacheValue.GetData())) {
						newCacheEntity = cacheValue;
						break;
					}
				}

				if (newCacheEntity == null) {
					int ttl = 0;
					if (value instanceof BxRssFeed && ((BxRssFeed) value).HasTTL()) {
						// The feed TTL is in minutes, e.g. 5 becomes 300000 ms.
						ttl = (((BxRssFeed) value).GetTTL()) * 60 * 1000; //in milliseconds
					}
					// A new entity starts at generation 1, a strong reference, with 0 hits; the
					// block below raises that to 1.
					newCacheEntity = new CacheDataEntity(value, System.currentTimeMillis(), ttl, (short) 0,
							(byte) 1);
				}

				// The entity lock guards keys and counters against the maintenance loops.
				synchronized (newCacheEntity) {
					newCacheEntity.hitCount++;
					newCacheEntity.lastAccessed = System.currentTimeMillis();
					newCacheEntity.keys.add(url);
					cacheStore.put(url, newCacheEntity);
				}
			}

			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "Value set to cache. URL: " + url + " Value: " + newCacheEntity);
			}

			// Runs outside locker; the forced procedure takes it itself. With maxCacheSize 100, it
			// triggers once Count exceeds 90.
			if (maxCacheSize > 0 && Count() > (maxCacheSize * (CACHE_FORCE_REMOVE_TRIGGER_PERCENT / (double) 100))) {
				CacheMaintanenceForcedProcedure();
			}
		}
	}

	public int Count() {
		synchronized (locker) {
			return cacheStore.size();
		}
	}

	public void Remove(String url) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to remove value from cache service. URL: " + url);
		}
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("Cache key 'url' cannot be NULL or EMPTY.");
		}

		BxApplication bxApplication = BxApplication.GetInstance();
		// The network state only affects logging here; removal goes ahead either way.
		if (!bxApplication.IsNetworkAvailableAndConnected()) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Removing cache item while no network connectivity.");
			}
		}

		synchronized (locker) {
			CacheDataEntity removedEntity = cacheStore.remove(url);
			if (removedEntity != null) {
				synchronized (removedEntity) {
					Object value = removedEntity.GetData();
					if (value != null) {
						// Clearing the callback drops the Drawable's link back to the view that
						// last used it.
						if (value instanceof Drawable) {
							((Drawable) value).setCallback(null);
						}
					}
					// Only this URL is detached; other keys sharing the entity stay mapped to it.
					removedEntity.keys.remove(url);
				}
			}
		}
	}

	public void RemoveAll() {
		if (BxLogger.IsInfo()) {
			BxLogger.info(LOG_TAG, "Trying to remove all key/values from cache service.");
		}

		synchronized (locker) {
			// ConcurrentHashMap key views are weakly consistent, so removing entries while
			// iterating does not throw.
			Set<String> keys = cacheStore.keySet();
			if (keys != null && !keys.isEmpty()) {
				for (String key : keys) {
					Remove(key);
				}
			}
		}
	}

	/**
	 * Forced cache maintanence procedure that removes a preset percent of the lowest rated cache items, except the
	 * manifest cached item.
	 */
	private void CacheMaintanenceForcedProcedure() {
		// Does nothing when no size limit is configured.
		if (maxCacheSize > 0) {
			BxApplication bxApplication = BxApplication.GetInstance();
			if (!bxApplication.IsNetworkAvailableAndConnected()) {
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG, "Maintanance daemon: Force maintanence while no network connectivity.");
				}
			}

			// get manifest URL from identity service
			String manifestUrl = identityService.GetManifestUrl();
			synchronized (locker) {

				if (BxLogger.IsInfo()) {
					BxLogger.info(LOG_TAG, "Maintanance daemon: Force maintanence precedure triggered at: "
							+ cacheStore.size() + '/' + maxCacheSize);
				}
				if (BxLogger.IsTrace()) {
					BxLogger.trace(LOG_TAG, "Maintanance daemon: Cache size before maintenance (forced): "
							+ cacheStore.size());
				}

				Collection<CacheDataEntity> values = cacheStore.values();
				List<CacheDataEntity> valuesList = new ArrayList<CacheDataEntity>(values);
				// Ascending rating, so the lowest-rated entities come first.
				Collections.sort(valuesList);

				// Truncated: 92 entries give 13 candidates, and fewer than 7 entries give none.
				int itemsToRemove = (int) (valuesList.size() * (CACHE_FORCE_REMOVE_ITEMS_PERCENT / (double) 100));

				List<CacheDataEntity> toRemove = new LinkedList<CacheDataEntity>();
				for (int i = 0; i < itemsToRemove; i++) {
					CacheDataEntity cacheEntity = valuesList.get(i);
					synchronized (cacheEntity) {
						// The manifest entity still counts toward itemsToRemove, so fewer entities
						// may actually go.
						if (!cacheEntity.keys.contains(manifestUrl)) { // do not remove manifest cached item
							toRemove.add(cacheEntity);
						}
					}
				}

				// remove 'old' cache elements using internal remove() method
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG, "Maintanance daemon: Old cache entities to remove (forced): "
							+ toRemove.size());
				}
				for (CacheDataEntity cacheEntity : toRemove) {
					synchronized (cacheEntity) {
						// A copy of the keys, since Remove takes each key out of the entity.
						for (String key : new ArrayList<String>(cacheEntity.keys)) {
							Remove(key);
						}
					}
				}

				if (BxLogger.IsTrace()) {
					BxLogger.trace(LOG_TAG, "Maintanance daemon: Cache size after maintenance (forced): "
							+ cacheStore.size());
				}
			}
		}
	}

	/**
	 * Normal cache maintanence procedure that only removes cache items with expired TTL, or with highest generation
	 * which have not been accessed since last call to the maintanance, and have been zero hit counter since last call
	 * of the maintanance. Method also decreases or increases the generation of the cache items based on the hit count
	 * and previous hit counter. Without network connectivity all references are set to strong instead.
	 */
	private void CacheMaintanenceNormalProcedure() {
		// Offline, entities are pinned to strong references and nothing is removed. Counters are
		// not rotated either, because the loop skips that step.
		boolean setAllReferencesToStrong = false;

		BxApplication bxApplication = BxApplication.GetInstance();
		if (!bxApplication.IsNetworkAvailableAndConnected()) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Maintanance daemon: Cache maintenance skipped. No network available.");
			}
			setAllReferencesToStrong = true;
		}

		// get manifest URL from identity service
		String manifestUrl = identityService.GetManifestUrl();
		synchronized (locker) { // synchronized block to lock cacheStore with no DaemonThread overlapping
			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "Maintanance daemon: Cache size before maintenance: " + cacheStore.size());
			}

			Collection<CacheDataEntity> values = cacheStore.values();
			List<CacheDataEntity> valuesList = new ArrayList<CacheDataEntity>(values);
			// The loop below walks from the highest rating down.
			Collections.sort(valuesList);

			long startAccessTime = 0;
			// Access time is only a criterion when no Get happened since the last normal run. It
			// is rounded down to the 30 s grid, e.g. 95000 becomes 90000. A value of 0 means
			// access time protects nothing.
			if (cacheLastHit < cacheLastNormalMaintanence) {
				startAccessTime = (cacheLastHit - (cacheLastHit % CACHE_MAINTANENCE_TIME_INTERNAL));
			}

			int incGeneration = 0;
			int decGeneration = 0;
			List<CacheDataEntity> toRemove = new LinkedList<CacheDataEntity>();
			for (int i = (valuesList.size() - 1); i >= 0; i--) {
				CacheDataEntity cacheEntity = valuesList.get(i);

				synchronized (cacheEntity) {
					// The manifest entity keeps its generation and counters untouched.
					if (cacheEntity.keys.contains(manifestUrl)) { // do not remove manifest cached item
						continue;
					}
					if (setAllReferencesToStrong) {
						if (cacheEntity.generation > 1) {
							cacheEntity.generation = 1;
							cacheEntity.RecalculateCacheDataContainer();
						}
						continue;
					}

					// remove 'old' cache elements using internal remove() method
					// remove elements only if:
					// 1. This is a cache item with expired TTL
					// 2. This is a highest generation cache item and has not been hit from last maintanance call
					//  AND was not accessed since the last cache hit before the last maintanance call
					// 3. This is an item whose generation changes BUT garbage collector (GC) has already purged
					//  its data
					if (cacheEntity.ttl > 0 && cacheEntity.createdTime + cacheEntity.ttl < System.currentTimeMillis()) {
						toRemove.add(cacheEntity);
					} else {
						// Only soft-referenced entities (generation 3 or more) with no hit since
						// the last run qualify. The generation tests below do not overlap with
						// this one.
						if ((startAccessTime == 0 || startAccessTime > cacheEntity.lastAccessed)
								&& cacheEntity.generation >= MAX_CACHE_GENERATION && cacheEntity.hitCount == 0) {
							toRemove.add(cacheEntity);
						}

						//if cache item is not hit for the last two maintanence calls, its generation will increase
						if (cacheEntity.prevHitCount == 0 && cacheEntity.hitCount == 0
								&& cacheEntity.generation < MAX_CACHE_GENERATION) {
							// False means the referent was already collected, so the empty entity
							// is dropped.
							if (cacheEntity.IncreaseGeneration()) {
								incGeneration++;
							} else {
								if (BxLogger.IsDebug()) {
									BxLogger.debug(LOG_TAG, "Maintanance daemon: GC has already collected cache entity data '"
											+ cacheEntity + "'. Adding entity in 'to remove' list.");
								}
								toRemove.add(cacheEntity);
							}

							//if cache item has been hit in the last two maintanence calls, its generation will decrease
						} else if (cacheEntity.prevHitCount > 0 && cacheEntity.hitCount > 0
								&& cacheEntity.generation > 1) {
							if (cacheEntity.DecreaseGeneration()) {
								decGeneration++;
							} else {
								if (BxLogger.IsDebug()) {
									BxLogger.debug(LOG_TAG, "Maintanance daemon: GC has already collected cache entity data '"
											+ cacheEntity + "'. Adding entity in 'to remove' list.");
								}
								toRemove.add(cacheEntity);
							}
						}
					}

					// Rotate the counters: this run's hits become the previous hits for the next
					// run.
					cacheEntity.prevHitCount = cacheEntity.hitCount;
					cacheEntity.hitCount = 0;
				}
			}

			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Maintanance daemon: Increased generation cache entities count: "
						+ incGeneration);
				BxLogger.debug(LOG_TAG, "Maintanance daemon: Decreased generation cache entities count: "
						+ decGeneration);
				BxLogger.debug(LOG_TAG, "Maintanance daemon: Old cache entities to remove: " + toRemove.size());
			}

			for (CacheDataEntity cacheEntity : toRemove) {
				synchronized (cacheEntity) {
					// A copy of the keys, since Remove takes each key out of the entity.
					for (String key : new ArrayList<String>(cacheEntity.keys)) {
						Remove(key);
					}
				}
			}

			// Read by the next run together with cacheLastHit.
			cacheLastNormalMaintanence = System.currentTimeMillis();
			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "Maintanance daemon: Cache size after maintenance: " + cacheStore.size());
			}
		}
	}

	/**
	 * Cache data container with generation, and hitCount statistics data
	 */
	private class CacheDataEntity implements Comparable<CacheDataEntity> {
		//set of keys pointing to the data object
		private final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());

		/**
		 * Cache data object. Subject to strong, weak or soft reference based on generation
		 */
		private Object data;

		/**
		 * Timestamp of cache data object creation
		 */
		private final long createdTime;
		/**
		 * Timestamp of last cache data access
		 */
		private long lastAccessed;
		/**
		 * Time To Live for cache item in milliseconds, 0 for none
		 */
		private int ttl;
		/**
		 * Number of times this cache data item has been accessed since last maintanence
		 */
		private short hitCount;
		/**
		 * Number of times this cache data item has been accessed prior to last maintanence
		 */
		private short prevHitCount;
		/**
		 * Cache data item generation. Based it decides the type of reference for wrapping the data object where:
		 * 1: - strong reference,
		 * 2: - weak reference
		 * >=3: - soft reference
		 */
		private byte generation;

		/**
		 * Constructor to initialize a cache data object that uses lower priority references to keep the data object for
		 * later usage. Cache data item generation decides the priority of the object reference where lower priority is
		 * better.
		 * @param data
		 *            data object wrapped by possible lower priority reference
		 * @param lastAccessed
		 *            timestamp of last cache data access
		 * @param ttl
		 *            Time To Live for cache item in milliseconds, 0 for none
		 * @param hitCount
		 *            number of times this cache data item has been accessed since last maintanence
		 * @param generation
		 *            Cache data item generation. First generation has higher reference priority
		 */
		public CacheDataEntity(Object data, long lastAccessed, int ttl, short hitCount, byte generation) {
			// createdTime is always the construction time, regardless of the lastAccessed
			// argument.
			this.data = data;
			this.createdTime = System.currentTimeMillis();
			this.lastAccessed = lastAccessed;
			this.ttl = ttl;
			this.hitCount = hitCount;
			this.generation = generation;
		}

		/**
		 * Get the cache data object from lower priority reference or simple strong reference
		 * @return cache data object
		 */
		public Object GetData() {
			// A weak or soft get returns null once GC has cleared the referent. Callers treat null
			// as collected.
			if (data instanceof WeakReference<?>) {
				return ((WeakReference<?>) data).get();
			}
			if (data instanceof SoftReference<?>) {
				return ((SoftReference<?>) data).get();
			}
			return data;
		}

		/**
		 * Decrease cache item generation
		 * @return true if the cache item data was still available
		 */
		public boolean DecreaseGeneration() {
			// No bounds check here; the only callers decrease only above 1 and increase only below
			// 3.
			generation--;
			boolean result = RecalculateCacheDataContainer();
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Maintanance: Decreasing generation: " + this);
			}
			return result;
		}

		/**
		 * Increase cache item generation
		 * @return true if the cache item data was still available
		 */
		public boolean IncreaseGeneration() {
			generation++;
			boolean result = RecalculateCacheDataContainer();
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Maintanance: Increasing generation: " + this);
			}
			return result;
		}

		/**
		 * Wrap the cache data object with a reference matching the cache data item generation
		 * @return true if the cache item data was still available
		 */
		private boolean RecalculateCacheDataContainer() {
			// Rewraps the current referent. When it is already gone, data is left as it is and
			// false is returned.
			Object value = GetData();
			boolean hasValue = true;
			if (value != null) {
				switch (generation) {
				case 1:
					data = value;
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Maintanance: New cache reference: STRONG.");
					}
					break;
				case 2:
					data = new WeakReference<Object>(value);
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Maintanance: New cache reference: WEAK.");
					}
					break;
				// Covers generation 3 and any value outside 1 and 2.
				default:
					data = new SoftReference<Object>(value);
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Maintanance: New cache reference: SOFT.");
					}
					break;
				}
			} else {
				hasValue = false;
			}

			return hasValue;
		}

		public int compareTo(CacheDataEntity another) {
			// Orders by rating, lowest first.
			return (int) Math.round(CalculateCompareValue() - another.CalculateCompareValue());
		}

		/**
		 * Calculate rating of the cache data container in order to have multi- parameter comparison
		 * @return rating value. Higher rating is better
		 */
		private double CalculateCompareValue() {
			// Raw lastAccessed milliseconds dominate the rating. With 0 prev hits and generation 1
			// the fixed part is 3000 + 2000*3^1.75, about 16680. One hit adds 4000, worth 4 s of
			// newer access; two hits add 64000. Generation 3 adds only 2000, and a longer ttl
			// lowers the rating.
			double prevHitBase = (prevHitCount > 0 ? prevHitCount : 1); //use a base for lower prevHitCount
			double generationNormalized = MAX_CACHE_GENERATION + 1 - generation; //invert generation reference
			double result = 4000 * Math.pow(hitCount, 3 + hitCount / 2.0) + 3000 * Math.pow(prevHitBase, 2 + prevHitBase
					/ 3) + 2000 * Math.pow(generationNormalized, 1 + generationNormalized / 4.0)
					+ lastAccessed - ttl;

			return result;
		}

		@Override
		public int hashCode() {
			int prime = 31;
			int result = 1;
			// Follows the current referent, so the result becomes 31 once the data has been
			// collected.
			Object innerData = GetData();
			result = prime * result + ((innerData == null) ? 0 : innerData.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			CacheDataEntity other = (CacheDataEntity) obj;
			Object innerData = GetData();
			Object innerOtherData = other.GetData();
			// Two entities whose data have both been collected compare equal.
			if (innerData == null) {
				if (innerOtherData != null) {
					return false;
				}
			} else if (!innerData.equals(innerOtherData)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			// The full dump is built only at debug level; otherwise Object's default text is used.
			if (BxLogger.IsDebug()) {
				return "CacheDataEntity [key="
						+ (keys.size() > 0 ? keys.iterator().next() : "NO KEYS for cache value") + ", data=" + GetData()
						+ ", createdTime=" + createdTime + ", lastAccessed=" + lastAccessed + ", ttl=" + ttl
						+ ", hitCount=" + hitCount + ", generation=" + generation + "]";
			}
			return super.toString();
		}
	}
}
