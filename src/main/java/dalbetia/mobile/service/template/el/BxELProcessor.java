/*
 * Finds every @@@{...}@@@ expression in a string and substitutes a value for it. The 22 predefined
 * bx: variables are resolved from identity, location, resource and application services. Any other
 * key is looked up in a BxDataContext and then followed through BxELPropertyResolver objects, one
 * dot-separated property name at a time. ProcessData scans the unchanged source with one matcher
 * while editing a StringBuilder copy, and keeps a running offset so match positions still line up
 * after earlier replacements. Expressions that resolve to nothing stay in place and are logged.
 * HasEL uses the same pattern only to report whether any expression is present.
 */
package dalbetia.mobile.service.template.el;

import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxIdentity;
import dalbetia.mobile.model.BxLocation;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.BxIdentityService;
import dalbetia.mobile.service.BxLocationService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation class for the EL expressions.
 */
public class BxELProcessor {
	
	private static final String LOG_TAG = "BxELProcessor";

	/**
	 * Matches @@@{, then the shortest run of one or more characters up to the first }@@@. For
	 * "@@@{a}@@@-@@@{b}@@@" the lazy quantifier gives two matches, a and b, rather than one match
	 * spanning both. "@@@{}@@@" does not match, and because "." excludes newlines an expression
	 * cannot span lines.
	 */
	private static final String REGEX_EL = String.format("%s(\\{(.+?)\\})%s",  
			Pattern.quote("@@@"), Pattern.quote("@@@"));
	
	/**
	 * Group 0 is the whole expression including its delimiters and is compared with
	 * PREDEFINED_VARIABLE. Group 2 is the bare key used for data context lookups.
	 */
	private static final int EL_PATTERN_GROUP_ALL = 0;
	private static final int EL_PATTERN_GROUP_MED = 1;
	private static final int EL_PATTERN_GROUP_KEY = 2;

	private static final Pattern EL_PATTERN = Pattern.compile(REGEX_EL);
	
    /**
     * Substituted when a predefined value is blank or a data context property chain ends in null.
     */
    private static final String NOT_AVAILABLE = "NA";
	
	private static final List<String> PREDEFINED_VARIABLE;
	
	static {
		// Entries hold the full expression with delimiters, so the lookup is an exact,
		// case-sensitive match on the whole expression. "@@@{BX:app:name}@@@" is not predefined
		// and is passed to the data context instead.
		final List<String> tmpList = new ArrayList<String>(22);
		tmpList.add("@@@{bx:system:devicename}@@@");
		tmpList.add("@@@{bx:system:platform}@@@");
		tmpList.add("@@@{bx:system:devicemodel}@@@");
		tmpList.add("@@@{bx:system:devicerevision}@@@");
		tmpList.add("@@@{bx:system:deviceimei}@@@");
		tmpList.add("@@@{bx:system:msisdn}@@@");
		tmpList.add("@@@{bx:app:tenant}@@@");
		tmpList.add("@@@{bx:app:appid}@@@");
		tmpList.add("@@@{bx:app:hostid}@@@");
		tmpList.add("@@@{bx:app:name}@@@");
		tmpList.add("@@@{bx:app:campaign}@@@");
		tmpList.add("@@@{bx:app:idgroup}@@@");
		tmpList.add("@@@{bx:app:latitude}@@@");
		tmpList.add("@@@{bx:app:longitude}@@@");
		tmpList.add("@@@{bx:app:params}@@@");
		
		tmpList.add("@@@{bx:system:deviceresolution}@@@");
		tmpList.add("@@@{bx:system:display:width}@@@");
		tmpList.add("@@@{bx:system:display:height}@@@");
		
		tmpList.add("@@@{bx:system:network:connected}@@@");
		
		tmpList.add("@@@{bx:system:android:playservices:license}@@@");
		tmpList.add("@@@{bx:app:manifestversion}@@@");
		tmpList.add("@@@{bx:app:keywords}@@@");
		
		PREDEFINED_VARIABLE = Collections.unmodifiableList(tmpList);
	}
	
	/**
	 * Process the string including EL expressions and replace them with respected values.
	 * @param source source data to process with EL expressions.
	 * @return the processed string.
	 */
	public String ProcessData(String source) {
		return ProcessData(source, BxDataContext.GetRootScreenContext(), false);
	}
	
	/**
	 * Process the string including EL expressions and replace them with respected values 
	 * (in the provided datacontext).
	 * Note: If <code>dataContext</code> is null, only predefined variables are resolved.
	 * @param source source data to process
	 * @param dataContext the datacontext to find and replace the EL values.
	 * @return the processed string.
	 */
	public String ProcessData(String source, BxDataContext dataContext) {
		return ProcessData(source, dataContext, false);
	}

