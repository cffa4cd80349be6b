package dalbetia.mobile.service.template.el;

/**
 * This interface defines a single method to resolve the properties of an object
 * referenced in EL expressions.
 */
public interface BxELPropertyResolver {
	
	/**
	 * Resolves the value of the named property.
	 * @param name the property name.
	 * @return the resolved value.
	 */
	Object ResolveProperty(String name);
}
