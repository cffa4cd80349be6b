/*
 * Declares getters through which other code reads facts about the running client and its
 * installation, such as tenant, screen size, manifest details and identity, without knowing how
 * they are obtained.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.BxIdentity;

public interface BxIdentityService {

	String GetTenant();

	String GetClientType();

	String GetClientTypeClass();

	int DeviceScreenWidth();

	int DeviceScreenHeight();
	
	String GetManifestVersion();
	
	String GetApplicationIdentifier();
	
	BxIdentity GetIdentity();

	boolean IsTablet();

	String GetIdGroup();

	public String GetAssetContentProviderAuthority();

	public String GetManifestUrl();

	public String GetApplication();

	public String GetTitle();

	public String GetCampaign();

	public String GetKeywords();

}
