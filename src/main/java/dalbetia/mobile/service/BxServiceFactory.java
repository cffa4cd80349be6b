/*
 * Keeps one lazily created instance of each service implementation in its own static field. Each
 * getter uses double-checked locking on its implementation class. CreateService builds an instance
 * with the no-argument constructor and calls InitService, then the getter calls PostInitService
 * while it still holds the lock. DestroyServices destroys every existing instance and nulls each
 * field, so the next getter call builds a fresh one.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.util.BxLogger;

/**
 * The <tt>BxServiceFactory</tt> is a service repository a service lookup
 * utility class that maintains and allows pull access to a singletons services implemenations.
 */
public final class BxServiceFactory {

	private static final String LOG_TAG = "BxServiceFactory";

	/**
	 * Volatile so that a reference written inside the lock is fully visible to threads that read
	 * it in the outer check without locking.
	 */
	private static volatile BxBootServiceImpl bootService = null;
	private static volatile BxIdentityServiceImpl identityService = null;
	private static volatile BxResourceServiceImpl resourceService = null;
	private static volatile BxLicensingServiceImpl licensingService = null;
	private static volatile BxLocationServiceImpl locationService = null;
	private static volatile BxPropertyServiceImpl propertyService = null;
	private static volatile BxCacheServiceImpl cacheService = null;
	private static volatile BxPersistenceServiceImpl persistenceService = null;
	private static volatile BxDownloadServiceImpl downloadService = null;
	private static volatile BxParseServiceImpl parseService = null;
	private static volatile BxConcurrentTaskServiceImpl taskService = null;
	private static volatile BxScreenServiceImpl screenService = null;
	private static volatile BxTemplateServiceImpl templateService = null;
	private static volatile BxDiagnosticsServiceImpl diagnosticsService = null;
	private static volatile BxResourceInformationServiceImpl resourceInformationService = null;

	/**
	 * Default constructor, does nothing.
	 */
	private BxServiceFactory() {
	}

	/**
	 * The boot, identity and resource getters also replace an instance that reports IsDestroyed.
	 * The other getters recreate only after DestroyServices nulls the field. An instance whose
	 * PostInitService has not finished is only handed out under the lock: to the thread creating
	 * it, which may need it while it initializes, while other threads wait for it to finish.
	 */
	public static BxBootService GetBootService() {
		// The lock is skipped only when an instance exists, has finished PostInitService, and is
		// not destroyed.
		if (bootService == null || !bootService.IsPostInitialized() || bootService.IsDestroyed()) {
			synchronized (BxBootServiceImpl.class) {
				// The inner check leaves out IsPostInitialized, so a thread that waited on the
				// lock takes the instance that was just finished instead of building another one.
				if (bootService == null || bootService.IsDestroyed()) {
					// The field is assigned before PostInitService runs, so a call back into this
					// getter from the same thread during that step gets this instance through the
					// reentrant lock.
					bootService = CreateService(BxBootServiceImpl.class);
					bootService.PostInitService();
				}
			}
		}
		return bootService;
	}

	public static BxIdentityService GetIdentityService() {
		if (identityService == null || !identityService.IsPostInitialized() || identityService.IsDestroyed()) {
			synchronized (BxIdentityServiceImpl.class) {
				if (identityService == null || identityService.IsDestroyed()) {
					identityService = CreateService(BxIdentityServiceImpl.class);
					identityService.PostInitService();
				}
			}
		}
		return identityService;
	}

	public static BxResourceService GetResourceService() {
		if (resourceService == null || !resourceService.IsPostInitialized() || resourceService.IsDestroyed()) {
			synchronized (BxResourceServiceImpl.class) {
				if (resourceService == null || resourceService.IsDestroyed()) {
					resourceService = CreateService(BxResourceServiceImpl.class);
					resourceService.PostInitService();
				}
			}
		}
		return resourceService;
	}

	public static BxLicensingService GetLicensingService() {
		// This getter and the ones after it have no IsDestroyed check; only a null field, as left
		// by DestroyServices, leads to a new instance.
		if (licensingService == null || !licensingService.IsPostInitialized()) {
			synchronized (BxLicensingServiceImpl.class) {
				if (licensingService == null) {
					licensingService = CreateService(BxLicensingServiceImpl.class);
					licensingService.PostInitService();
				}
			}
		}
		return licensingService;
	}

	public static BxLocationService GetLocationService() {
		// Same pattern as the licensing getter, guarded by the location implementation's class
		// lock.
		if (locationService == null || !locationService.IsPostInitialized()) {
			synchronized (BxLocationServiceImpl.class) {
				if (locationService == null) {
					locationService = CreateService(BxLocationServiceImpl.class);
					locationService.PostInitService();
				}
			}
		}
		return locationService;
	}

	public static BxPropertyService GetPropertyService() {
		if (propertyService == null || !propertyService.IsPostInitialized()) {
			synchronized (BxPropertyServiceImpl.class) {
				if (propertyService == null) {
					propertyService = CreateService(BxPropertyServiceImpl.class);
					propertyService.PostInitService();
				}
			}
		}
		return propertyService;
	}

	public static BxCacheService GetCacheService() {
		// Each service has its own lock object, so creating one service never blocks callers of
		// another unless its initialization calls that other getter.
		if (cacheService == null || !cacheService.IsPostInitialized()) {
			synchronized (BxCacheServiceImpl.class) {
				if (cacheService == null) {
					cacheService = CreateService(BxCacheServiceImpl.class);
					cacheService.PostInitService();
				}
			}
		}
		return cacheService;
	}

