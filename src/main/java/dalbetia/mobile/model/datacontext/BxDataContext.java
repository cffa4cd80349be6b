package dalbetia.mobile.model.datacontext;

import android.os.Bundle;
import android.text.TextUtils;

import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTemplateService;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * <h2>Represents a data context in the application lifecycle.</h2> In other
 * words, it represents a set of values of certain domain environment, from
 * which we are able to extract its state.
 * <p>
 * A data context can be seen as different scopes, which can be nested in a
 * hierarchical structure, so this is the reason from which the look-up for
 * values are performed looking into its contextual environment provided by the
 * scope (the bag and data-set of the context) and, if recursive look-up option
 * is used, the parent hierarchy as well.
 * </p>
 */
public class BxDataContext implements BxPersistAware
{
	// ///////////////////////////////////////////////////////////
	// STATIC VARS AND CONSTANTS
	// ///////////////////////////////////////////////////////////

	private static final long serialVersionUID = -6871009021837285225L;

	private static final String LOG_TAG = "BxDataContext";

	/**
	 * Guards the lazy creation of both root contexts. GetRootScreenContext calls GetRootContext
	 * while holding it, which works because intrinsic locks are reentrant.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Both fields must stay volatile for the double-checked locking in the getters. Otherwise a
	 * thread could see a non-null reference to a context that is not fully built.
	 */
	private static volatile BxDataContext rootContext;
	private static volatile BxDataContext rootScreenContext;

	// ///////////////////////////////////////////////////////////
	// STATIC FACTORY METHODS
	// ///////////////////////////////////////////////////////////

	public static BxDataContext GetRootContext()
	{
		// Fast path without locking once the context exists.
		if (rootContext == null)
		{
			synchronized (LOCK)
			{
				// Checked again under the lock so that two threads racing past the first check
				// create only one root context.
				if (rootContext == null)
				{
					final BxPropertyBag bag = BxServiceFactory.GetPropertyService()
							.GetRootPropertyBag();

					// The root context has no parent, so recursive lookups always stop here.
					rootContext = BxDataContext.CreateDataContext(BxApplicationContext.GetInstance()
							.GetData(), bag, null);

					if (BxLogger.IsInfo())
					{
						BxLogger.info(LOG_TAG, "Root data dontext initialized.");
					}
				}
			}
		}

		return rootContext;
	}

	public static BxDataContext GetRootScreenContext()
	{
		if (rootScreenContext == null)
		{
			synchronized (LOCK)
			{
				if (rootScreenContext == null)
				{
					// The root screen context is a child of the root context. Screen contexts
					// created without an explicit parent therefore fall back to the screen bag
					// first, then to the application data and root bag.
					rootScreenContext = BxDataContext.GetScreenContext("urn:bx:merlin:style",
							null, BxDataContext.GetRootContext());

					if (BxLogger.IsInfo())
					{
						BxLogger.info(LOG_TAG, "Root screen data dontext initialized.");
					}
				}
			}
		}

		return rootScreenContext;
	}

	/**
	 * Get a screen context, with the root screen context as its parent.
	 * 
	 * @param propertyBagName
	 *            the name of the property bag
	 * @param data
	 *            the data for the screen context
	 * @return the context
	 */
	public static BxDataContext GetScreenContext(String propertyBagName, Bundle data)
	{
		return BxDataContext.GetScreenContext(propertyBagName, data, BxDataContext.GetRootScreenContext());
	}

	public static BxDataContext GetScreenContext(String propertyBagName, Bundle data,
			BxDataContext parent)
	{
		if (BxLogger.IsDebug())
		{
			BxLogger.debug(
					LOG_TAG,
					String.format(
							"Initializing data context for property bag '%s' with dataSet(%s) and parent(%s)...",
							propertyBagName, data != null, parent != null));
		}

		final BxPropertyBag bag = BxServiceFactory.GetPropertyService().GetPropertyBag(
				propertyBagName);

		return BxDataContext.CreateDataContext(data, bag, parent);
	}

	public static BxDataContext CreateDataContext(Bundle data, BxPropertyBag bag, BxDataContext parent)
	{
		// Any of the three arguments may be null. Every lookup path checks dataSet, bag and parent
		// for null before using them.
		return new BxDataContext(data, bag, parent);
	}

	// ///////////////////////////////////////////////////////////
	// INSTANCE VARS AND CONSTANTS
	// ///////////////////////////////////////////////////////////

	private final Bundle dataSet;

	private final BxPropertyBag bag;

	private final BxDataContext parent;

	// ///////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// ///////////////////////////////////////////////////////////

	/**
	 * Create a new instance.
	 */
	BxDataContext(Bundle data, BxPropertyBag bag, BxDataContext parent)
	{
		super();
		this.bag = bag;
		this.dataSet = data;
		this.parent = parent;
	}