	/**
	 * Process the string including EL expressions and replace them with respected values 
	 * (in the provided datacontext).
	 * Note: If <code>dataContext</code> is null, only predefined variables are resolved.
	 * @param source source data to process
	 * @param dataContext the datacontext to find and replace the EL values.
	 * @param urlEncoded a boolean value indicates that EL expressions in the source data must 
	 * be processed and replaced with their URL encoded representations.
	 * @return the processed string.
	 */
	public String ProcessData(String source, BxDataContext dataContext, boolean urlEncoded) {
		if(BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "START: ProcessData(source: " + source + ")");
		
		// Only empty input is an error. A non-empty source with no expressions comes back
		// unchanged.
		if (TextUtils.isEmpty(source)) {
			throw new IllegalArgumentException("'source' cannot be NULL or EMPTY string when processing for EL.");
		}
		
		// Running difference between result and source lengths. It maps matcher positions, which
		// always refer to the original source, onto the edited builder.
		int offset = 0;
		final StringBuilder result = new StringBuilder(source);

		String elExpression;
		String resolvedEL;
		final Matcher matcher = EL_PATTERN.matcher(source);

		while (matcher.find()) {
			resolvedEL = null;
			elExpression = matcher.group(EL_PATTERN_GROUP_ALL);
			
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "EL expression detected: " + elExpression);
			
			// Predefined variables take priority, so a data context entry whose key matches one of
			// them is never consulted.
			if (PREDEFINED_VARIABLE.contains(elExpression)) {
				resolvedEL = ResolvePredefinedVariable(elExpression);
			} else if (dataContext != null) {
				if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Trying to resolve dataContext variable...");
				
				// The key inside the braces: a context entry followed by dot-separated property names.
				elExpression = matcher.group(EL_PATTERN_GROUP_KEY);
				// split takes a regex, so the dot is quoted; unquoted it would match every
				// character. "user.address.city" becomes ["user", "address", "city"].
				String[] keyParts = elExpression.split(Pattern.quote("."));
				// If the first part is not in the context, resolvedEL stays null and the
				// expression is left as written.
				Object property  = dataContext.Get(keyParts[0]);
				if (property != null) {
					for (int i=1; i < keyParts.length; i++) {
						// When an intermediate value is not a resolver, the walk stops and that
						// value's toString is used for the remaining parts. When ResolveProperty
						// returns null, the next part lands here as well, and the result becomes
						// NA.
						if (property != null && property instanceof BxELPropertyResolver) {
							property = ((BxELPropertyResolver)property).ResolveProperty(keyParts[i]);
						} else {
							if(BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, property + " is not BxELPropertyResolver.");
							break;
						}
					}
					
					if (property != null) {
						resolvedEL = property.toString();
					} else {
						resolvedEL = NOT_AVAILABLE;
					}
				} 
			} else {
				// Without a data context, only predefined variables can be substituted.
				if(BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Cannot resolve EL expression. No predefined variable and datacontext was missing: " + elExpression);
			}

			if (resolvedEL != null) {
				if (urlEncoded) {
					// Only the substituted value is encoded; the surrounding source text is left
					// as it is. The single-argument encode uses the platform default charset and
					// turns spaces into "+".
					resolvedEL = URLEncoder.encode(resolvedEL);
				}
				
				if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, 
					String.format("The EL expression '%s' resolved to: %s", elExpression, resolvedEL));
				
				// Start and end come from the original source, so the offset shifts them to where
				// the expression now sits in the builder.
				result.replace(matcher.start() + offset, matcher.end() + offset, resolvedEL);

				// group(ALL) is used because elExpression may already hold only the key. For
				// example, "@@@{x}@@@" (9 characters) replaced by "hello" (5) makes the offset -4,
				// so a later match at source index 20 is edited at builder index 16.
				offset += (resolvedEL.length() - matcher.group(EL_PATTERN_GROUP_ALL).length());
			} else {
				// Unresolved expressions stay in the output and leave the offset unchanged.
				if(BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, 
						String.format("The EL expression '%s' cannot be resolved.", elExpression));
			}
		}

		if(BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "END: ProcessData() = " + result.toString());
		
