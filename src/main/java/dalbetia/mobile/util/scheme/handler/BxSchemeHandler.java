/*
 * Maps a URL and a requested resource type to a generated resource.
 */
package dalbetia.mobile.util.scheme.handler;

import java.util.Map;

public interface BxSchemeHandler {
	
	public <T> T CreateResource(final String url, final Map<String, ?> params, 
			final String resourceType);
}
