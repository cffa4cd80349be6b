/*
 * Derives stable name-based UUID strings from a resource URL: one for the whole URL, one for its
 * last segment, and one for its path with query and fragment, kept alongside the plain last
 * segment. The constructor computes all four once, and the accessors read them back by array
 * position.
 */
package dalbetia.mobile.util;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class BxPersistedResourceIdentifier {

	private final String sourceUrl; 
	private final String[] identifiers;
	
	private BxPersistedResourceIdentifier(String url) {
		
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be empty.");  
		}
		
		sourceUrl = url;
		identifiers = GetResourceIdentifiers(sourceUrl);
	}

	public static BxPersistedResourceIdentifier Create(String url) {
		return new BxPersistedResourceIdentifier(url);
	}
	
 	public String EncodedFileName() {
		return identifiers[0];
	}
	
	public String EncodedPath() {
		return identifiers[1];
	}

	public String EncodedUrl() {
		return identifiers[2];
	}

	public String FileName() {
		return identifiers[3];
	}
	
	public String SourceUrl() {
		return sourceUrl;
	}
	
	private String[] GetResourceIdentifiers(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be empty.");
		}

		String fileName = url;		
		int lastSlash = fileName.lastIndexOf('/');
		
		if (lastSlash >= 0) {
			fileName = url.substring(lastSlash+1);
			if (TextUtils.isEmpty(fileName)) {
				fileName = url;
			}
		}

		String encodedUrl = UUID.nameUUIDFromBytes(url.getBytes()).toString();
		String encodedFileName = UUID.nameUUIDFromBytes(fileName.getBytes()).toString();
		String encodedPath = encodedUrl;
		try {
			URI uri = new URI(url);
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			String fragment = uri.getRawFragment();
			
			// A URL with no path or just "/" keeps encodedPath equal to encodedUrl, as does one
			// the URI parser rejects.
			if (!TextUtils.isEmpty(path) && !"/".equals(path)) {
				String pathAndQuery = path;
				if (!TextUtils.isEmpty(query)) {
					if (!query.startsWith("?")) {
						query = "?" + query;
					}
					pathAndQuery += query;
				}
				if (!TextUtils.isEmpty(fragment)) {
					if (!fragment.startsWith("#")) {
						fragment = "#" + fragment;
					}
					pathAndQuery += fragment;
				}
				encodedPath = UUID.nameUUIDFromBytes(pathAndQuery.getBytes()).toString();
			}
			
		} catch (URISyntaxException e) {
			encodedPath = encodedUrl;
		}
		
		// The order must match the indexes read by EncodedFileName, EncodedPath, EncodedUrl and
		// FileName.
		return new String[] {encodedFileName, encodedPath, encodedUrl, fileName};
	}
}
