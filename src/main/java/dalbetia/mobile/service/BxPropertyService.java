/*
 * Declares lookups over the manifest's tree of property bags. These cover getting and replacing
 * the root bag, the application id and version, named bags and values, and a search for values by
 * resource type. That search can filter on each value's condition and descend into nested bags.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;

import java.util.Vector;

public interface BxPropertyService {
	public BxPropertyBag GetRootPropertyBag();

	public void SetRootPropertyBag(BxPropertyBag rootPropertyBag);

	public String GetApplication();

	public String GetVersion();

	public BxPropertyBag GetPropertyBag(String name);

	public BxPropertyBag GetPropertyBag(BxPropertyBag rootPropertyBag, String name);

	public BxPropertyValue GetPropertyValue(String name);

	public BxPropertyValue GetPropertyValue(BxPropertyBag rootPropertyBag, String name);

	/**
	 * Finds the bag named propertyBagName under the root, then the value named propertyValueName
	 * inside that bag.
	 */
	public BxPropertyValue GetPropertyValue(String propertyBagName, String propertyValueName);

	public Vector GetPropertyValuesByResourceType(String resourceType, boolean evaluateCondition, boolean recursive);

	public Vector GetPropertyValuesByResourceType(BxPropertyBag rootPropertyBag, String resourceType,
			boolean evaluateCondition, boolean recursive);
}
