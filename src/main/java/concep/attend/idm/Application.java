package concep.attend.idm;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.service.BxDownloadService;
import dalbetia.mobile.service.BxServiceFactory;

/**
 * A class used to set up the application context as soon as the DalbeTia
 * application starts.
 * 
 * @see BxApplicationContext
 */

public class Application extends BxApplication {

	@Override
	protected void Init() {
		// Base setup runs before the settings below are written into the shared context.
		super.Init();

		context = BxApplicationContext.GetInstance();

		// ************************************
		// Define your DalbeTia context settings here
		// ************************************
		
		context.PutBoolean("location_service_enabled", false);
		context.PutString("encoding", "UTF-8");
		context.PutBoolean("compatibilityUseImagePreScaling", false);
		context.PutBoolean("compatibilityConvertDipToDevicePx", true);
		context.PutInt("cacheMaxElementCount", 40);
		
		BxDownloadService downloadService = BxServiceFactory.GetDownloadService();
		// Only the "image" resource type gets a download limit here; other types are not
		// restricted in this method.
		downloadService.AddResourceTypeDownloadLimitation(
				new BxDownloadService.ResourceTypeDownloadLimitation("image", MAX_IMAGES_CONTENT_LENGHT_RESTRICTION));
	}
	
	/**
	 * Image size limit in bytes: 550 * 1024 = 563200, i.e. 550 KiB.
	 */
	private static final int MAX_IMAGES_CONTENT_LENGHT_RESTRICTION = 550 * 1024;
}
