package dalbetia.mobile.model.datacontext;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Behaviour of {@link BxDataContextPriorityKeysResolver} for map related data context value retrieving.
 * <p>
 * Example: Specifing <code>map.region.latitude</code> as the base key for a BxDataContext of 
 * current linked map, it would also look for <code>map.delta.y</code>, in case of
 * <code>map.region.longitude</code> it would also look for <code>map.delta.x</code>.
 * </p>
 * @see BxDataContext
 * @see BxDataContextPriorityKeysResolverFactory
 * @see BxDataContextPriorityKeysResolver
 */
public class BxDataContextMapZoomPriorityKeysImpl implements BxDataContextPriorityKeysResolver {
	
	/**
	 * Matching pattern for base key:
	 * <pre>
	 * 	map.region	(\.)	.+
	 * </pre>
	 */
	public static final String MATCHING_PATTERN = Pattern.quote("map.region")
	        + "(\\..+)";
	
	/**
	 * The base key always comes first. A delta key is added second only for "map.region" followed
	 * by ".longitude" or ".latitude", compared case-insensitively. For example,
	 * "map.region.LATITUDE" gives ["map.region.LATITUDE", "map.delta.y"].
	 */
	@Override
	public String[] GetLookupKeysPriority(String baseKey) {
		
		if ( TextUtils.isEmpty(baseKey) ) {
			throw new IllegalArgumentException("'baseKey' cannot be EMPTY.");
		}
		
		final List<String> result = new ArrayList<String>(2);
		result.add(baseKey);
		
		final Pattern pattern = Pattern.compile(MATCHING_PATTERN);
		final Matcher matcher = pattern.matcher(baseKey);
		// The pattern needs at least one character after "map.region.", so "map.region." alone
		// yields just the base key.
		final boolean matched = matcher.matches();
		
		if ( matched ) {
			final String data = matcher.group(1);
			
			if ( !TextUtils.isEmpty(data) ) {
				if ( ".longitude".equalsIgnoreCase(data) ) {
					//Return map x delta
					result.add("map.delta.x");
					
				} else if ( ".latitude".equalsIgnoreCase(data) ) {
					//Return map y delta
					result.add("map.delta.y");
				}
			}
		}
		
		return result.toArray(new String[result.size()]);
	}

}