	// ///////////////////////////////////////////////////////////
	// INSTANCE METHODS
	// ///////////////////////////////////////////////////////////

	/**
	 * Will return a Map of entries from the data set, the property bag and the
	 * parent context of this data context, prefixed with "dataSet.", "bag."
	 * and "parent." respectively.
	 */
	public Map<String, Object> GetEntries()
	{
		// The prefixes keep the three sources from overwriting each other. The parent's entries
		// come back already prefixed, so a grandparent bag key appears as "parent.parent.bag.x".
		final Map<String, Object> entries = new HashMap<String, Object>();

		if (dataSet != null)
		{
			for (String e : dataSet.keySet())
			{
				entries.put("dataSet." + e, dataSet.get(e));
			}
		}

		if (bag != null)
		{
			for (Map.Entry<String, Object> e : bag.GetEntrySet())
			{
				entries.put("bag." + e.getKey(), e.getValue());
			}
		}

		if (parent != null)
		{
			for (Map.Entry<String, Object> e : parent.GetEntries().entrySet())
			{
				entries.put("parent." + e.getKey(), e.getValue());
			}
		}

		return entries;
	}

	/** @see #Get(String, Object, boolean, boolean, boolean, boolean) */
	public Object Get(String key)
	{
		return Get(key, null, true, true, false, false);
	}

	/** @see #Get(String, Object, boolean, boolean, boolean, boolean) */
	public Object Get(String key, boolean reload)
	{
		return Get(key, null, true, true, reload, false);
	}

	/** @see #Get(String, Object, boolean, boolean, boolean, boolean) */
	public Object Get(String key, Object def)
	{
		return Get(key, def, true, true, false, false);
	}

	/** @see #Get(String, Object, boolean, boolean, boolean, boolean) */
	public Object Get(String key, Object def, boolean reload)
	{
		return Get(key, def, true, true, reload, false);
	}

	/**
	 * Gets a value from the data context. This may be the entries in this
	 * context or any of its ancestors. The resolveValue parameter indicates if
	 * the value should be resolved, for example a url property value is
	 * resolved to the resource obtained from that url.
	 * 
	 * The recursionAllowed parameter should be TRUE if the lookup to parent
	 * context are allowed, FALSE otherwise.
	 * 
	 * The reload parameter should only be evaluated if the value being obtained
	 * needs to be laxy loaded from an external resource.
	 * 
	 * @param key
	 *            the key name of the property to lookup.
	 * @param def
	 *            default value if the key was not found.
	 * @param resolveValue
	 *            TRUE if you want to resolve a detected URL in the data
	 *            context.
	 * @param recursionAllowed
	 *            TRUE if you want to do a recursive look up into the upper
	 *            levels of the hierarchy of data context. FALSE otherwise.
	 * @param reload
	 *            TRUE if a resource should be reloaded, FALSE if a cached value
	 *            should be prefered instead of reloading (this depends on the
	 *            type of resource being obtained and available cache).
	 * @param defaultKeysResolver
	 *            TRUE if want to use the default keys resolver
	 *            {@link BxDefaultPriorityKeysResolverImpl}.
	 * @return the requested value in the data context.
	 * 
	 * @see BxPropertyBag
	 * @see Bundle
	 */
	public Object Get(String key, Object def, boolean resolveValue, boolean recursionAllowed,
			boolean reload, boolean defaultKeysResolver)
	{
		// Checked here so that the resolvers, which also reject empty keys, are never reached with
		// one.
		if (TextUtils.isEmpty(key))
		{
			throw new IllegalArgumentException("key cannot be NULL or EMPTY.");
		}

		// Based on the current key to resolve, use the registered keys
		// priority resolver for looking in the data context with more
		// precedence keys.
		// This mechanism also allows us to not hard code very specific look
		// up mechanism in our data context implementation

		Object cur = null;
		final BxDataContextPriorityKeysResolver keyResolver;
		if (defaultKeysResolver) {
			keyResolver = BxDataContextPriorityKeysResolverFactory.GetDefaultKeyResolver();
		} else {
			keyResolver = BxDataContextPriorityKeysResolverFactory.GetKeyResolver(key);
		}

		// Keys are tried in priority order, and the first non-null result wins. A lower-priority
		// key is only consulted when a higher one yields null.
		final String[] lookUpKeys = keyResolver.GetLookupKeysPriority(key);
		for (String lookUpKey : lookUpKeys) {
			cur = ExtractDataContextValue(lookUpKey, resolveValue, recursionAllowed, reload,
					defaultKeysResolver);
			if (cur != null) {
				break;
			}
		}

		// A null def means the method returns null when nothing is found.
		if (cur == null)
		{
			cur = def;
		}

		return cur;
	}

