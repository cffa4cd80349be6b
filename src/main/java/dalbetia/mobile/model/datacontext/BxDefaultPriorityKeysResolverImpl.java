package dalbetia.mobile.model.datacontext;

import android.text.TextUtils;

import dalbetia.mobile.util.BxCommonUtils;

import java.util.Locale;

/**
 * The default implementation for {@link BxDataContextPriorityKeysResolver}
 */
class BxDefaultPriorityKeysResolverImpl implements BxDataContextPriorityKeysResolver
{
	@Override
	public String[] GetLookupKeysPriority(String baseKey)
	{
		if (TextUtils.isEmpty(baseKey))
		{
			throw new IllegalArgumentException("'baseKey' cannot be EMPTY.");
		}

		String[] lookUpKeys;

		// Only add a lower case key to the lookup if the base key has upper
		// case characters
		if (BxCommonUtils.HasUpperCaseChar(baseKey))
		{
			lookUpKeys = new String[] { baseKey, baseKey.toLowerCase(Locale.US) };
		}
		else
		{
			lookUpKeys = new String[] { baseKey };
		}

		return lookUpKeys;
	}
}
