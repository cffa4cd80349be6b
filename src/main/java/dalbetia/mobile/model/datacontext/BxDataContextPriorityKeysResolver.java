package dalbetia.mobile.model.datacontext;

/**
 * Defines the behaviour (by the strategy pattern) of a data context keys
 * implementation
 */
public interface BxDataContextPriorityKeysResolver {

	/**
	 * Gets the list of prioritized data context keys to look for during retrieve 
	 * values from a BxDataContext, where higher indexed keys will have lowest priority
	 * over lower indexed keys
	 * 
	 * @param baseKey
	 *            a non-null, not empty base key
	 * @return a list of keys to look for data context value, from highest to
	 *         lowest priority (order of preference)
	 * @throws IllegalArgumentException
	 */
	String[] GetLookupKeysPriority(String baseKey);
}
