package dalbetia.mobile.util;

import android.text.TextUtils;

import dalbetia.mobile.util.scheme.handler.BxSchemeHandlerFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class BxUrlUtils
{
	//#region constants
	private static final String LOG_TAG = "BxUrlUtils";
	
	public static final String SYMBOL_QM = "?";
	public static final String SYMBOL_AMP = "&";
	public static final String SYMBOL_EQ = "=";
	//#endregion
	
	/////////////////////////////////////////////////////////
	// private constructor
	/////////////////////////////////////////////////////////
	
	private BxUrlUtils() { }
	
	/**
	 * Validates an URL string
	 * 
	 * @param value
	 *            URL String
	 * @return true if valid, false otherwise
	 */
	public static boolean IsValidURL(String value)
	{
		// Null or empty input is invalid.
		boolean result = false;
		if (!TextUtils.isEmpty(value)) {
			try
			{
				// java.net.URL accepts only protocols it has a handler for. These count as valid
				// when the resulting URI is absolute.
				final URL url = new URL(value);
				try
				{
					final URI uri = url.toURI();
					result = uri.isAbsolute();
				}
				catch (URISyntaxException e)
				{
					//- suppress this
				}
			}
			catch (MalformedURLException e)
			{
				// Other schemes fall back to URI parsing, and pass when BxSchemeHandlerFactory has
				// a handler for the scheme.
				try
				{
					final URI uri = new URI(value);
					result = uri.isAbsolute();
					if (result)
					{
						final String scheme = uri.getScheme();
						if (!TextUtils.isEmpty(scheme))
						{
							result = (BxSchemeHandlerFactory.GetSchemeHandler(scheme) != null);
							if (!result)
							{
								// A file URL passes only with an empty host, a path under
								// /android_asset and a non-empty file name.
								if (BxUrlHandler.SCHEME_FILE.equalsIgnoreCase(scheme))
								{
									final String host = uri.getHost(); //- required to be empty for android asset files
									if (TextUtils.isEmpty(host))
									{
										String path = uri.getPath();
										if (!TextUtils.isEmpty(path) && path.startsWith("/"+BxUrlHandler.ANDROID_ASSET))
										{
											try
											{
												final File file = new File(path);
												final String filename = file.getName();
												result = !TextUtils.isEmpty(filename);
											}
											catch (Exception ex)
											{
												ex.printStackTrace();
											}
										}
									}
								}
								else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
								{
									String host = uri.getHost();
									result = !TextUtils.isEmpty(host);
								}
							}
						}
						else
						{
							result = false;
						}
					}
				}
				catch (URISyntaxException ex)
				{
					//- suppress this
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @param source string to extract key and value pairs from
	 * @return map with url parameters
	 */
	public static Map<String, String> ExtractURLParametersFromString(String source)
	{
		// Never null; empty input gives an empty map.
		final Map<String, String> result = new HashMap<String, String>();
		if (!TextUtils.isEmpty(source))
		{
			if (source.startsWith(SYMBOL_QM))
			{
				source = source.substring(1);
			}
			
			final String[] pairs = source.split(Pattern.quote(SYMBOL_AMP));
			// Pairs are walked last to first, so the first occurrence of a key wins. For example,
			// "?a=1&a=2" gives {a=1}.
			for (int i = pairs.length - 1; i >= 0; --i)
			{
				final String[] keyValue = pairs[i].split(Pattern.quote(SYMBOL_EQ));
				// Pairs without exactly one '=' are skipped with a warning, for example "flag",
				// "a=" or "a=b=c", and so are pairs with a malformed escape such as a lone '%'.
				if (keyValue.length == 2) 
				{
					//- key value pair - 'XXX=VVV'
					try
					{
						result.put(URLDecoder.decode(keyValue[0]), URLDecoder.decode(keyValue[1]));
					}
					catch (IllegalArgumentException e)
					{
						if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Could not decode url parameters from: " + pairs[i]);
					}
				}
				else
				{
					if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Could not extract key and value url parameters from: " + pairs[i]);
				}
			}
		}
		
		return result;
	}
}
