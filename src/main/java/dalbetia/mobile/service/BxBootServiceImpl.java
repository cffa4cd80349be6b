/*
 * Checks a remote manifest for a newer application version and, on request, performs the update.
 * The update downloads the new manifest and fetches the resources it lists into a fresh storage
 * scope. It then deletes resources that the old manifest listed and the new one does not, purges
 * entries the scope service returns, and stores the new manifest as the root property bag. The
 * version check and the manifest download both send the query built by GetManifestParams to the
 * identity service's manifest URL. Collaborators are looked up in PostInitService and released in
 * DestroyService, so the public methods need to run between those calls.
 */
package dalbetia.mobile.service;

import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.model.BxIdentity;
import dalbetia.mobile.model.BxLocation;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.BxResourceType;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUpdateManager;
import dalbetia.mobile.util.BxUrlUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class BxBootServiceImpl extends BxBaseService implements BxBootService
{
	private static final String LOG_TAG = "BxBootService";

	/**
	 * Collaborating services, assigned in PostInitService and set to null in DestroyService; the
	 * methods below dereference them without null checks.
	 */
	private BxDownloadService downloadService;
	private BxCacheService cacheService;
	private BxResourceService resourceService;
	private BxIdentityService identityService;
	private BxLocationService locationService;
	private BxPropertyService propertyService;
	private BxTemplateService templateService;
	private BxResourceInformationService resourceInfoSerice;
	/**
	 * Progress listeners, created in InitService and set to null in DestroyService, so
	 * registration and notification only work between the two.
	 */
	private Set<BxUpdateProcessListener> updateListeners;

	@Override
	void InitService()
	{
		// Setup runs once; a repeated call leaves the listener set and the update-request flag
		// untouched.
		if (!this.IsInitialized())
		{
			this.updateListeners = new HashSet<BxUpdateProcessListener>();
			// Clearing the flag lets the next HasNewVersion call query the server again.
			BxUpdateManager.SetUpdateRequestExecuted(false);

			super.InitService();
		}
	}

	@Override
	void PostInitService()
	{
		// These lookups happen here rather than in InitService; HasNewVersion, UpdateVersion and
		// GetManifestParams all need them.
		this.identityService = BxServiceFactory.GetIdentityService();
		this.locationService = BxServiceFactory.GetLocationService();
		this.propertyService = BxServiceFactory.GetPropertyService();
		this.downloadService = BxServiceFactory.GetDownloadService();
		this.resourceService = BxServiceFactory.GetResourceService();
		this.resourceInfoSerice = BxServiceFactory.GetResourceInformationService();
		this.templateService = BxServiceFactory.GetTemplateService();
		this.cacheService = BxServiceFactory.GetCacheService();

		super.PostInitService();
	}

	@Override
	void DestroyService()
	{
		if (!this.IsDestroyed())
		{
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Destroying service...");

			// Listener methods and UpdateVersion use this set, so they cannot be used once it is
			// cleared.
			if (this.updateListeners != null)
			{
				this.updateListeners.clear();
				this.updateListeners = null;
			}

			this.identityService = null;
			this.locationService = null;
			this.propertyService = null;
			this.downloadService = null;
			this.resourceService = null;
			this.resourceInfoSerice = null;
			this.templateService = null;
			this.cacheService = null;

			super.DestroyService();
		}
	}

    @Override
    public boolean HasNewVersion()
    {
		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "START: Has new version...");

		boolean hasNewVersion = false;

		// The flag is set only when a check finds nothing new or checking is turned off, so one
		// negative answer makes later calls return false without a request; a positive answer
		// leaves the flag clear and the next call asks again.
		if (!BxUpdateManager.HasUpdateRequestExecuted())
		{
			BxApplicationContext appContext = BxApplicationContext.GetInstance();
			if (appContext.CheckForNewVersion())
			{
				if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Sending request for a new version...");

				// These are the same parameters and URL that DownloadNewApplicationManifest uses,
				// so the check and the download describe the same client.
				Map<String, String> params = this.GetManifestParams();
				String manifestUrl = this.identityService.GetManifestUrl();
				hasNewVersion = this.downloadService.CheckForContent(manifestUrl, params, "GET");

				if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "New version request responce received: " + hasNewVersion);
			}

			if (!hasNewVersion)
			{
				BxUpdateManager.SetUpdateRequestExecuted(true);
			}
		}

		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "END: Has new version: " + hasNewVersion);

		return hasNewVersion;
    }

	/**
	 * Returns false only when the new manifest cannot be downloaded or cast; past that point it
	 * returns true even if resource downloads fail, since those failures are only logged and
	 * queued as diagnostic reports.
	 */
	@Override
	public boolean UpdateVersion()
	{
		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "START: UpdateVersion()");

		long startTime = System.currentTimeMillis();
		boolean result = false;

		BxDiagnosticsService diagnosticsService = BxServiceFactory.GetDiagnosticsService(); 
		BxLicensingService licensingService = BxServiceFactory.GetLicensingService();

		licensingService.PushRequest("UPDATE"); //Set license update istruction for next request

		// Listeners hear the start even when the manifest download then fails and nothing else
		// follows.
		this.NotifyOnUpdateStarted();

		BxPropertyBag newAppManifest = this.DownloadNewApplicationManifest();
		if (newAppManifest == null)
		{
			if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Could not download new application manifest file.");

			if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "END: UpdateVersion() - result 'false'");
			return result;
		}

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "New appliation manifest file downloaded and parsed in " + (System.currentTimeMillis() - startTime) + " ms.");

		List<BxUpdateResource> newResources = this.ParseManifestForUpdateableResources(newAppManifest);
		// Listeners receive the number of resources about to be processed, or 0 when the manifest
		// lists none.
		this.NotifyOnManifestDownloaded(newResources != null ? newResources.size() : 0);

		// An optional 'update.parameters' string in the downloader section is template-expanded
		// and parsed into query parameters that go with every resource download; additionalParams
		// stays null when the value is missing, empty or yields no parameters.
		BxPropertyBag svcDownloaderPropertyBag = propertyService.GetPropertyBag(newAppManifest, "urn:bx:merlin:svc:downloader");
		BxPropertyValue propertyValue = propertyService.GetPropertyValue(svcDownloaderPropertyBag, "update.parameters");
		Map<String, String> additionalParams = null;
		if (propertyValue != null)
		{
			String additionalParamsString = (String)propertyValue.GetValue();
			if (!TextUtils.isEmpty(additionalParamsString))
			{
				if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Additional parameters found in the manifest: " + additionalParamsString);

				additionalParamsString = this.templateService.ProcessData(additionalParamsString);

				Map<String, String> extractedParams = BxUrlUtils.ExtractURLParametersFromString(additionalParamsString);
				if (extractedParams != null && extractedParams.size() > 0)
				{
					additionalParams = new HashMap<String, String>(extractedParams);
				}
			}
		}

		// Each update stores resources under a new negative scope: a current scope of -3 gives -4,
		// while 0 or any positive value gives -1, so the new scope differs from the current one.
		int currManifestScope = this.resourceInfoSerice.GetCurrentManifestResourcesScope();
		int newManifestScope;
		if (currManifestScope <= -1)
		{
			newManifestScope = currManifestScope - 1;
		}
		else
		{
			newManifestScope = -1;
		}

		//Download new url resources
		if (newResources != null && newResources.size() > 0)
		{
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "New application resources count: " + newResources.size());

			String resourceUrl;

			// The cache is emptied before any resource is fetched, and each persisted resource's
			// URL is evicted again right after it is stored.
			this.cacheService.RemoveAll();

			//Disable compatibility mode while the manifest resources are downloaded
			final BxApplicationContext appContext = BxApplicationContext.GetInstance();
			// Read with FALSE defaults and written back after the loop, so the prior settings
			// return; a flag that was absent is written back as false.
			final Boolean useImagePrescaling = appContext.Get("compatibilityUseImagePreScaling", Boolean.FALSE);
			final Boolean convertDips = appContext.Get("compatibilityConvertDipToDevicePx", Boolean.FALSE);
			final Boolean scaleFonts = appContext.Get("compatibilityScaleFontUsingDeviceDensity", Boolean.FALSE);

			if (useImagePrescaling || convertDips || scaleFonts)
			{
				appContext.PutBoolean("compatibilityUseImagePreScaling", false);
				appContext.PutBoolean("compatibilityConvertDipToDevicePx", false);
				appContext.PutBoolean("compatibilityScaleFontUsingDeviceDensity", false);
			}

			BxUpdateResource resource;
			// The list is walked from its end, so the index passed to NotifyOnResourceDownloaded
			// counts down to 0; a null entry is skipped without a notification.
			for (int i = newResources.size() - 1; i >= 0; i--)
			{
				if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "'" + i + "' resources left to download...");

				resource = newResources.get(i);
				if (resource == null)
				{
					continue;
				}

				resourceUrl = resource.GetUrl();
				resourceUrl = BxCommonUtils.SafeTrimString(resourceUrl);
				if (!TextUtils.isEmpty(resourceUrl))
				{
					if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Trying to download external resource: " + resource);

					if (this.resourceService.IsLocalResource(resourceUrl, resource.GetResourceType())) //First deleting any local resource that the remote update might have which might be different
					{
						this.resourceService.Remove(resourceUrl);
					}

					// Expansion runs after the local copy is removed, so the removal uses the
					// unexpanded URL while download and storage use the expanded one.
					if (this.templateService.HasTemplates(resourceUrl))
					{
						if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Processing template url: " + resourceUrl);

						resourceUrl = this.templateService.ProcessData(resourceUrl);
					}

					// An empty or invalid URL after expansion is only logged, with no diagnostic
					// report.
					if (!TextUtils.isEmpty(resourceUrl) && BxUrlUtils.IsValidURL(resourceUrl))
					{
						Object downloadedResource = null;
						// A download exception is only logged; downloadedResource stays null and
						// takes the diagnostic branch below.
						try
						{
							downloadedResource = this.downloadService.Download(resourceUrl, additionalParams, "GET", resource.GetResourceType());
						}
						catch (Exception e)
						{
							if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "An exception has occured while downloading resource: " + resourceUrl, e);
						}

						if (downloadedResource != null)
						{
							if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Trying to persist resource: " + resourceUrl);

							// Stored under newManifestScope, the same scope later passed to
							// UpdateManifestResourcesScope.
							this.resourceService.Set(resourceUrl, downloadedResource, resource.GetResourceType(), newManifestScope);

							this.cacheService.Remove(resourceUrl);
						}
						else
						{
							diagnosticsService.QueueDiagnosticReport(null, "Cannot download resource from url: " + resource);
						}
					}
					else
					{
						if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "The resourse is not a valid URL: " + resourceUrl);
					}
				}

				this.NotifyOnResourceDownloaded(i);
			}

			//Restore compatibility mode if any 
			appContext.PutBoolean("compatibilityUseImagePreScaling", useImagePrescaling);
			appContext.PutBoolean("compatibilityConvertDipToDevicePx", convertDips);
			appContext.PutBoolean("compatibilityScaleFontUsingDeviceDensity", scaleFonts);
		}

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "New application's resources downloaded and persisted after " + (System.currentTimeMillis() - startTime) + " ms.");

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Removing old and unused application resources...");

		//Delete resources old url resources
		List<BxUpdateResource> oldResources = null;
		// Resources that the stored root manifest lists but the new list lacks are removed by URL;
		// list membership uses BxUpdateResource.equals, which compares URL and normalized type.
		BxPropertyBag oldPropertyBag = this.propertyService.GetRootPropertyBag();
		if (oldPropertyBag != null)
		{
			oldResources = this.ParseManifestForUpdateableResources(oldPropertyBag);
		}
		else if (BxLogger.IsWarn())
		{
			BxLogger.warn(LOG_TAG, "Could not retrive old root property bag from propertyService.");
		}

		if (oldResources != null && oldResources.size() > 0)
		{
			BxUpdateResource currResourcesToCheck;
			for (int i = oldResources.size() - 1; i >= 0; i--)
			{
				currResourcesToCheck = oldResources.get(i);
				// When the new manifest yields no resources, every old resource is removed.
				if (currResourcesToCheck != null && (newResources == null || !newResources.contains(currResourcesToCheck)))
				{
					if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Removing old/unused manifest resource: " + currResourcesToCheck);

					this.resourceService.Remove(currResourcesToCheck.GetUrl());
				}
			}
		}

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Old manifest resources removed.");

		this.NotifyOnOldManifestResourcesRemoved();

		//Delete OLD cached resources
		List<String> oldCachedResourcesToRemove = this.resourceInfoSerice.UpdateManifestResourcesScope(newManifestScope);
		if (oldCachedResourcesToRemove != null && oldCachedResourcesToRemove.size() > 0)
		{
			for (String url : oldCachedResourcesToRemove)
			{
				if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Removing old/unused cached resource: " + url);

				this.resourceService.Remove(url);
			}
		}

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Old cached resources removed.");

		this.NotifyOnOldCachedResourcesRemoved();

		//Persist new root property bag (manifest file)
		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Persisting new root property bag (manifest).");

		// The new manifest becomes the root bag only after all downloads and removals, which is
		// why the old-resource pass above still reads the previous manifest.
		this.propertyService.SetRootPropertyBag(newAppManifest);
		
		this.NotifyOnNewManifestPersisted();

		// The application is told last, after listeners have seen the manifest persisted.
		BxApplication.GetInstance().OnApplicationUpdate();

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Application updated in " + (System.currentTimeMillis() - startTime) + " ms.");
		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "END: UpdateVersion() - result 'true'");

		result = true;
		return result;
	}

	/**
	 * Merges image URLs and update-section entries into one list: images first, trimmed and typed
	 * 'bitmap', then update entries not equal to one already present. Returns null when both
	 * sources are null or empty, and callers treat that like an empty list.
	 */
	private List<BxUpdateResource> ParseManifestForUpdateableResources(BxPropertyBag appManifest)
	{
		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Retrieving resources urls from application manifest.");

		//Parse images
		List<String> newImages = this.ParseImagesFromManifest(appManifest);

		//Parse update section
		List<BxUpdateResource> otherResources = this.ParseUpdateSectionFromManifest(appManifest);

		//Build list with update resources
		List<BxUpdateResource> newResources = null;
		// Capacity is the sum of both sources; the final list can be smaller, or even empty, after
		// blank images and duplicate update entries are dropped.
		int newResCount = (newImages != null ? newImages.size() : 0) + (otherResources != null ? otherResources.size() : 0);
		if (newResCount > 0)
		{
			newResources = new ArrayList<BxBootServiceImpl.BxUpdateResource>(newResCount);

			//Add images from manifest
			String imageUrl;
			if (newImages != null && newImages.size() > 0)
			{
				for (int i = newImages.size() - 1; i >= 0; i--)
				{
					imageUrl = newImages.get(i);
					if (imageUrl != null)
					{
						imageUrl = imageUrl.trim();
						if (imageUrl.length() > 0)
						{
							newResources.add(new BxUpdateResource(imageUrl, "bitmap"));
						}
					}
				}
			}

			if (otherResources != null && otherResources.size() > 0)
			{
				BxUpdateResource currElement;
				for (int i = otherResources.size() - 1; i >= 0; i--)
				{
					currElement = otherResources.get(i);
					// contains relies on BxUpdateResource.equals, so an update entry with the same
					// URL and normalized type as an image is skipped.
					if (!newResources.contains(currElement))
					{
						newResources.add(currElement);
					}
				}
			}
		}

		return newResources;
	}

	/**
	 * Reads string values of the 'urn:bx:merlin:svc:update' bag as resources with their declared
	 * type. Returns null when the bag is missing or empty, otherwise a list that may be empty;
	 * null entries, elements that are not BxPropertyValue, and non-string or blank values are
	 * dropped.
	 */
	private List<BxUpdateResource> ParseUpdateSectionFromManifest(BxPropertyBag appManifest)
	{
		if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Retrieving update section resources from application manifest.");

		List<BxUpdateResource> resources = null;

		BxPropertyBag updatePropertyBag = this.propertyService.GetPropertyBag(appManifest, "urn:bx:merlin:svc:update");
		if (updatePropertyBag != null)
		{
			if (updatePropertyBag.Count() > 0)
			{
				resources = new ArrayList<BxUpdateResource>(updatePropertyBag.Count());

				Object propertyBagValueObj;
				BxPropertyValue propertyValue;
				Object valueObj;
				for (Enumeration<Object> values = updatePropertyBag.GetValues(); values.hasMoreElements();)
				{
					propertyBagValueObj = values.nextElement();

					if (propertyBagValueObj == null)
					{
						continue;
					}

					if (propertyBagValueObj instanceof BxPropertyValue)
					{
						propertyValue = (BxPropertyValue)propertyBagValueObj;
						valueObj = propertyValue.GetValue();
						if (valueObj != null)
						{
							if (valueObj instanceof String)
							{
								String value = (String)valueObj;
								value = BxCommonUtils.SafeTrimString(value);

								//Entries of the "imageAt2x" resource type are skipped
								if (!TextUtils.isEmpty(value) && !"imageAt2x".equalsIgnoreCase(propertyValue.GetResourceType()))
								{
									// A null or empty resource type makes the BxUpdateResource
									// constructor throw IllegalArgumentException, which leaves
									// this method and UpdateVersion.
									resources.add(new BxUpdateResource(value, propertyValue.GetResourceType()));
								}
							}
							else if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Incorrect propery value, value type found in the update service propery bag BxPropertyValue element. Extected String: " + valueObj);
						}
					}
					else if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Incorrect propery value type as an element found in the update service propery bag: " + propertyBagValueObj);
				}
			}
		}
		else if (BxLogger.IsWarn())
		{
			BxLogger.warn(LOG_TAG, "No update service propery bag has been found in the manifest.");
		}

		return resources;
	}

	/**
	 * Collects string values of all 'bitmap' typed properties; going through a HashSet means the
	 * returned order is not the manifest's. Returns null when the lookup finds nothing, and an
	 * empty list when every item found is a non-string.
	 */
	private List<String> ParseImagesFromManifest(BxPropertyBag appManifest)
	{
		if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Retrieving images urls from application manifest file.");

		List<String> newImages = null;

		Vector<?> newImagesList = this.propertyService.GetPropertyValuesByResourceType(appManifest, "bitmap", false, true);
		if (newImagesList != null && newImagesList.size() > 0)
		{
			Set<String> newImagesSet = new HashSet<String>(newImagesList.size()); //To avoid duplicant values
			Object imageUrl;
			for (Iterator<?> iterator = newImagesList.iterator(); iterator.hasNext();)
			{
				imageUrl = iterator.next();
				if (imageUrl != null && imageUrl instanceof String)
				{
					newImagesSet.add((String)imageUrl);
				}
			}

			newImages = new ArrayList<String>(newImagesSet);
		}

		return newImages;
	}

	/**
	 * Downloads the manifest as a 'prop' resource with the HasNewVersion query. Any exception,
	 * including a result that fails the BxPropertyBag cast, is queued as a diagnostic report and
	 * logged, and null is returned; a null download result also comes back as null.
	 */
	private BxPropertyBag DownloadNewApplicationManifest()
	{
		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Downloading new application manifest file.");

		Map<String, String> params = this.GetManifestParams();
		String manifestUrl = this.identityService.GetManifestUrl();

		BxPropertyBag newAppManifest = null;
		try
		{
			newAppManifest = (BxPropertyBag)this.downloadService.Download(manifestUrl, params, "GET", "prop");
		}
		catch (Exception e)
		{
			BxDiagnosticsService diagnosticsService = BxServiceFactory.GetDiagnosticsService(); 
			diagnosticsService.QueueDiagnosticReport(null, e.toString());

			if (BxLogger.IsError()) BxLogger.error(LOG_TAG, "Error while downloading new application manifest.", e);
		}

		return newAppManifest;
	}

	/* (non-Javadoc)
	 * @see dalbetia.mobile.service.BxBootService#AddUpdateProcessListener(dalbetia.mobile.service.BxBootService.BxUpdateProcessListener)
	 */
	@Override
	public boolean AddUpdateProcessListener(BxUpdateProcessListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("Update listener cannot be NULL.");
		}

		// Set semantics: re-adding a registered listener returns false, and it is still notified
		// once per event.
		return this.updateListeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see dalbetia.mobile.service.BxBootService#RemoveUpdateProcessListener(dalbetia.mobile.service.BxBootService.BxUpdateProcessListener)
	 */
	@Override
	public boolean RemoveUpdateProcessListener(BxUpdateProcessListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("Update listener cannot be NULL.");
		}

		// Returns false when the listener was not registered.
		return this.updateListeners.remove(listener);
	}

	/**
	 * Builds the manifest query from identity, device and location data; every value goes through
	 * AddValueToParams, so null or empty values leave their key out instead of sending it blank.
	 */
	private Map<String, String> GetManifestParams()
	{
		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "START: GetManifestParams()");

		BxIdentity identity = this.identityService.GetIdentity();
		BxLocation location = this.locationService.GetLocation();
		String appId = this.identityService.GetApplication();
		String appTitle = this.identityService.GetTitle();
		String version = this.identityService.GetManifestVersion();
		String campaign = this.identityService.GetCampaign();
		String idGroup = this.identityService.GetIdGroup();
		String clientType =  this.identityService.GetClientType();
		String clientTypeClass = this.identityService.GetClientTypeClass();
		String manifestHostAppId = this.identityService.GetApplicationIdentifier();
		String tentant =  this.identityService.GetTenant();
		// Width and height are joined with 'x', so 1080 and 1920 give '1080x1920'.
		String deviceResolution = String.format("%sx%s", this.identityService.DeviceScreenWidth(), this.identityService.DeviceScreenHeight());

		Map<String, String> params = new HashMap<String, String>();
		this.AddValueToParams(params, "client_type", clientType);
		this.AddValueToParams(params, "client_type_class", clientTypeClass);
		this.AddValueToParams(params, "tenant", tentant);
		this.AddValueToParams(params, "title", appTitle); //Send application title
		this.AddValueToParams(params, "manifest_host_appid", manifestHostAppId);
		this.AddValueToParams(params, "manifest_urn", appId); //Send application id
		this.AddValueToParams(params, "manifest_id", version); //Send application version
		this.AddValueToParams(params, "dev_resolution", deviceResolution);
		this.AddValueToParams(params, "idgroup", idGroup);
		this.AddValueToParams(params, "campaign", campaign);
		// Device keys are added only when an identity is available.
		if (identity != null)
		{
			this.AddValueToParams(params, "platform", identity.GetDeviceName());
			this.AddValueToParams(params, "osversion_level", identity.GetDeviceMajorOSRevision());
			this.AddValueToParams(params, "os_version", identity.GetDeviceRevision());
			this.AddValueToParams(params, "dev_model", identity.GetDeviceModelName());
			this.AddValueToParams(params, "dev_name", identity.GetDeviceModel());
			this.AddValueToParams(params, "dev_id", identity.GetDeviceID());
		}

		if (location != null)
		{
			// String.valueOf never returns an empty string, so both coordinates are always sent
			// once a location is known.
			this.AddValueToParams(params, "latitude", String.valueOf(location.GetLatitude()));
			this.AddValueToParams(params, "longitude", String.valueOf(location.GetLongitude()));
		}

		if (BxLogger.IsTrace()) BxLogger.trace(LOG_TAG, "END: GetManifestParams() - '" + params.size() + "' param entries.");

		return params;
	}	

	private void AddValueToParams(Map<String, String> params, String key, String value)
	{
		// The key check runs only when assertions are enabled.
		assert(key != null);

		if (!TextUtils.isEmpty(value))
		{
			params.put(key, value);
		}
	}

	/**
	 * Immutable pair of a resource URL and its parent resource type; equals and hashCode use both
	 * fields plus the enclosing service instance, which lets list contains calls find duplicates.
	 */
	private class BxUpdateResource
	{
		private final String url;
		private final String resourceType;

		public BxUpdateResource(String url, String resourceType)
		{
			super();

			if (TextUtils.isEmpty(url))
			{
				throw new IllegalArgumentException("'url' cannot be NULL or EMPTY.");
			}

			if (TextUtils.isEmpty(resourceType))
			{
				throw new IllegalArgumentException("'resourceType' cannot be NULL or EMPTY.");
			}

			String type = BxResourceType.Util.GetParentType(resourceType); //We need raw resource type
			// If GetParentType returns null or empty, the given type is kept as is.
			if (TextUtils.isEmpty(type))
			{
				type = resourceType;
			}

			this.url = url;
			this.resourceType = type;
		}

		public String GetUrl()
		{
			return url;
		}

		public String GetResourceType()
		{
			return resourceType;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Hashes the same three values that equals compares, so equal resources hash alike.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((resourceType == null) ? 0 : resourceType.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BxUpdateResource other = (BxUpdateResource)obj;
			// Resources that belong to different service instances are never equal.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (resourceType == null)
			{
				if (other.resourceType != null)
					return false;
			}
			else if (!resourceType.equals(other.resourceType))
				return false;
			if (url == null)
			{
				if (other.url != null)
					return false;
			}
			else if (!url.equals(other.url))
				return false;
			return true;
		}

		private BxBootServiceImpl getOuterType()
		{
			return BxBootServiceImpl.this;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			// Field details appear only when debug logging is on; otherwise Object.toString gives
			// the class name and identity hash.
			if (BxLogger.IsDebug())
			{
				return "BxUpdateResource [url=" + this.url + ", resourceType=" + this.resourceType + "]";
			}
			else
			{
				return super.toString();
			}
		}
	}

	/**
	 * Each notifier walks the listener set in HashSet order, which is unspecified; adding or
	 * removing a listener inside a callback changes the set mid-iteration, which HashSet's
	 * iterator rejects with ConcurrentModificationException.
	 */
	private void NotifyOnUpdateStarted()
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnUpdateStarted();
		}
	}

	private void NotifyOnManifestDownloaded(int newResourcesCount)
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnManifestDownloaded(newResourcesCount);
		}
	}

	/**
	 * The index is that of the resource just handled, and values arrive in decreasing order ending
	 * at 0.
	 */
	private void NotifyOnResourceDownloaded(int downloadedResourceIndex)
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnResourceDownloaded(downloadedResourceIndex);
		}
	}

	private void NotifyOnOldManifestResourcesRemoved()
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnOldManifestResourcesRemoved();
		}
	}

	private void NotifyOnOldCachedResourcesRemoved()
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnOldCachedResourcesRemoved();
		}
	}

	private void NotifyOnNewManifestPersisted()
	{
		for (BxUpdateProcessListener listener: this.updateListeners)
		{
			listener.OnNewManifestPersisted();
		}
	}
}
