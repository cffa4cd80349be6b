package dalbetia.mobile.util;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Turns app-relative paths into android_asset file URLs and splits exit-command URLs.
 */
public class BxUrlHandler
{
	//#region constants
	private static final String LOG_TAG = "BxUrlHandler";
	
	public static final String SCHEME_FILE = "file";
	public static final String ANDROID_ASSET = "android_asset";
	public static final String SCHEME_LOCAL = "local";
	//#endregion
	
	public static String ToAbsoluteUrl(String url)
	{
		// The query and fragment are dropped by default.
		return ToAbsoluteUrl(url, true);
	}
	
	public static String ToAbsoluteUrl(String url, boolean trimRequestParameters)
	{
		if (!TextUtils.isEmpty(url))
		{
			url = url.trim();
			if (url.startsWith("/"))
			{
				//- a valid URL must have scheme <> null and authority <> null
				URI uri = null;
				try
				{
					uri = new URI(url);
					// On a syntax or URL error the trimmed input is returned unchanged.
					if (uri.isAbsolute()) uri.toURL();
				}
				catch (URISyntaxException e)
				{
					return url;
				}
				catch (MalformedURLException e)
				{
					return url;
				}
				
				if (uri.isAbsolute() && !SCHEME_LOCAL.equalsIgnoreCase(uri.getScheme()))
				{ 
					//- url contains valid scheme processable into uri
					if (trimRequestParameters)
					{
						try
						{
							uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), null, null);
							url = uri.toASCIIString();
						}
						catch (URISyntaxException e)
						{
							//- cannot do anything - leave as is
						}
					}
				}
				else
				{
					//- ignore scheme - replace scheme with the one provided by the application
					final String path = uri.getPath();
					final String query = (trimRequestParameters ? null : uri.getQuery());
					final String fragment = (trimRequestParameters ? null : uri.getFragment());
	
					if (!TextUtils.isEmpty(path))
					{
						String androidAssetPath = path;
						if (!path.startsWith("/"))
						{
							androidAssetPath = "/"+path;
						}
	
						// The android_asset prefix is added only once, so "/android_asset/x.html"
						// keeps its path.
						if (!androidAssetPath.startsWith("/"+ANDROID_ASSET))
						{
							androidAssetPath = "/"+ANDROID_ASSET+androidAssetPath;
						}
						
						uri = null;
						try
						{
							uri = new URI(SCHEME_FILE, "", androidAssetPath, query, fragment);
						}
						catch (URISyntaxException e)
						{
							//- cannot do anything - leave as is
						}
						
						url = uri.toASCIIString();
					}
				}
			}
		}
	
		return url;
	}

	/**
	 * @param url url containing the exit command and command parameters if any
	 * @param bundle history bundle on which the processed url fragments will be appended
	 * @return command, or the url as is if it is not a valid URL
	 */
	public static String DetermineExitCommand(String url, Bundle bundle)
	{
		// A string that is not a valid URL is returned unchanged, and the bundle may then be null.
		if (BxUrlUtils.IsValidURL(url))
		{
			if (bundle == null) throw new IllegalArgumentException("bundle cannot be NULL");
			
			final UrlQuerySanitizer uqs = new UrlQuerySanitizer();
			// The title allows '&' and spaces. Unregistered parameters such as the command are
			// still parsed, with the default sanitizer.
			uqs.registerParameter("bx:mobile:next:screen:title", UrlQuerySanitizer.getAmpAndSpaceLegal());
			uqs.setAllowUnregisteredParamaters(true);
			uqs.parseUrl(url);
			String command = uqs.getValue("bx:mobile:command");
			
			String nextScreenTitle = uqs.getValue("bx:mobile:next:screen:title");
			if ((nextScreenTitle != null) || !TextUtils.isEmpty(command))
			{
				final List<UrlQuerySanitizer.ParameterValuePair> entries = uqs.getParameterList();
				final StringBuilder parameters = new StringBuilder();
	
				for (UrlQuerySanitizer.ParameterValuePair entry : entries)
				{
					if (!"bx:mobile:command".equals(entry.mParameter) && !"bx:mobile:next:screen:title".equals(entry.mParameter))
					{
						char separator = '&';
						if (parameters.length() == 0) separator = '?';
						
						parameters.append(separator).append(URLEncoder.encode(entry.mParameter) + "=" + URLEncoder.encode(entry.mValue));
					}
				}
				
				// The sanitizer reads only the part after '?', so a '?' exists whenever either
				// control parameter was found.
				url = url.substring(0, url.indexOf("?")) + parameters.toString();
			}
			
			boolean store = !TextUtils.isEmpty(command);
			if (!TextUtils.isEmpty(nextScreenTitle))
			{
				bundle.putString("HEADER_TITLE", nextScreenTitle);
				store = true;
			}
			
			// With no command, "next" is returned.
			if (TextUtils.isEmpty(command)) command = "next";
			if (store)
			{
				bundle.putString("URL", url);
			}
			
			url = command;
		}
		
		return url;
	}
}
