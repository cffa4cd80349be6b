package dalbetia.mobile.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.BxLicensingService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;

/**
 * This is a simple class which plays an external content.
 */
public class BxSimpleVideoScreen extends BxClassicScreen {

	/**
	 * Generic Android MIME type for video/&#x002A;, un-specialized for a specific
	 * video file type.
	 */
	private static final String MIME_TYPE_GENERIC_VIDEO = "video/*";

	private static final String LOG_TAG = "BxSimpleVideoScreen";
	
	/**
	 * Filled from the "URL" entry in Prepare and used in Delegate, so Prepare must run first.
	 */
	private String url;

	@Override
	public void Introduce(BxDataContext interstDataContext, BxScreenListener listener) {
		super.Introduce(interstDataContext, listener);
	}

	@Override
	public void Prepare(BxDataContext dataContext) {
		super.Prepare(dataContext);

		url = (String) dataContext.Get("URL");
	}

	@Override
	public void Delegate(boolean isFirstTime) {
		// The content request and the viewer launch happen only on the first delegation.
		if (isFirstTime) {
            BxLicensingService licensingService = BxServiceFactory.GetLicensingService();
            licensingService.PushRequest("VIEWCONTENT", this.GetScreenId(), "content-target-in-p1", url, null, null);

			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
	        // The generic type lets any installed video player handle the URI. If none matches,
	        // startActivity throws ActivityNotFoundException, which is reported.
	        videoIntent.setDataAndType(Uri.parse(url), MIME_TYPE_GENERIC_VIDEO);
	        try {
	        	startActivity(videoIntent);
	        } catch (ActivityNotFoundException e) {
	        	BxLogger.warn(LOG_TAG, "No video player can play: " + url, e);
	        }
		}
		// Always finishes, so this screen is never left showing; a later delegation only closes
		// it.
		finish();
	}

	@Override
	public boolean Exit() {
		return super.Exit();
	}
	
	@Override
	protected String GetSharingParam(String dataSourceName) {
		// The URL is shared no matter which data source is asked for.
		return url;
	}

}