	/**
	 * Extract a value from instance hierarchy.
	 * 
	 * @param key
	 *            the key to look up
	 */
	private Object ExtractDataContextValue(String key, boolean resolveValue,
			boolean recursionAllowed, boolean reload, boolean defaultKeysResolver)
	{
		Object cur = null;

		// Precedence inside one scope is dataSet, then bag, then parent. A null value at any level
		// counts as not found.
		if (this.dataSet != null)
		{
			cur = this.dataSet.get(key);

			// If requested, try to resolve the value, eg. url to a real value
			if (cur != null && resolveValue)
			{
				cur = GetResolvedValue(cur, reload);
			}
		}

		if (cur == null && this.bag != null)
		{
			cur = this.bag.Get(key);

			if (cur != null && resolveValue)
			{
				cur = GetResolvedValue(cur, reload);
			}
		}

		// If in this context (scope) no entry was found and recursion is
		// allowed, check the upper context hierarchy
		if (recursionAllowed && cur == null && this.parent != null)
		{
			// The parent goes through the full Get, so its own key resolver runs again for this
			// key. It gets no default, so a miss there lets the caller try its lower-priority keys.
			cur = this.parent.Get(key, null, resolveValue, recursionAllowed, reload, defaultKeysResolver);

			if (cur != null && resolveValue)
			{
				// The parent's result is resolved again here. Any string templates in it are
				// therefore also processed against this child context.
				cur = GetResolvedValue(cur, reload);
			}
		}

		return cur;
	}

	/**
	 * Anything that is not a BxPropertyValue passes through unchanged, apart from template
	 * processing. A BxPropertyValue is returned as is when it has an empty url, an unknown type,
	 * no extractor, or an extraction that throws.
	 */
	private Object GetResolvedValue(Object cur, boolean reload)
	{
		Object value = null;

		// Template service used for replacing template expressions in the
		// resolved values
		final BxTemplateService tmpSvc = BxServiceFactory.GetTemplateService();

		value = cur;
		if (cur instanceof BxPropertyValue)
		{
			final BxPropertyValue bxPropertyValue = (BxPropertyValue) cur;
			final String propertyType = bxPropertyValue.GetType();

			// Supported field types:
			// - url: value obtained through the resource service
			// - ref: value obtained through a data extractor
			// - literal: the value as declared in the property bag

			if ("url".equals(propertyType))
			{
				final BxResourceService svc = BxServiceFactory.GetResourceService();
				// A "url" value must be a String, otherwise the cast throws ClassCastException.
				String url = (String) bxPropertyValue.GetValue();

				if (!TextUtils.isEmpty(url))
				{
					if (tmpSvc.HasTemplates(url))
					{
						// Templates in the URL are expanded against this context, so the fetched
						// resource can depend on other context values.
						url = tmpSvc.ProcessData(url, this);
					}

					value = svc.Get(url, bxPropertyValue.GetResourceType(), reload, BxResourceService.SCOPE_SCREEN);
				}
			}
			else if ("ref".equals(propertyType))
			{
				final BxDataExtractor extractor = BxDataExtractorFactory
						.GetDataExtractor(bxPropertyValue.GetResourceType());

				if (extractor != null)
				{
					try
					{
						// The manifest data source extractor also takes the
						// reload flag
						if (extractor instanceof BxDataExtractorFactory.BxManifestDataSourceExtrator)
						{
							value = ((BxDataExtractorFactory.BxManifestDataSourceExtrator) extractor).Extract(
									(String) bxPropertyValue.GetValue(), reload);
						}
						else
						{
							value = extractor.Extract((String) bxPropertyValue.GetValue());
						}
					}
					catch (Exception ex)
					{
						if (BxLogger.IsError())
						{
							BxLogger.error(LOG_TAG, "Could not extract value from property value", ex);
						}
					}
				}
			}
			else if ("literal".equals(propertyType))
			{
				value = bxPropertyValue.GetValue();
			}
			else
			{
				if (BxLogger.IsError())
				{
					BxLogger.error(LOG_TAG,
							"Value type '" + propertyType + "' of property bag not supported");
				}
			}// End if(URL, REF ...)
		}

		// Apply template expressions if the value is a non-empty string
		// containing template markers
		if (value != null && value instanceof String && !TextUtils.isEmpty((String) value)
				&& tmpSvc.HasTemplates((String) value))
		{
			value = tmpSvc.ProcessData((String) value, this);
		}

		return value;
	}

	// ///////////////////////////////////////////////////////////
	// LIFECYCLE METHODS
	// ///////////////////////////////////////////////////////////

	/** Called when the application is updated. */
	public static void OnApplicationUpdate()
	{
		// The next getter call rebuilds both contexts. Contexts handed out earlier keep their old
		// parent chain.
		rootContext = null;
		rootScreenContext = null;
	}
}
