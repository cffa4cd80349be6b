/*
 * Supplies the values that identify this device and application to the rest of the service layer.
 * A device identity is built once from build and telephony data. Four resource-backed settings
 * (tenant, fixed application identifier, manifest URL, asset provider authority) are resolved once
 * and cached. Title, campaign, id group and keywords are read from the property service on every
 * call. InitService must run before GetIdentity because it supplies the telephony manager, and
 * PostInitService must run before the property getters. Every lazily cached value is built in a
 * local and written to its field only when complete, under one shared lock.
 */
package dalbetia.mobile.service;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.R;
import dalbetia.mobile.exception.BxDalbetiaRuntimeException;
import dalbetia.mobile.model.BxIdentity;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlUtils;

import java.util.UUID;

class BxIdentityServiceImpl extends BxBaseService implements BxIdentityService
{
    private static final String LOG_TAG = "BxIdentityServiceImpl";
    /**
     * One lock serves all four lazy initializations, so a thread resolving the tenant also blocks
     * a thread resolving the manifest URL; none of them calls another while holding it.
     */
    private final Object locker = new Object();
    private BxPropertyService propertyService;
    private TelephonyManager telephonyManager;
    /**
     * These fields are volatile so the unlocked first null check in each getter sees either null
     * or a completely built value.
     */
    private volatile BxIdentity identity;
    private volatile String tenant;
    private volatile String manifestUrl;
    private volatile String manifestHostId;
    private String assetContentProviderAuthority;

