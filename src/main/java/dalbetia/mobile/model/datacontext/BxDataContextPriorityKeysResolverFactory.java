/*
 * Maps compiled key patterns to the priority-key resolvers that BxDataContext.Get uses.
 * RegisterKeyResolver validates and compiles an expression and stores it with its resolver.
 * GetKeyResolver returns the resolver of a pattern matching the whole key, or the shared default
 * resolver when nothing matches.
 */
package dalbetia.mobile.model.datacontext;

import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class for registering (and obtaining) new
 * {@link BxDataContextPriorityKeysResolver}s for our {@link BxDataContext}
 * implementation
 */
public final class BxDataContextPriorityKeysResolverFactory
{
	/**
	 * Pattern keeps identity equality, so registering the same expression twice stores two entries
	 * instead of replacing one.
	 */
	private static final ConcurrentMap<Pattern, BxDataContextPriorityKeysResolver> KEYS = new ConcurrentHashMap<Pattern, BxDataContextPriorityKeysResolver>();
	
	private static final BxDataContextPriorityKeysResolver DEFAULT_RESOLVER = new BxDefaultPriorityKeysResolverImpl();

	private BxDataContextPriorityKeysResolverFactory() {
	    /*NOP*/
	}

	public static void RegisterKeyResolver(String keyRegExpPattern, BxDataContextPriorityKeysResolver resolver) {
		if ( TextUtils.isEmpty(keyRegExpPattern) ) {
			throw new IllegalArgumentException("'keyRegExpPattern' cannot be EMPTY.");
		}

		if ( resolver == null ) {
			throw new IllegalArgumentException("'resolver' cannot be NULL.");
		}
		
		Pattern compiledPattern = null;
		try {
			compiledPattern = Pattern.compile(keyRegExpPattern);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("'keyRegExpPattern' is not a valid regular expression." , e);
		}
		
		if ( compiledPattern != null ) {
			KEYS.put(compiledPattern, resolver);
		}
	}

	public static BxDataContextPriorityKeysResolver GetKeyResolver(String baseKey) {
		if ( TextUtils.isEmpty(baseKey) ) {
			throw new IllegalArgumentException("'baseKey' cannot be EMPTY.");
		}
		
		final Set<Pattern> patterns = KEYS.keySet();
		
		// Iteration order of a ConcurrentHashMap is unspecified, so when several patterns match a
		// key, which resolver wins does not follow registration order.
		for ( Pattern pattern : patterns ) {
			final Matcher matcher = pattern.matcher(baseKey);
			
			// matches() needs the whole key to fit, so "map.region.latitude" fits the map zoom
			// pattern while "x.map.region.latitude" does not.
			if ( matcher.matches() ) {
				return KEYS.get(pattern);
			}
		}

		return BxDataContextPriorityKeysResolverFactory.GetDefaultKeyResolver();
	}

	public static BxDataContextPriorityKeysResolver GetDefaultKeyResolver() {
		return DEFAULT_RESOLVER;
	}
}
