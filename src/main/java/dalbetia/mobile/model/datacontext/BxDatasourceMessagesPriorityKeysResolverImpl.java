package dalbetia.mobile.model.datacontext;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link BxDataContextPriorityKeysResolver} implementation for retrieving 
 * datasource messages.
 *
 * <b>Possible keys and behaviour by resolver:</b>
 * <pre>
 * 	<code>datasource.status.offline.message, then datasource.status.message</code>
 * 		for baseKey 'datasource.status.offline.message'
 * 
 * 	<code>datasource.status.success.offline.message, then datasource.status.success.message, then datasource.status.message</code>
 * 		for baseKey 'datasource.status.success.offline.message'
 * </pre>
 */
public class BxDatasourceMessagesPriorityKeysResolverImpl implements BxDataContextPriorityKeysResolver
{
	
	/**
	 * Matching pattern for base key:
	 * <pre>
	 * 	datasource.status	(.*?)	(.offline)?	.message	.*
	 * </pre>
	 */
	public static final String MATCHING_PATTERN = Pattern.quote("datasource.status")
			+ "(.*?)("
			+ Pattern.quote(".offline")
			+ ")?"
			+ Pattern.quote(".message") + ".*";

	/**
	 * For "datasource.status.success.offline.message", group 1 is ".success" and group 2 is
	 * ".offline". The result is the base key, then "datasource.status.success.message", then
	 * "datasource.status.message". For "datasource.status.message", only the base key is returned.
	 */
	@Override
	public String[] GetLookupKeysPriority(String baseKey)
	{
		if (TextUtils.isEmpty(baseKey))
		{
			throw new IllegalArgumentException("'baseKey' cannot be EMPTY.");
		}

		final List<String> result = new ArrayList<String>(3);
		String currentKey = baseKey;
		result.add(currentKey);

		final Pattern pattern = Pattern.compile(MATCHING_PATTERN);
		final Matcher matcher = pattern.matcher(currentKey);
		final boolean matched = matcher.matches();

		if (matched)
		{
			// The ".offline" part is removed before the state part, which gives the order shown
			// above.
			final String connectionOffline = matcher.group(2);

			if (!TextUtils.isEmpty(connectionOffline))
			{
				// In case of 'datasource.status.offline.message', it would be
				// processed as 'datasource.status.message'
				currentKey = currentKey.replace(connectionOffline, "");
				result.add(currentKey);
			}

			final String datasourceState = matcher.group(1);

			if (!TextUtils.isEmpty(datasourceState))
			{
				// In case of 'datasource.status.success.message', it would be
				// processed as 'datasource.status.message'
				currentKey = currentKey.replace(datasourceState, "");
				result.add(currentKey);
			}
		}

		return result.toArray(new String[result.size()]);
	}
}
