/*
 * Boots the application: on creation it starts listening to the orientation sensor, sets up
 * logging and the shared context, builds a table that maps screen and interstitial type names to
 * classes, and registers table data source settings and data context key resolvers.
 * CreateScreenModel later reads the navigation property bag, resolves each screen and interstitial
 * entry through that type table and stores the finished model in the shared context, so it depends
 * on onCreate having run first. A static instance, set in the constructor, gives other code access
 * to the application. Moves to the foreground or background are reported through PushForemostTask.
 */
package dalbetia.mobile;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.exception.BxDalbetiaRuntimeException;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.datacontext.BxDataContextMapZoomPriorityKeysImpl;
import dalbetia.mobile.model.datacontext.BxDataContextPriorityKeysResolverFactory;
import dalbetia.mobile.model.datacontext.BxDatasourceMessagesPriorityKeysResolverImpl;
import dalbetia.mobile.screen.BxAboutScreen;
import dalbetia.mobile.screen.BxBootScreen;
import dalbetia.mobile.screen.BxBrowserScreen;
import dalbetia.mobile.screen.BxGalleryGridScreen;
import dalbetia.mobile.screen.BxGalleryScreen;
import dalbetia.mobile.screen.BxListingScreen;
import dalbetia.mobile.screen.BxMapScreen;
import dalbetia.mobile.screen.BxMapV2Screen;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.screen.BxSimpleVideoScreen;
import dalbetia.mobile.screen.BxTabBarScreen;
import dalbetia.mobile.screen.BxUpdateScreen;
import dalbetia.mobile.screen.BxVideoScreen;
import dalbetia.mobile.screen.interstitial.BxFlipInterstitial;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.screen.interstitial.BxLoadingInterstitial;
import dalbetia.mobile.screen.interstitial.BxSplashInterstitial;
import dalbetia.mobile.screen.interstitial.BxZoomInterstitial;
import dalbetia.mobile.service.BxDiagnosticsService;
import dalbetia.mobile.service.BxPropertyService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUpdateManager;
import dalbetia.mobile.view.BxViewFactory;
import dalbetia.mobile.view.table.BxAdaptiveTableCellView;
import dalbetia.mobile.view.table.BxAsyncImageDownloader;
import dalbetia.mobile.view.table.BxBaseTableDataSourceProvider;
import dalbetia.mobile.view.table.BxCreateAsyncImageDownloader;
import dalbetia.mobile.view.table.BxCreateTableCellStrategy;
import dalbetia.mobile.view.table.BxTableCellView;
import dalbetia.mobile.view.table.BxTableDataSourceProviderMeta;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BxApplication extends Application {
	private static final String	LOG_TAG	= "BxApplication";

	/**
	 * Set by the constructor, so it is available once Android has created the application;
	 * BxApplicationContext reads resources through it.
	 */
	private static BxApplication instance	= null;
	
	public static BxApplication GetInstance() {
		return BxApplication.instance;
	}

	/**
	 * Package of the task last reported as in front; it is compared with this application's own
	 * package to tell foreground from background.
	 */
	private String foremostTaskPackage;

	protected BxApplicationContext	context;

	/**
	 * Maps the type names found in the navigation property bag to the classes that implement them;
	 * CreateDefaultTypes fills it and CreateScreenModel reads it.
	 */
	protected Map<String, Class<?>>	types;

	private BxOrientationSensorEventListener sensorListener;
	private SensorManager sensorManager;
	
	public BxApplication() {
		super();
		
		instance = this;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContextWrapper#attachBaseContext(android.content.Context)
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Seeds the foremost package with this application's own package, so a first
		// PushForemostTask call naming this package finds no change and sends no FOREGROUND
		// request.
		if (TextUtils.isEmpty(this.foremostTaskPackage)) {
			this.foremostTaskPackage = super.getPackageName();
		}
	}

	protected void Init() {
		// Logging is switched on only for debuggable builds.
		BxLogger.SetEnabled((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		// Creates the shared context on first use; its constructor reads a string resource through
		// GetInstance, which the constructor has already set by this point.
		this.context = BxApplicationContext.GetInstance();
	}

	protected void CreateDefaultTypes() {
		types = new HashMap<String, Class<?>>();

		// Keys are the exact values of screenType entries; CreateScreenModel finds them with a
		// plain map lookup, so case and spelling must match.
		types.put("bx:merlin:screentype:about", BxAboutScreen.class);
		types.put("bx:merlin:screentype:boot", BxBootScreen.class);
		types.put("bx:merlin:screentype:gallery", BxGalleryScreen.class);
		types.put("bx:merlin:screentype:gallerygrid", BxGalleryGridScreen.class);
		types.put("bx:merlin:screentype:listing", BxListingScreen.class);
		types.put("bx:merlin:screentype:tabbar", BxTabBarScreen.class);
		types.put("bx:merlin:screentype:update", BxUpdateScreen.class);
		types.put("bx:merlin:screentype:video", BxVideoScreen.class);
		types.put("bx:merlin:screentype:video:simple", BxSimpleVideoScreen.class);
		types.put("bx:merlin:screentype:web", BxBrowserScreen.class);
		types.put("bx:merlin:screentype:maplegacy", BxMapScreen.class);
		types.put("bx:merlin:screentype:map", BxMapV2Screen.class);
		// Two names can share one class: web and x-web both open the browser screen.
		types.put("bx:merlin:screentype:x-web", BxBrowserScreen.class);

		types.put("bx:merlin:interstitialtype:splash", BxSplashInterstitial.class);
		types.put("bx:merlin:interstitialtype:flip", BxFlipInterstitial.class);
		types.put("bx:merlin:interstitialtype:loading", BxLoadingInterstitial.class);
		// The video interstitial name reuses the loading interstitial class.
		types.put("bx:merlin:interstitialtype:video", BxLoadingInterstitial.class);
		types.put("bx:merlin:interstitialtype:zoom", BxZoomInterstitial.class);
	}

	/**
	 * Rebuilds the whole model and replaces the one stored under "screen:model"; an unknown type
	 * aborts the build with BxDalbetiaRuntimeException.
	 */
	public void CreateScreenModel() {
		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Reading navigation model from manifest...");
		}
		
		BxDiagnosticsService diagnosticsService = BxServiceFactory.GetDiagnosticsService();
		BxPropertyService propertyService = BxServiceFactory.GetPropertyService();
		BxPropertyBag navPropertyBag = propertyService.GetPropertyBag("urn:bx:merlin:svc:navigation");

		if ((navPropertyBag == null) && BxLogger.IsError()) {
			BxLogger.error(LOG_TAG, "propertySrv.GetPropertyBag(NAVIGATION) == null");
		}
		BxScreenModel model = new BxScreenModel();

		{
			// Entries whose resource type is neither screenType nor interstitialType are skipped
			// here; navigation entries are collected separately below.
			for (Enumeration<String> keys = navPropertyBag.GetKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				BxPropertyValue propVal = (BxPropertyValue) navPropertyBag.Get(key);
				if ("screenType".equals(propVal.GetResourceType())) {
					String screenName = (String) propVal.GetValue();
					Class<?> screenClazz = types.get(screenName);
					if (screenClazz != null) {
						model.SetScreenIDClass(key, (Class) screenClazz);
					} else {
						String msg = "Unknown screen type: " + screenName;
						diagnosticsService.QueueDiagnosticReport(null, msg);
						msg = "Could not find class for screen with name: " + screenName;
						BxLogger.log("f", LOG_TAG, msg);
						throw new BxDalbetiaRuntimeException(msg);
					}
				} else if ("interstitialType".equals(propVal.GetResourceType())) {
					String interstitialName = (String) propVal.GetValue();
					Class<? extends BxInterstitial> interstCls = (Class<? extends BxInterstitial>) types.get(interstitialName);
					if (interstCls != null) {
						model.SetInterstIdToCls(key, interstCls);
					} else {
						String msg = "Unknown interstitial type: " + interstitialName;
						diagnosticsService.QueueDiagnosticReport(null, msg);
						msg = "Could not find class for interstitial with name: " + interstitialName;
						BxLogger.log("f", LOG_TAG, msg);
						throw new BxDalbetiaRuntimeException(msg);
					}
				}
			}
		}

		// Navigation rules are pulled from the same bag by their resource type; a rule with no
		// transition of its own gets the default chosen below.
		Vector<BxScreenModel.BxScreenNavigation> navigationRules = (Vector<BxScreenModel.BxScreenNavigation>) propertyService
				.GetPropertyValuesByResourceType(navPropertyBag, "navigation", false,
						false);

		BxPropertyValue trnVal = propertyService.GetPropertyValue("urn:bx:merlin:svc:navigation", "urn:bx:mobile:transition");
		String defTransition;

		// A transition set in the navigation service overrides the slide default for every rule
		// that has none.
		if (trnVal != null) {
			defTransition = trnVal.GetValue().toString();
		} else {
			defTransition = "urn:bx:mobile:transition:slide";
		}

		for (BxScreenModel.BxScreenNavigation rule : navigationRules) {
			if (rule.GetTransitionId() == null) {
				rule.SetTransitionId(defTransition);
			}

			model.SetScreenNavigation(rule);
		}

		// Replaces any earlier model under the same key, which is how OnApplicationUpdate swaps in
		// a rebuilt one.
		this.context.PutSerializable("screen:model", model);
		
		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Navigation model created.");
		}
	}

	protected void CreateTableDataSourceFactory() {
		BxTableDataSourceProviderMeta meta = new BxTableDataSourceProviderMeta();
		// Each cell is an adaptive cell sized by the row height and fed by a downloader made
		// through the strategy below.
		meta.SetCellStategy(new BxCreateTableCellStrategy() {

			@Override
			public BxTableCellView CreateTableCell(BxViewFactory viewFactory, int rowHeight, BxAsyncImageDownloader imageDownloader) {
				return new BxAdaptiveTableCellView(viewFactory, rowHeight, imageDownloader);
			}
		});
		meta.SetDownloadImageStategy(new BxCreateAsyncImageDownloader() {

			@Override
			public BxAsyncImageDownloader CreateAsyncImageDownloader() {
				// Returns a new downloader on every call rather than a shared one.
				return new BxAsyncImageDownloader();
			}
		});
		// Converted from dips so that rows keep the same physical height across screen densities.
		meta.SetRowHeight(BxGraphicsUtils.ConvertDipsToDevicePixels(BxConstants.DEFAULT_TABLE_ROW_HEIGHT));
		meta.SetTableDataSourceProviderClazz(BxBaseTableDataSourceProvider.class);

		// One meta object is registered under three table types, so any later change to it affects
		// all three.
		BxDataSourceProviderFactory.SetTableDataSourceProviderMeta(meta, "bx:mobile:table:type:adaptive");
		BxDataSourceProviderFactory.SetTableDataSourceProviderMeta(meta, "bx:mobile:table:type:menu");
		BxDataSourceProviderFactory.SetTableDataSourceProviderMeta(meta, "bx:mobile:table:type:tower");
	}

	protected void CreateDataContextKeysResolvers() {
		// Each resolver is registered under its own matching pattern.
		BxDataContextPriorityKeysResolverFactory.RegisterKeyResolver(BxDatasourceMessagesPriorityKeysResolverImpl.MATCHING_PATTERN,
				new BxDatasourceMessagesPriorityKeysResolverImpl());
		BxDataContextPriorityKeysResolverFactory.RegisterKeyResolver(BxDataContextMapZoomPriorityKeysImpl.MATCHING_PATTERN,
		    new BxDataContextMapZoomPriorityKeysImpl());
	}
	
	/**
	 * Rebuilds the model before the cache is cleared and the data context reset; it needs the type
	 * table and the context that onCreate sets up.
	 */
	public void OnApplicationUpdate() {
		// Reinitialize the navigation model.
		this.CreateScreenModel();
		// Clear the cache.
		BxServiceFactory.GetCacheService().RemoveAll();
		// Reinitialize the data context.
		BxDataContext.OnApplicationUpdate();
	}
	
	public void onCreate() {
		super.onCreate();
		
		// The handler is bound to the main looper, so RunInUIThread posts to the UI thread
		// whichever thread calls it.
		this.uiHandler = new Handler(this.getMainLooper());

		this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		Sensor orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Devices without an orientation sensor get no listener, and GetCurrentSensorOrientation
		// then returns null.
		if (orientationSensor != null) {
			this.sensorListener = new BxOrientationSensorEventListener();
			this.sensorManager.registerListener(this.sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Init must come before anything that uses the context; the type table built next is what
		// CreateScreenModel reads later.
		this.Init();
		this.CreateDefaultTypes();
		this.CreateTableDataSourceFactory();
		this.CreateDataContextKeysResolvers();
	}

	@Override
	public void onTerminate() {
		this.sensorManager.unregisterListener(this.sensorListener);
		
		super.onTerminate();
	}

	public BxScreenOrientation GetCurrentSensorOrientation() {
		// The result is also null until a first sensor reading falls in one of the recognised
		// ranges.
		return this.sensorListener != null ? this.sensorListener.GetCurrentOrientation() : null;
	}
	
	/****** NETWORK OPERATIONS ******/
	
	/**
	 * Checks if the Network is available and connected.
	 */
	public boolean IsNetworkAvailableAndConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the info is null, so the result is false.
		return (networkInfo != null) && networkInfo.isConnected();
	}
	
	/**
	 * Records the package of the task now in front and notifies the licensing service
	 * when the application moves to the foreground or background.
	 */
	public void PushForemostTask(String newForemostTaskPackage) {
		// Null-aware comparison: if both values are null, equals stays true; a null old value
		// against a non-null new name gives false, because equals(null) is false.
		boolean equals = true;
		
	    if (this.foremostTaskPackage != null) {
	    	equals = this.foremostTaskPackage.equals(newForemostTaskPackage);
	    } else if (newForemostTaskPackage != null) {
	    	equals = newForemostTaskPackage.equals(this.foremostTaskPackage);
	    }

		if (!equals) {
			this.foremostTaskPackage = newForemostTaskPackage;
			// Example: with own package com.example.app, a move from another package to
			// COM.EXAMPLE.APP counts as foreground, because this check ignores case.
			if (super.getPackageName().equalsIgnoreCase(foremostTaskPackage)) {
				BxServiceFactory.GetLicensingService().PushRequest("FOREGROUND");
				// Clears the executed flag so that an update check can run again now that the app
				// is back in front.
				BxUpdateManager.SetUpdateRequestExecuted(false);
			} else {
				// Leaving the foreground cancels any running update and saves resource metadata
				// before the BACKGROUND request is sent.
				BxUpdateManager.CancelUpdateProcess();
				BxServiceFactory.GetResourceInformationService().PersistResourceMeta();
				BxServiceFactory.GetLicensingService().PushRequest("BACKGROUND");
			}
		}
	}

	public static enum BxScreenOrientation {
		/**
		 * Top side of the device is up.
		 */
		TOP,
		/**
		 * Bottom side of the device is up.
		 */
		BOTTOM,
		/**
		 * Left edge of the device is up.
		 */
		LEFT,
		/**
		 * Right edge of the device is up.
		 */
		RIGHT
	};
	
	/**
	 * Turns orientation sensor readings into one of four device orientations and keeps the latest
	 * one for polling through GetCurrentOrientation.
	 */
	private static class BxOrientationSensorEventListener implements SensorEventListener {
		private float azimuth;
		private float pitch;
		private float roll;
		private BxScreenOrientation currentOrientation;
		
		@Override
		public void onSensorChanged(SensorEvent se) {
			// For the orientation sensor type, values hold azimuth, pitch and roll in degrees.
			this.azimuth = se.values[0];
			this.pitch = se.values[1];
			this.roll = se.values[2];
			BxScreenOrientation newOrientation = this.currentOrientation;

			// Pitch is tested before roll. Example: pitch -90 with roll 60 gives TOP, while pitch
			// 10 with roll 60 gives RIGHT. Readings within 45 degrees of flat on both axes keep
			// the previous orientation, which starts out null.
			if (pitch < -45 && pitch > -135) {
                // top side up
            	newOrientation = BxScreenOrientation.TOP;
            } else if (pitch > 45 && pitch < 135) {
                // bottom side up
            	newOrientation = BxScreenOrientation.BOTTOM;
            } else if (roll > 45) {
                // right edge up
            	newOrientation = BxScreenOrientation.RIGHT;
            } else if (roll < -45) {
                // left edge up
            	newOrientation = BxScreenOrientation.LEFT;
            }
			
			if (this.currentOrientation != newOrientation) {
				this.currentOrientation = newOrientation;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
		public BxScreenOrientation GetCurrentOrientation() {
			return currentOrientation;
		}
	}
	
	private Handler	uiHandler;
	/**
	 * Posts the runnable to the main thread's queue and returns what Handler.post returns, which
	 * is false when the message could not be queued.
	 */
	public boolean RunInUIThread(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("UI thread 'runnable' cannot be NULL.");
		}
		return this.uiHandler.post(runnable);
	}
}
