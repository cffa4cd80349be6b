/*
 * Reads the application manifest as a tree of property bags. GetRootPropertyBag fetches the root
 * from the resource service, keyed by the manifest URL the identity service gives. Every lookup
 * that takes no bag argument goes through it, so each such call fetches the root again. Named bags
 * and values are plain key lookups on a bag. GetPropertyValuesByResourceType walks bags
 * breadth-first and collects the values of properties whose resource type matches. InitService
 * must run before any lookup, because it fills in the service references these methods use.
 */
package dalbetia.mobile.service;

import android.text.TextUtils;

import dalbetia.mobile.BxConstants;
import dalbetia.mobile.model.BxCondition;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.BxResourceType;
import dalbetia.mobile.util.BxLogger;

import java.util.Enumeration;
import java.util.Vector;

class BxPropertyServiceImpl extends BxBaseService implements BxPropertyService {

	private static final String LOG_TAG = "BxPropertyService";

	/**
	 * Static, so one lock is shared by all instances; it serializes only the fetch of the root bag
	 * from the resource service.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Lets the persistence check in GetRootPropertyBag run on the first call of this instance
	 * only.
	 */
	private boolean firstTimeGetRootPropertyBag = true;

	private BxIdentityService identityService;
	private BxPersistenceService persistenceService;
	private BxResourceService resourceService;