	public static BxPersistenceService GetPersistenceService() {
		if (persistenceService == null || !persistenceService.IsPostInitialized()) {
			synchronized (BxPersistenceServiceImpl.class) {
				if (persistenceService == null) {
					persistenceService = CreateService(BxPersistenceServiceImpl.class);
					persistenceService.PostInitService();
				}
			}
		}
		return persistenceService;
	}

	public static BxDownloadService GetDownloadService() {
		if (downloadService == null || !downloadService.IsPostInitialized()) {
			synchronized (BxDownloadServiceImpl.class) {
				if (downloadService == null) {
					downloadService = CreateService(BxDownloadServiceImpl.class);
					downloadService.PostInitService();
				}
			}
		}
		return downloadService;
	}

	public static BxParseService GetParseService() {
		if (parseService == null || !parseService.IsPostInitialized()) {
			synchronized (BxParseServiceImpl.class) {
				if (parseService == null) {
					parseService = CreateService(BxParseServiceImpl.class);
					parseService.PostInitService();
				}
			}
		}
		return parseService;
	}

	public static BxTaskService GetTaskService() {
		if (taskService == null || !taskService.IsPostInitialized()) {
			// The lock and the implementation are BxConcurrentTaskServiceImpl, while callers see
			// only the BxTaskService interface.
			synchronized (BxConcurrentTaskServiceImpl.class) {
				if (taskService == null) {
					taskService = CreateService(BxConcurrentTaskServiceImpl.class);
					taskService.PostInitService();
				}
			}
		}
		return taskService;
	}

	public static BxScreenService GetScreenService() {
		// BxScreenServiceImpl.InitService calls GetLicensingService, so the first screen service
		// creation also takes the licensing lock while holding this one.
		if (screenService == null || !screenService.IsPostInitialized()) {
			synchronized (BxScreenServiceImpl.class) {
				if (screenService == null) {
					screenService = CreateService(BxScreenServiceImpl.class);
					screenService.PostInitService();
				}
			}
		}
		return screenService;
	}

	public static BxTemplateService GetTemplateService() {
		if (templateService == null || !templateService.IsPostInitialized()) {
			synchronized (BxTemplateServiceImpl.class) {
				if (templateService == null) {
					templateService = CreateService(BxTemplateServiceImpl.class);
					templateService.PostInitService();
				}
			}
		}
		return templateService;
	}

	public static BxDiagnosticsService GetDiagnosticsService() {
		// Diagnostics follows the same null-only recreation rule as the other non-boot services.
		if (diagnosticsService == null || !diagnosticsService.IsPostInitialized()) {
			synchronized (BxDiagnosticsServiceImpl.class) {
				if (diagnosticsService == null) {
					diagnosticsService = CreateService(BxDiagnosticsServiceImpl.class);
					diagnosticsService.PostInitService();
				}
			}
		}
		return diagnosticsService;

	}

	public static BxResourceInformationService GetResourceInformationService() {
		// The last getter in the factory; the rules are the same as for the other non-boot
		// services.
		if (resourceInformationService == null || !resourceInformationService.IsPostInitialized()) {
			synchronized (BxResourceInformationServiceImpl.class) {
				if (resourceInformationService == null) {
					resourceInformationService = CreateService(BxResourceInformationServiceImpl.class);
					resourceInformationService.PostInitService();
				}
			}
		}
		return resourceInformationService;

	}

	/**
	 * Not synchronized on the getters' locks. Services are destroyed from boot down to resource
	 * information, and each field is set to null right after its own instance is destroyed.
	 */
	public static void DestroyServices() {

		if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Destroying the singleton state of all initialized services...");
		
		SafeDestroyService(bootService);
		bootService = null;
		SafeDestroyService(identityService);
		identityService = null;
		SafeDestroyService(resourceService);
		resourceService = null;
		SafeDestroyService(licensingService);
		licensingService = null;
		SafeDestroyService(locationService);
		locationService = null;
		SafeDestroyService(propertyService);
		propertyService = null;
		SafeDestroyService(cacheService);
		cacheService = null;
		SafeDestroyService(persistenceService);
		persistenceService = null;
		SafeDestroyService(downloadService);
		downloadService = null;
		SafeDestroyService(parseService);
		parseService = null;
		SafeDestroyService(taskService);
		taskService = null;
		SafeDestroyService(screenService);
		screenService = null;
		SafeDestroyService(templateService);
		templateService = null;
		SafeDestroyService(diagnosticsService);
		diagnosticsService = null;
		SafeDestroyService(resourceInformationService);
		resourceInformationService = null;
	}

	/**
	 * @param <T>
	 * @param service
	 */
	private static <T extends BxBaseService> void SafeDestroyService(T service) {
		// Fields that were never filled are skipped, so services that were never requested are not
		// destroyed.
		if (service != null) {
			service.DestroyService();
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, service.getClass() + " method DestroyService() called.");
		}
	}

	/**
	 * Instantiates and initializes the given service class; returns null if it cannot be instantiated.
	 */
	private static <T extends BxBaseService> T CreateService(Class<T> serviceImpleClazz) {
		T service = null;
		try {
			// Needs an accessible no-argument constructor; access and instantiation failures are
			// only logged, and null is returned.
			service = serviceImpleClazz.newInstance();
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, serviceImpleClazz + " instance created.");
			// InitService runs here, before the getter's PostInitService, so each service starts
			// up in two phases; exceptions from InitService are not caught here.
			service.InitService();
			if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, serviceImpleClazz + " initialized.");
		} catch (IllegalAccessException e) {
			if (BxLogger.IsError()) BxLogger.error(LOG_TAG, "Could not instantiate service class: " + serviceImpleClazz);
		} catch (InstantiationException e) {
			if (BxLogger.IsError()) BxLogger.error(LOG_TAG, "Could not instantiate service class: " + serviceImpleClazz);
		}
		return service;
	}
}