    @Override
    void InitService()
    {
        // Repeated InitService calls keep the first telephony manager and do not re-run the base
        // initialization.
        if (!IsInitialized())
        {
            telephonyManager = (TelephonyManager) BxApplication.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);
            super.InitService();
        }
    }

    @Override
    void PostInitService()
    {
        // GetTitle, GetApplication, GetCampaign, GetIdGroup and GetManifestVersion dereference
        // this field, so calling any of them before PostInitService throws a NullPointerException.
        propertyService = BxServiceFactory.GetPropertyService();
        super.PostInitService();
    }

    @Override
    public BxIdentity GetIdentity()
    {    	
    	if (this.identity == null)
    	{
    	    synchronized (locker)
    	    {
    	        if (this.identity == null)
    	        {
    	        	// Built aside and published once complete, so the unlocked check never hands out
    	        	// an identity still being filled.
    	        	final BxIdentity identity = new BxIdentity();
            		
    	    		identity.SetDeviceName("Android");
    	    		identity.SetDeviceModel(android.os.Build.MODEL);
    	    		identity.SetDeviceModelName(android.os.Build.DEVICE);
    	    		identity.SetDeviceRevision(android.os.Build.VERSION.RELEASE);
    	    		identity.SetDeviceMajorOSRevision(String.valueOf(android.os.Build.VERSION.SDK_INT));
    	        	
            		// On Android getDeviceId can return null, for example on devices without
            		// telephony; that raw value is what SetDeviceIMEI receives below, before the
            		// null is replaced for hashing.
            		String deviceImei = telephonyManager.getDeviceId();
    	        	
                    identity.SetDeviceIMEI(deviceImei);
                    identity.SetMSISDN(telephonyManager.getLine1Number());
                    
                    final ContentResolver cr = BxApplication.GetInstance().getContentResolver();
                    // Prefixing with "" turns a null result into the four-character text "null",
                    // so hashCode below is never called on null.
                    String androidId = "" + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);                    
                    String simSerial = "" + telephonyManager.getSimSerialNumber();

            		// The IMEI was not prefixed like the other two inputs, so null is replaced
            		// here before hashCode is called.
            		if (deviceImei == null)
            			deviceImei = "";
            			
            		// The most significant 64 bits are the sign-extended hash of the Android id.
            		// The least significant bits are the IMEI hash in the upper 32 and the SIM
            		// serial hash in the lower 32. The mask stops a negative SIM hash from
            		// sign-extending over the IMEI half: a hash of -1 becomes 0x00000000FFFFFFFF
            		// instead of all ones. The same three inputs always give the same id string.
            		UUID deviceUUID = new UUID(
            				androidId.hashCode(), ((long) deviceImei.hashCode() << 32) | (simSerial.hashCode() & 0xFFFFFFFFL));
                    
                    identity.SetDeviceID(deviceUUID.toString());
                    
                    telephonyManager.getSubscriberId();    	        	
                    this.identity = identity;
    	        }
    	    }
    	}
    	
        return this.identity;
    }

    @Override
    public String GetTitle()
    {
        String title = null;
    	
        // Not cached; each call asks the property service again, so a changed property shows up on
        // the next call.
        BxPropertyValue pvTitle = propertyService.GetPropertyValue("urn:bx:merlin:application", "title");
        
        if (pvTitle != null)
        {
            // The cast assumes a string value; any other stored type throws ClassCastException
            // here.
            title = (String) pvTitle.GetValue();
        }
        else
        {
        	BxLogger.warn(LOG_TAG, "Could not find app 'title' property value. Trying to use 'app_name' resource string.");
        	
        	BxApplication application = BxApplication.GetInstance();
        	String appName = application.getString(R.string.app_name);
        	
        	// Returns null only when neither the property nor the resource gives a value; callers
        	// must handle a null title.
        	if (appName != null)
        	{
        		title = appName;
        	}
        	else
        	{
        		BxLogger.error(LOG_TAG, "Could not find app 'title' property value");
        	}
        }
        
        return title;
    }

    @Override
    public String GetApplication()
    {
    	return propertyService.GetApplication();
    }

    @Override
    public String GetApplicationIdentifier()
    {
    	// Double-checked lazy load of a fixed resource. After the first success no lock is taken
    	// again.
    	if (this.manifestHostId == null)
    	{
    	    synchronized (locker)
    	    {
    	        if (this.manifestHostId == null)
    	        {
                	final BxApplication application = BxApplication.GetInstance();
                	final String intenalManifestHostId = application.getString(R.string.manifest_host_appid);

                	// Nothing is cached when the resource is empty, so every call throws again
                	// until the resource is defined.
                	if (TextUtils.isEmpty(intenalManifestHostId))
                	{
                		throw new BxDalbetiaRuntimeException("UNDEFINED FIXED APPLICATION IDENTIFIER (key: manifest_host_appid in strings.xml)");
                	}
	                else
	                {
	                    BxLogger.info(LOG_TAG, "Fixed application identifier set to: " + intenalManifestHostId);
	                    this.manifestHostId = intenalManifestHostId;
	                }
	            }
        	}
    	}
    	
    	return this.manifestHostId;
    }

    @Override
    public String GetManifestVersion()
    {
    	return propertyService.GetVersion();
    }

    @Override
    public String GetCampaign()
    {
        String campaign = null;

        // Looked up on every call; null is returned, with only a warning, when the identity
        // property is missing.
        BxPropertyValue pvCampaign = propertyService.GetPropertyValue(
        		                                               "urn:bx:merlin:svc:identity",
        		                                               "identity.campaign");
        
        if (pvCampaign != null)
        {
            campaign = (String) pvCampaign.GetValue();
        }
        else
        {
        	BxLogger.warn(LOG_TAG, "Could not find app 'campaign' property value");
        }
        
        return campaign;
    }

    @Override
    public String GetTenant()
    {
    	// An empty tenant resource falls back to "dalbetia", so this never returns null or empty.
    	if (this.tenant == null)
    	{
    	    synchronized (locker)
    	    {
    	        if (this.tenant == null)
    	        {
                	final BxApplication application = BxApplication.GetInstance();
                	// The local shadows the field so the fallback can be applied before anything
                	// is published.
                	String tenant = application.getString(R.string.tenant);

	                if (TextUtils.isEmpty(tenant))
	                {
                		BxLogger.warn(LOG_TAG, "UNDEFINED APPLICATION TENANT (key: tenant in strings.xml). Using default tenant: dalbetia");
	                	
	                    tenant = "dalbetia";
	                }
	
	                BxLogger.info(LOG_TAG, "Application tenant set to: " + tenant);
	                this.tenant = tenant;
	            }                
        	}
    	}
    	
    	return this.tenant;
    }

    @Override
    public String GetIdGroup()
    {
    	String idGroup = null;
    	
        final BxPropertyValue pvIdGroup = propertyService.GetPropertyValue(
        		                                                "urn:bx:merlin:svc:identity",
        		                                                "identity.idgroup");
        
        if (pvIdGroup != null)
        {
        	idGroup = (String) pvIdGroup.GetValue();
        }
        else
        {
        	BxLogger.warn(LOG_TAG, "Could not find app 'id group' property value");
        }
        
        return idGroup;
    }

    @Override
    public String GetKeywords()
    {
    	String keywords = null;
    	
        // Goes through the factory instead of the cached field, so this getter does not depend on
        // PostInitService having run.
        final BxPropertyValue pvKeywords = BxServiceFactory.GetPropertyService().GetPropertyValue(
        		                                                "urn:bx:merlin:svc:identity",
        		                                                "identity.keywords");
        if (pvKeywords != null)
        {
        	keywords = (String) pvKeywords.GetValue();
        }
        else
        {
        	BxLogger.warn(LOG_TAG, "Could not find app 'keywords' property value");
        }
        
        return keywords;
    }

    @Override
    public String GetManifestUrl()
    {
    	if (this.manifestUrl == null)
    	{
    	    synchronized (locker)
    	    {
    	        if (this.manifestUrl == null)
    	        {
                	final BxApplication application = BxApplication.GetInstance();
                	// Resolution order: read the resource, expand any templates, then validate; an
                	// empty resource throws and caches nothing.
                	String url = application.getString(R.string.manifestUrl);

                	if (TextUtils.isEmpty(url))
                	{
                		throw new BxDalbetiaRuntimeException("UNDEFINED MANIFEST URL (key: manifestUrl in strings.xml)");
                	}
                    
                	final BxTemplateService templateProxy = BxServiceFactory.GetTemplateService();
                    // Expansion runs only when the string holds template markers, and with no data
                    // context, so only placeholders resolvable without one can be filled.
                    if (templateProxy.HasTemplates(url))
                    {                	
                    	url = templateProxy.ProcessData(url, null);
                    }
                    
                    // Validity is checked after expansion. An expanded value that is not a URL is
                    // replaced by the fallback versioning URL, so once cached the value is never
                    // null.
                    if (!BxUrlUtils.IsValidURL(url))
                    {
                        BxLogger.warn(LOG_TAG, String.format("The defined manifest url '%s' is not a valid URL. Using the fallback versioning url: %s", 
                                                    url, "http://versioning.example/bootconfig.ashx"));
                        
                        url = "http://versioning.example/bootconfig.ashx";	                        	
                    }
	
	                BxLogger.info(LOG_TAG, "Manifest url set to: " + url);
	                this.manifestUrl = url;
                }
            }                
    	}
    	
    	return this.manifestUrl;
    }

    /**
     * The diagonal threshold is in inches, compared against the size computed from display
     * metrics; the two SDK bounds are inclusive API levels.
     */
    private static final double MIN_TABLET_DIAGONAL = 6.1;
    private static final int MAX_HONEYCOMB_VER = 13;
    private static final int MIN_HONEYCOMB_VER = 11;
    
    /**
     * True for API levels 11, 12 and 13 inclusive, whatever the screen size.
     */
    private boolean IsHoneycomb()
    {
    	return (android.os.Build.VERSION.SDK_INT >= MIN_HONEYCOMB_VER &&
    			android.os.Build.VERSION.SDK_INT <= MAX_HONEYCOMB_VER);
    }
    
    @Override
    public boolean IsTablet()
    {
    	// On those API levels every device is reported as a tablet and the screen is not measured.
    	if (this.IsHoneycomb())
    	{
    		return true;
    	}
    	
    	final BxApplication application = BxApplication.GetInstance();

    	// Identify the screen using metrics
        final DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches. densityDpi is the density bucket, so the
        // size is an estimate. For example, 1080x1920 at 480 dpi gives 2.25 by 4.0 inches and a
        // diagonal of about 4.59, so a phone; 1600x2560 at 320 dpi gives 5 by 8 inches and about
        // 9.43, so a tablet.
        final double screenWidth = (double) metrics.widthPixels / metrics.densityDpi;
        final double screenHeight = (double) metrics.heightPixels / metrics.densityDpi;
                
        final double diagonal = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));        
        
        // The comparison is inclusive: a diagonal of exactly 6.1 inches counts as a tablet.
        if (diagonal >= MIN_TABLET_DIAGONAL)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }

    @Override
    public String GetClientType()
    {
        return "MOBILE";
    }

    @Override
    public String GetClientTypeClass()
    {
    	// Recomputed on every call from the current display metrics; nothing is cached.
    	if (this.IsTablet())
    	{    		
    		return "MOBILE_TABLET";
    	}
    	else
    	{
    		return "MOBILE_SMARTPHONE";
    	}
    }

    @Override
    public int DeviceScreenWidth()
    {
        final BxApplication application = BxApplication.GetInstance();

        final DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // Display metrics follow the current configuration, so width and height swap when the
        // screen rotates.
        return metrics.widthPixels;
    }

    @Override
    public int DeviceScreenHeight()
    {
        final BxApplication application = BxApplication.GetInstance();

        final DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Override
    public String GetAssetContentProviderAuthority()
    {
    	// An empty authority resource logs an error and throws IllegalArgumentException rather
    	// than BxDalbetiaRuntimeException; nothing is cached, so every call throws again.
    	if (this.assetContentProviderAuthority == null)
    	{
    	    synchronized (locker)
    	    {
    	        if (this.assetContentProviderAuthority == null)
    	        {
                	final BxApplication application = BxApplication.GetInstance();
                	final String intenalContentProviderAuthority = application.getString(R.string.asset_content_provider_authority);

                	if (TextUtils.isEmpty(intenalContentProviderAuthority))
                	{
                		final String errorMessage = "UNDEFINED APPLICATION ASSET CONTENT PROVIDER AUTHORUTY " +
                				                    "(key: 'asset_content_provider_authority' in 'strings.xml').";
                		
                		BxLogger.error(LOG_TAG, errorMessage);
                		
                		throw new IllegalArgumentException(errorMessage);
	                }
    	        	else
	                {
	                    BxLogger.info(LOG_TAG, "Assets content provider authority set to: " + intenalContentProviderAuthority);
	                    this.assetContentProviderAuthority = intenalContentProviderAuthority;
	                }
	            }
        	}
    	}
    	
    	return this.assetContentProviderAuthority;
    }
}