	@Override
	void InitService() {
		// Repeated calls do nothing once IsInitialized is true.
		if (!IsInitialized()) {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Initializing service...");
			}
			this.resourceService = BxServiceFactory.GetResourceService();
			this.persistenceService = BxServiceFactory.GetPersistenceService();
			this.identityService = BxServiceFactory.GetIdentityService();

			super.InitService();
		}
	}

	@Override
	void DestroyService() {
		if (!IsDestroyed()) {

			// After this, GetRootPropertyBag and SetRootPropertyBag cannot work until InitService
			// runs again, since they dereference these fields.
			this.resourceService = null;
			this.persistenceService = null;
			this.identityService = null;
			super.DestroyService();
		}
	}

	public BxPropertyBag GetRootPropertyBag() {
		BxPropertyBag rootPropertyBag = null;
		String manifestUrl = identityService.GetManifestUrl();
		synchronized (LOCK) {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Getting root property bag...");
			}
			long startTime = System.currentTimeMillis();

			// The root bag is fetched as type "prop" in the non-manageable data scope;
			// SetRootPropertyBag and the first-call store below use the same type and scope.
			rootPropertyBag = (BxPropertyBag) resourceService.Get(manifestUrl, "prop", BxResourceService.SCOPE_NON_MANAGEABLE_DATA);
			if (BxLogger.IsInfo()) {
				long time = System.currentTimeMillis() - startTime;
				BxLogger.info(LOG_TAG, "Root property bag retrieved for '" + time + "'ms.");
			}
		}
		// On the first call only, the fetched bag is written back through the resource service if
		// the manifest URL has no persisted copy yet, so that it reaches local storage.
		if (firstTimeGetRootPropertyBag) {
			firstTimeGetRootPropertyBag = false;

			if (!this.persistenceService.IsResourcePersisted(manifestUrl)) {
				if (BxLogger.IsInfo()) {
					BxLogger.info(LOG_TAG, "Root property bag retrieved for a first time...");
					BxLogger.info(LOG_TAG, "Trying to persis the root property bag in the local storage...");
				}

				resourceService.Set(manifestUrl, rootPropertyBag, "prop", BxResourceService.SCOPE_NON_MANAGEABLE_DATA);
			}
		}
		return rootPropertyBag;
	}

	public void SetRootPropertyBag(BxPropertyBag rootPropertyBag) {
		if (BxLogger.IsInfo()) {
			BxLogger.info(LOG_TAG, "Setting new root property bag in the cache and in the persistence store.");
		}
		String manifestUrl = this.identityService.GetManifestUrl();

		// Stored under the same URL, type and scope that GetRootPropertyBag reads, so later
		// lookups see this bag.
		resourceService.Set(manifestUrl, rootPropertyBag, "prop", BxResourceService.SCOPE_NON_MANAGEABLE_DATA);
	}

	public String GetApplication() {
		String PROPERTY_NAME_APPID = "appid";
		String appId = null;
		// The value is cast to String; if the bag or the appid value is missing, null is returned
		// and an error is logged.
		BxPropertyValue propertyValueAppId = GetPropertyValue("urn:bx:merlin:application",
				PROPERTY_NAME_APPID);
		if (propertyValueAppId != null) {
			appId = (String) propertyValueAppId.GetValue();

		} else {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "Could not find " + PROPERTY_NAME_APPID + " property value");
			}
		}
		return appId;
	}

	public String GetVersion() {
		final String PROPERTY_NAME_VERSION = "version";
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to get application manifest version...");
		}

		Integer manifestVersion = null;

		BxPropertyValue propertyValueVersion = GetPropertyValue("urn:bx:merlin:application",
				PROPERTY_NAME_VERSION);

		if (propertyValueVersion != null) {
			// The stored value must be an Integer, or this cast throws ClassCastException.
			manifestVersion = (Integer) propertyValueVersion.GetValue();
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Application manifest version: " + manifestVersion);
			}

		} else {
			if (BxLogger.IsWarn()) {
				BxLogger
						.warn(LOG_TAG, "Could not find manifest version property value. Using default value of: 1");
			}
		}
		// A stored version of 3 gives "3"; when no version value exists, the string form of
		// BxConstants.DEFAULT_VERSION is returned.
		return String.valueOf(manifestVersion != null ? manifestVersion.intValue() : BxConstants.DEFAULT_VERSION);
	}

	public BxPropertyBag GetPropertyBag(String name) {
		BxPropertyBag rootPropertyBag = GetRootPropertyBag();
		return GetPropertyBag(rootPropertyBag, name);
	}

	public BxPropertyBag GetPropertyBag(BxPropertyBag rootPropertyBag, String name) {
		BxPropertyBag result = null;

		// A null root, a null name or an empty name all yield null with a warning.
		if ((rootPropertyBag != null) && (!TextUtils.isEmpty(name))) {
			// If the key holds something other than a bag, this cast throws ClassCastException.
			result = (BxPropertyBag) rootPropertyBag.Get(name);
		} else {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Cannot get property bag for 'NULL' value key.");
			}
		}
		return result;
	}

	public BxPropertyValue GetPropertyValue(String name) {
		return GetPropertyValue(GetRootPropertyBag(), name);
	}

	public BxPropertyValue GetPropertyValue(String propertyBagName, String name) {
		BxPropertyValue resultValue = null;
		// Two-step lookup; for example ("urn:bx:merlin:application", "version") finds the
		// application bag, then its version value.
		BxPropertyBag propertyBag = GetPropertyBag(propertyBagName);
		if (propertyBag != null) {
			resultValue = GetPropertyValue(propertyBag, name);
		} else {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Could not find property bag for name: " + propertyBagName);
			}
		}
		return resultValue;
	}

	public BxPropertyValue GetPropertyValue(BxPropertyBag rootPropertyBag, String name) {
		BxPropertyValue result = null;
		// Unlike GetPropertyBag, the name is not checked; only a null bag short-circuits to null.
		if (rootPropertyBag != null) {
			result = (BxPropertyValue) rootPropertyBag.Get(name);
		}
		return result;
	}

	public Vector GetPropertyValuesByResourceType(String resourceType, boolean evaluateCondition, boolean recursive) {
		return GetPropertyValuesByResourceType(GetRootPropertyBag(), resourceType, evaluateCondition, recursive);
	}

	/**
	 * <code>GetPropertyValuesByResourceType</code> returns all properties of the property bag with specified
	 * resource type.
	 * 
	 * @param rootPropertyBag
	 *            specifies the property bag which will be searched for properties
	 * @param resourceType
	 *            specifies the property's resource type
	 * @param evaluateCondition
	 *            specifies if the condition attribute will be evaluated, so that
	 *            the property will be/won't be added to the result
	 * @param recursive
	 *            specifies that the operation will be recursive
	 * 
	 * @return the list of all properties matching the search criteria
	 */
	public Vector GetPropertyValuesByResourceType(BxPropertyBag rootPropertyBag, String resourceType,
			boolean evaluateCondition, boolean recursive) {
		// A null root is rejected with an exception rather than giving an empty result.
		if (rootPropertyBag == null) {
			throw new IllegalArgumentException("'propertyBag' cannot be NULL.");
		}
		Vector result = new Vector();

		// Bags are taken from index 0 and appended at the end, so they are visited breadth-first,
		// level by level.
		Vector propertyBagsQue = new Vector();
		propertyBagsQue.addElement(rootPropertyBag);

		while (!propertyBagsQue.isEmpty()) {
			BxPropertyBag currPropertyBag;
			try {
				currPropertyBag = (BxPropertyBag) propertyBagsQue.elementAt(0);
				propertyBagsQue.removeElementAt(0);
				// Null queue entries are skipped.
				if (currPropertyBag == null) {
					continue;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				if (BxLogger.IsError()) {
					BxLogger.error(LOG_TAG, "Could not get element from traversing property bag queue", e);
				}
				continue;
			}

			Enumeration keysEnumeration = currPropertyBag.GetKeys();
			while (keysEnumeration.hasMoreElements()) {
				String propertyBagValueKey = (String) keysEnumeration.nextElement();
				Object propertyBagValueObject = currPropertyBag.Get(propertyBagValueKey);
				if (propertyBagValueObject == null) {
					continue;
				}
				// With recursive set, nested bags are queued and not matched themselves. Without
				// it, a nested bag goes to ProcessPropertyValues, which ignores it. For a root {a:
				// value, b: bag{c: value}}, a non-recursive call checks only a, while a recursive
				// one checks a and then c.
				if (recursive && propertyBagValueObject instanceof BxPropertyBag) {
					propertyBagsQue.addElement(propertyBagValueObject);
				} else {
					ProcessPropertyValues(resourceType, result, propertyBagValueObject, evaluateCondition);
				}
			}

		}
		return result;
	}

	private void ProcessPropertyValues(String resourceTypeToFind, Vector result, Object propertyBagValueObject,
			boolean evaluateCondition) {
		// A Vector of values is walked from its last element to its first, so matches are added in
		// reverse of stored order. Its elements must be BxPropertyValue or the cast throws.
		// Objects of any other type are ignored.
		if (propertyBagValueObject instanceof Vector) {
			Vector propetyValues = (Vector) propertyBagValueObject;
			for (int i = propetyValues.size() - 1; i >= 0; i--) {
				BxPropertyValue currPropertyValue = (BxPropertyValue) propetyValues.elementAt(i);
				AddElementToResultList(resourceTypeToFind, result, currPropertyValue, evaluateCondition);
			}
		} else if (propertyBagValueObject instanceof BxPropertyValue) {
			BxPropertyValue currPropertyValue = (BxPropertyValue) propertyBagValueObject;
			AddElementToResultList(resourceTypeToFind, result, currPropertyValue, evaluateCondition);
		}

	}

	private void AddElementToResultList(String resourceTypeToFind, Vector result,
			BxPropertyValue propertyValue, boolean evaluateCondition) {
		String propResourceType = propertyValue.GetResourceType();

		// Properties with no resource type, or with a type that IsAssignableFrom rejects against
		// the requested one, are never collected.
		if (TextUtils.isEmpty(propResourceType)
				|| !BxResourceType.Util.IsAssignableFrom(resourceTypeToFind, propResourceType)) {
			return;
		}
		boolean addToResultList = true;
		// The condition is evaluated only when asked for; a property with no condition is always
		// kept.
		if (evaluateCondition) {
			BxCondition condition = propertyValue.GetCondition();
			if (condition != null) {
				addToResultList = condition.Evaluate();
			}
		}

		if (addToResultList) {
			// The property's value is collected, not the BxPropertyValue wrapper.
			result.addElement(propertyValue.GetValue());
		}
	}

}