		return result.toString();
	}

	/**
	 * Checks that the data requires the EL processing.
	 * @param source source data to validate.
	 * @return {@code true} if the string contains EL expressions. Otherwise, {@code false}.
	 */
	public boolean HasEL(String source) {
		if (TextUtils.isEmpty(source)) {
			throw new IllegalArgumentException("'source' cannot be NULL or EMPTY string when processing for EL.");
		}
		
		final Matcher matcher = EL_PATTERN.matcher(source);
		
		// Stops at the first match, because only presence matters.
		boolean result = matcher.find();
		
		if(BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "HasEL() = " + result);
		
		return result;
	}
	
	/**
	 * Resolves the value of the predefined variable.
	 * @param elExpression the EL expression of the predefined variable.
	 * @return the value of the specified predefined variable.
	 */
	private String ResolvePredefinedVariable(String elExpression) {
		if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Resolving predefined variable: " + elExpression);
		
		String value = null;
		
		// The services, identity and location are fetched on every call, whichever variable is
		// requested. Even "platform", which needs none of them, goes through these lookups.
		BxIdentityService identityService = BxServiceFactory.GetIdentityService();
		BxLocationService locationService = BxServiceFactory.GetLocationService();
		BxResourceService resourceService = BxServiceFactory.GetResourceService();
		
		BxIdentity identity = identityService.GetIdentity();
		BxLocation location = locationService.GetLocation();

		// The identity and identity-service branches replace a null or whitespace-only value with
		// NA, so the expression is still substituted.
		if ("@@@{bx:system:devicename}@@@".equals(elExpression)) {
			value = identity.GetDeviceName();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:system:platform}@@@".equals(elExpression)) {
			value = "Android";
		} else if ("@@@{bx:system:devicemodel}@@@".equals(elExpression)) {
			value = identity.GetDeviceModel();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:system:devicerevision}@@@".equals(elExpression)) {
			value = identity.GetDeviceRevision();

			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:system:deviceimei}@@@".equals(elExpression)) {
			value = identity.GetDeviceID();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:system:msisdn}@@@".equals(elExpression)) {
			value = identity.GetMSISDN();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:tenant}@@@".equals(elExpression)) {
			value = identityService.GetTenant();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:appid}@@@".equals(elExpression)) {
			value = identityService.GetApplication();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if("@@@{bx:app:hostid}@@@".equals(elExpression)) {
			value = identityService.GetApplicationIdentifier();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:name}@@@".equals(elExpression)) {
			value = identityService.GetTitle();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:campaign}@@@".equals(elExpression)) {
			value = identityService.GetCampaign();

			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:idgroup}@@@".equals(elExpression)) {
			value = identityService.GetIdGroup();
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:latitude}@@@".equals(elExpression)) {
			// String.valueOf turns the numeric coordinate into text, for example 51.5.
			value = String.valueOf(location.GetLatitude());
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:longitude}@@@".equals(elExpression)) {
			value = String.valueOf(location.GetLongitude());

			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if ("@@@{bx:app:params}@@@".equals(elExpression)) {
			// Looks up a resource whose key is the expression itself. There is no NA fallback
			// here, so a null result leaves the expression in place. The cast requires the stored
			// value to be a String.
			value = (String) resourceService.Get("@@@{bx:app:params}@@@", "literal", BxResourceService.SCOPE_NON_MANAGEABLE_DATA);
		} else if ("@@@{bx:system:deviceresolution}@@@".equals(elExpression)) {
			// Width and height are joined with "x", so 720 and 1280 give "720x1280".
			value = String.format("%sx%s", identityService.DeviceScreenWidth(), identityService.DeviceScreenHeight());
		} else if ("@@@{bx:system:display:width}@@@".equals(elExpression)) {
			value = Integer.toString(identityService.DeviceScreenWidth());
		} else if ("@@@{bx:system:display:height}@@@".equals(elExpression)) {
			value = Integer.toString(identityService.DeviceScreenHeight());
		} else if("@@@{bx:system:network:connected}@@@".equals(elExpression)) {
			final BxApplication app = BxApplication.GetInstance();
			// Produces the text "true" or "false".
			value = Boolean.valueOf(app.IsNetworkAvailableAndConnected()).toString();
		} else if("@@@{bx:system:android:playservices:license}@@@".equals(elExpression)) {
			final BxApplication app = BxApplication.GetInstance();
			// Substitutes the Play services open source license text, with NA when it is empty.
			value = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(app);
			
			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if("@@@{bx:app:manifestversion}@@@".equals(elExpression)) {
			value = identityService.GetManifestVersion();

			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else if("@@@{bx:app:keywords}@@@".equals(elExpression)) {
			value = identityService.GetKeywords();

			if (value == null || value.trim().length() <= 0) {
				value = NOT_AVAILABLE;
			}
		} else {
			// Reached only when the expression matches none of the branches above, and leads to
			// null.
			if(BxLogger.IsError()) BxLogger.error(LOG_TAG, "Could not find mechanism to resolve predefined variable!");
			value = null;
		}

		return value;
	}
	
}
