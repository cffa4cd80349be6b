/*
 * Shows a Google map whose pins come from an RSS data source, and returns to the calling screen
 * when a pin's info window is clicked. Delegate first checks Google Play services. On the first
 * pass it builds a vertical layout of an optional header and the map, places pins through
 * AddMapPinsIfNeeded, and positions the camera either from the user's first location fixes or
 * through SetZoomLevelAndCenter. The data source provider created in Prepare is shared by pin
 * building, the change listener, refreshes and the click handler, and is released in Exit. The
 * markers map links each placed Marker to its item so onInfoWindowClick can build the exit result,
 * and the overridden activity lifecycle callbacks forward to the MapView.
 */
package dalbetia.mobile.screen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxDownloadService;
import dalbetia.mobile.service.BxIdentityService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxScreenService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlHandler;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.view.BxHeaderView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Listens for the map's location changes and info window clicks and for data source changes, and
 * exposes its data source provider through BxDataSouceAware.
 */
public class BxMapV2Screen extends BxClassicScreen implements
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnInfoWindowClickListener,
		BxDataSource.BxDataSourceChangedListener,
		BxDataSouceAware<BxDataSource<BxRssItem>, BxDataSourceProvider<BxDataSource<BxRssItem>>> {

	private static final String LOG_TAG = "BxMapV2Screen";

	/**
	 * Range of Google map zoom levels onto which the 0 to 100 "map.zoom" percentage is mapped and
	 * clamped in SetZoomLevelAndCenter.
	 */
	private static final int MIN_MAP_ZOOM_LEVEL = 2;
	private static final int MAX_MAP_ZOOM_LEVEL = 21;
	/**
	 * Coordinate limits in degrees: GetGeoPoint rejects points outside them, and
	 * SetZoomLevelAndCenter rejects region spans outside them.
	 */
	private static final double MIN_LAT_VALUE = -90.0;
	private static final double MAX_LAT_VALUE = 90.0;
	private static final double MIN_LONG_VALUE = -180.0;
	private static final double MAX_LONG_VALUE = 180.0;

	/**
	 * Manifest meta-data key read by GetMapsAPIKey.
	 */
	private static final String META_DATA_KEY_GMAPS_V2 = "com.google.android.maps.v2.API_KEY";

	/**
	 * Time of the first location fix after location following starts; 0 means no fix has arrived
	 * yet, and onMyLocationChange uses that to open its one second window.
	 */
	private long startLocationDetecTime;
	/**
	 * Set once location following has ended; it guards both the listener and the runnable that the
	 * listener posts.
	 */
	private boolean userLocationSet;
	private GoogleMap googleMap;
	private MapView mapView;
	private LinearLayout screenRootLayout;
	/**
	 * Links each marker on the map to the item it was built from. It is rebuilt on every pin
	 * refresh and looked up on info window clicks; it is null until pins are first added and after
	 * Exit.
	 */
	private Map<Marker, BxRssItem> markers;
	/**
	 * Created in Prepare from the data context, and removed from the factory and nulled in Exit.
	 */
	private BxDataSourceProvider<BxDataSource<BxRssItem>> dataSourceProvider;
	private BxHeaderView headerView;

	private BxResourceService resourceService;

	public BxMapV2Screen() {
		// Used by AddMapPinsIfNeeded to load per-item pin thumbnails as local images.
		resourceService = BxServiceFactory.GetResourceService();
	}

	@Override
	public void Introduce(BxDataContext dataContext, BxScreenListener listener) {
		super.Introduce(dataContext, listener);
	}

	@Override
	public void Prepare(BxDataContext dataContext) {
		super.Prepare(dataContext);

		// Registering as a change listener makes later data source updates reach
		// OnDataSourceChanged, which redraws the pins.
		dataSourceProvider = BxDataSourceProviderFactory
				.CreateDataSourceProvider(dataContext);
		BxDataSource<BxRssItem> dataSource = dataSourceProvider
				.GetDataSource();
		if (dataSource != null) {
			dataSource.AddChangeListener(this);
		}
	}

	@Override
	public void Delegate(boolean isFirstTime) {

		Activity activityContext = this;
		if (this.getParent() instanceof ActivityGroup) {
			// This is needed in order to show error dialog on the next ActivityGroup.
			activityContext = this.getParent();
		}

		// Test if device has met Google Play Services requirements
		String mapsErrorString = null;
		// Availability is checked against the activity chosen above, which is the same one the
		// error dialog is later built for.
		final int mapsResponseCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activityContext);

		// Every non-success code is logged; a null error string is replaced by a fixed message so
		// the toast below always has text.
		if (mapsResponseCode != ConnectionResult.SUCCESS) {
			mapsErrorString = GooglePlayServicesUtil
					.getErrorString(mapsResponseCode);
			if (mapsErrorString == null) {
				mapsErrorString = "Google Play services not available.";
			}
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, mapsErrorString);
			}
		}

		// Only these three codes lead away from the map. Other failure codes are just logged, and
		// setup continues in the branch below.
		if (ConnectionResult.SERVICE_MISSING == mapsResponseCode
				|| ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == mapsResponseCode
				|| ConnectionResult.SERVICE_DISABLED == mapsResponseCode) {
			// dialog box creation
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					mapsResponseCode, activityContext, 0);
			if (errorDialog != null) {
				// The screen is left only once the user dismisses the dialog, not when the dialog
				// is shown.
				errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Return to the screen which called the map and return click
						// result.
						BxScreenService screenService = BxServiceFactory
								.GetScreenService();
						screenService.OnLeave(BxMapV2Screen.this,
								BxScreenResult.BACK);
					}
				});
			}
			// Without a dialog, the error text is shown as a toast when there is one, and the
			// screen is left at once with a BACK result.
			if (errorDialog == null) {
				if (!TextUtils.isEmpty(mapsErrorString)) {
					Toast.makeText(this.getApplicationContext(),
							mapsErrorString, Toast.LENGTH_LONG).show();
				}
				// Return to the screen which called the map and return click
				// result.
				BxScreenService screenService = BxServiceFactory
						.GetScreenService();
				screenService.OnLeave(this, BxScreenResult.BACK);
			} else {
				errorDialog.show();
			}
		} else {
			// We assume that maps are OK... but they may not be!

			if (isFirstTime) {

				// Create the view
				screenRootLayout = new LinearLayout(this);
				// The header, when one is created, is stacked above the map, which takes the
				// remaining space.
				screenRootLayout.setOrientation(LinearLayout.VERTICAL);

				// Header
				headerView = viewFactory.CreateStyledHeader("header");
				if (headerView != null) {

					// Fill the header title
					String title = GetDataContextScreenTitle();
					// A screen title from the data context wins; the trimmed data source title is
					// only a fallback when that title is empty.
					if (TextUtils.isEmpty(title)) {
						if (dataSourceProvider != null
								&& dataSourceProvider.HasDataSource()) {
							title = BxCommonUtils.SafeTrimString(dataSourceProvider.GetDataSource().GetTitle());
						}
					}
					if (!TextUtils.isEmpty(title)) {
						headerView.SetTitle(title);
					}

					// Set height to wrap content, if background image size is defined then use it.
					int headerHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
					Drawable headerBackground = headerView.getBackground();
					if (headerBackground != null) {
						int headerBgHeight = headerBackground.getIntrinsicHeight();
						if (headerBgHeight > 0) {
							// The background's intrinsic height is passed through
							// ConvertDipsToDevicePixels before it is used as the header height.
							headerHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(headerBgHeight, true);
						}
					}
					LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
					screenRootLayout.addView(headerView, headerLayoutParams);
				}

				// Do we have maps api key?
				String apiKey = GetMapsAPIKey();
				if (TextUtils.isEmpty(apiKey) && BxLogger.IsError()) {
					BxLogger.error(LOG_TAG, "Google maps api key not found!");
				}

				// The map instance is fetched from the view only once, and InitialMapSetUp runs
				// only on the pass that first obtains it.
				if (googleMap == null && mapView != null) {
					googleMap = mapView.getMap();
					if (googleMap != null) {
						InitialMapSetUp();
					}
				}

				// The header and map layout is attached to the screen only when a map instance
				// exists.
				if (googleMap != null) {

					// Set map type
					SetMapViewType();

					// Add location pins
					AddMapPinsIfNeeded();

					// Pins were added just above so that SetZoomLevelAndCenter can fit the camera
					// to, or center on, their bounds.
					LatLng center = null;
					boolean centerOnUser = (Boolean) dataContext.Get("map.center.showuser", (Object) false);
					// In user-centering mode the camera is positioned later by onMyLocationChange.
					// The location fields are reset so its one second window starts fresh.
					if (centerOnUser) {
						// Show my location
						userLocationSet = false;
						startLocationDetecTime = 0;
						googleMap.setOnMyLocationChangeListener(this);
					} else {
						// Calculate the center (if defined)
						center = GetMapCenter();
					}
					if (mapView != null) {
						LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						screenRootLayout.addView(mapView, mapLayoutParams);
					}

					AddContentView(
							screenRootLayout,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT));

					// Skipped when centering on the user, because the location listener then moves
					// the camera itself.
					if (!centerOnUser) {
						SetZoomLevelAndCenter(center);
					}
				}
			} else {
				// Later delegations only reload data, and only when "datasource.refresh" is set.
				// Redrawn pins arrive through OnDataSourceChanged.
				if (mapView != null
						&& googleMap != null
						&& HasRefreshableDatasource()) {
					RefreshDataSource();
				}
			}
			// The base Delegate is reached only when Play services did not report one of the three
			// blocking codes.
			super.Delegate(isFirstTime);
		}
	}

	@Override
	public boolean Exit() {

		// Releases the data source and unregisters the provider from the factory before dropping
		// it. After this, AddMapPinsIfNeeded finds no provider and adds nothing.
		if (dataSourceProvider != null) {
			if (dataSourceProvider.HasDataSource()) {
				dataSourceProvider.GetDataSource().CleanUp();
			}
			BxDataSourceProviderFactory
					.RemoveDataSourceProvider(dataSourceProvider
							.GetProviderId());
			dataSourceProvider = null;
		}
		// Detaching the map listeners stops location and click callbacks into a screen that is
		// leaving.
		if (googleMap != null) {
			googleMap.setOnMyLocationChangeListener(null);
			googleMap.setOnInfoWindowClickListener(null);
		}
		// The lookup is emptied and nulled, so a later AddMapPinsIfNeeded would create a new map.
		if (markers != null) {
			markers.clear();
			markers = null;
		}

		return super.Exit();
	}

	@Override
	public void OnDataSourceChanged(final boolean changed) {
		// Pins are redrawn only for real changes while the screen is resumed. Posting to the map
		// view runs AddMapPinsIfNeeded on the UI thread, whichever thread reported the change.
		if (mapView != null && googleMap != null
				&& manager.state.get() == BxClassicScreenManager.STATE_RESUMED
				&& changed) {
			mapView.post(new Runnable() {
				@Override
				public void run() {
					AddMapPinsIfNeeded();
				}
			});
		}
	}

	@Override
	public BxDataSource<BxRssItem> GetDataSource() {
		// Returns null when there is no provider or the provider holds no data source.
		BxDataSource<BxRssItem> datasource = null;
		BxDataSourceProvider<BxDataSource<BxRssItem>> provider = GetDataSourcePrivider();
		if (provider != null && provider.HasDataSource()) {
			datasource = provider.GetDataSource();
		}
		return datasource;
	}

	@Override
	public BxDataSourceProvider<BxDataSource<BxRssItem>> GetDataSourcePrivider() {
		return dataSourceProvider;
	}

	// ++ IMPLEMENTAITON OF BxDataSouceAware
	@Override
	public void RefreshDataSource() {
		// Called from Delegate on later passes when the "datasource.refresh" flag is set; both
		// flags are passed as true.
		dataSourceProvider.UpdateDataSource(true, true);
	}
	// -- IMPLEMENTAITON OF BxDataSouceAware

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The Maps library is initialized before the MapView is built. A failure is only
			// logged, and the view is still created.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "Google Play services are not available", e);
			}
		}
		mapView = new MapView(this, new GoogleMapOptions());
		if (mapView != null) {
			// A MapView needs its lifecycle calls forwarded by the host activity; this method and
			// the overrides below pass each of them on.
			mapView.onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Base state is written first, then the map adds its own state to the same bundle.
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onMyLocationChange(final Location location) {
		// The listener can fire several times before the posted runnable runs, so userLocationSet
		// is checked again inside the runnable.
		if (mapView != null && googleMap != null && !userLocationSet) {
			BxApplication.GetInstance().RunInUIThread(new Runnable() {
				@Override
				public void run() {
					if (!userLocationSet) {
						// Follow user location updates for 1 second,
						// centering the map on each of them.
						boolean initialSet = false;
						// Example: fixes at 0, 400 and 1200 ms after the first are handled like
						// this. The fix at 0 opens the window and centers, the one at 400 centers,
						// and the one at 1200 ends following without centering.
						if (startLocationDetecTime <= 0) {
							startLocationDetecTime = System.currentTimeMillis();
							initialSet = true;
						}
						boolean timeElapsedFlag = System.currentTimeMillis()
								- startLocationDetecTime > 1000;
						if (timeElapsedFlag) {
							// There is enough time collected location. Stop
							// listening coordinates change.
							userLocationSet = true;
							googleMap.setOnMyLocationChangeListener(null);
						}
						// The first fix always centers, even though it cannot yet have exceeded
						// the window.
						if (initialSet || !timeElapsedFlag) {
							LatLng center = new LatLng(location.getLatitude(),
									location.getLongitude());
							SetZoomLevelAndCenter(center);
						}
					}
				}
			});
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only markers created by AddMapPinsIfNeeded are in the lookup; clicks on any other marker
		// do nothing.
		if (markers != null) {
			BxRssItem datasourceItem = markers.get(marker);
			if (datasourceItem != null) {
				String actionLink = datasourceItem.GetLink();
				// An item without a link only logs a warning, and the screen stays open.
				if (TextUtils.isEmpty(actionLink)) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "BxMapV2Screen '"
								+ GetScreenId()
								+ "'; 'EMPTY' value action link. datasource item: "
								+ datasourceItem);
					}
				} else {
					if (BxLogger.IsInfo()) {
						BxLogger.info(LOG_TAG, "BxMapV2Screen '" + GetScreenId()
								+ "'; Event action link:" + actionLink);
					}

					// The link is made absolute first. Only a valid URL is then rewritten by the
					// download service as a GET request that depends on the data context.
					actionLink = BxUrlHandler.ToAbsoluteUrl(actionLink, false);

					if (BxUrlUtils.IsValidURL(actionLink)) {
						BxDownloadService downloadService = BxServiceFactory
								.GetDownloadService();
						actionLink = downloadService.BuildUrlContextDependant(
								actionLink, null, "GET", dataContext);
					}

					Bundle screenDataSet = new Bundle();
					// DetermineExitCommand receives the bundle along with the link. The bundle
					// then also carries the provider id and, when found, the item's position.
					String actionCommand = BxUrlHandler.DetermineExitCommand(
							actionLink, screenDataSet);

					if (dataSourceProvider != null
							&& dataSourceProvider.HasDataSource()) {
						screenDataSet
								.putLong(
										"bx:dataset:android:datasource:provider:id",
										dataSourceProvider.GetProviderId());
						int itemIndex = dataSourceProvider.GetDataSource()
								.IndexOf(datasourceItem);
						// The index is added only when the item is still present in the current
						// data source.
						if (itemIndex != -1) {
							screenDataSet
									.putInt(
											"bx:dataset:android:datasource:curr:item:index",
											itemIndex);
						}
					}

					// Return to parent screen and pass navigation link as parameter.
					BxScreenService screenService = BxServiceFactory
							.GetScreenService();
					// Leaving with a result hands the command and the data set back to the calling
					// screen.
					screenService.OnLeave(this, new BxScreenResult(
							actionCommand, screenDataSet));
				}
			}
		}
	}

	private void InitialMapSetUp() {
		// The view is made focusable and clickable so it receives touch input. The my-location
		// layer enabled next is what feeds onMyLocationChange.
		mapView.setFocusable(true);
		mapView.setFocusableInTouchMode(true);
		mapView.setClickable(true);

		googleMap.setMyLocationEnabled(true);

		// Each compass, button, gesture and zoom control listed below is switched on.
		UiSettings mapUiSettings = googleMap.getUiSettings();

		mapUiSettings.setCompassEnabled(true);
		mapUiSettings.setMyLocationButtonEnabled(true);
		mapUiSettings.setRotateGesturesEnabled(true);
		mapUiSettings.setScrollGesturesEnabled(true);
		mapUiSettings.setTiltGesturesEnabled(true);
		mapUiSettings.setZoomControlsEnabled(true);
		mapUiSettings.setZoomGesturesEnabled(true);
	}

	private void AddMapPinsIfNeeded() {
		if (mapView != null && googleMap != null) {
			// Old markers are removed first, so each call replaces the whole set rather than
			// adding to it. With no data source the map is left empty.
			ClearMarkers();
			if (dataSourceProvider == null || !dataSourceProvider.HasDataSource()) {
				return;
			}
			if (markers == null) {
				markers = new HashMap<Marker, BxRssItem>();
			}
			BitmapDescriptor defaultMapPinIcon = GetDefaultMapPinIcon();
			BxDataSource<BxRssItem> dataSource = GetDataSource();
			// Items whose guid does not parse as a "latitude,longitude" pair within the coordinate
			// limits get no pin.
			for (BxRssItem datasourceItem : dataSource) {
				LatLng pinPosition = BxMapFactory.GetGeoPoint(datasourceItem
						.GetGuid());
				if (pinPosition != null) {
					BitmapDescriptor itemPinIcon = defaultMapPinIcon;

					// Check if there is pin thumbnail defined.
					BxRssItem.BxRssMediaItem thumbnail = datasourceItem
							.GetThumbnail();
					// A thumbnail URL is looked up as a local image. Only a BitmapDrawable can
					// become a marker icon; otherwise the default icon stays.
					if (thumbnail != null) {
						String itemPinUrl = BxCommonUtils
								.SafeTrimString(thumbnail.GetUrl());
						if (!TextUtils.isEmpty(itemPinUrl)) {
							Drawable itemPinDrawable = (Drawable) resourceService
									.GetLocalResource(itemPinUrl,
											"image");
							if (itemPinDrawable != null
									&& (itemPinDrawable instanceof BitmapDrawable)) {
								Bitmap itemPinBitmap = ((BitmapDrawable) itemPinDrawable)
										.getBitmap();
								itemPinIcon = BitmapDescriptorFactory
										.fromBitmap(itemPinBitmap);
							}
						}
					}

					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(pinPosition);
					// Title and snippet are set only when they are non-empty.
					if (!TextUtils.isEmpty(datasourceItem.GetTitle())) {
						markerOptions.title(datasourceItem.GetTitle());
					}
					if (!TextUtils.isEmpty(datasourceItem.GetDescription())) {
						markerOptions.snippet(datasourceItem.GetDescription());
					}
					markerOptions.icon(itemPinIcon);

					Marker marker = googleMap.addMarker(markerOptions);
					markers.put(marker, datasourceItem);
				}
			}
			// The click listener is set once pins exist, and it is cleared again in Exit.
			googleMap.setOnInfoWindowClickListener(this);
		}
	}

	private void ClearMarkers() {
		if (markers != null) {
			// Each marker is removed from the map before the lookup is emptied, so a rebuild
			// leaves no stale pins behind.
			for (Marker marker : markers.keySet()) {
				marker.remove();
			}
			markers.clear();
		}

	}

	private boolean HasRefreshableDatasource() {
		// A missing flag counts as false.
		return (Boolean) dataContext.Get(
				"datasource.refresh",
				Boolean.FALSE);
	}

	private BitmapDescriptor GetDefaultMapPinIcon() {
		// The default pin image comes from the data context. A missing or non-bitmap drawable
		// falls back to the library's standard marker.
		Drawable mapsNormalPinDrawable = (Drawable) dataContext
				.Get("google.maps.pin.marker.bg");
		BitmapDescriptor mapPinIcon = null;

		if (mapsNormalPinDrawable != null
				&& (mapsNormalPinDrawable instanceof BitmapDrawable)) {
			Bitmap markerBitmap = ((BitmapDrawable) mapsNormalPinDrawable)
					.getBitmap();
			mapPinIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
		}

		if (mapPinIcon == null) {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG,
						"no dafault map pin image defined in the manigest. Using maps default pin.");
			}
			// Default android maps pin
			mapPinIcon = BitmapDescriptorFactory.defaultMarker();
		}
		return mapPinIcon;
	}

	private void SetMapViewType() {
		if (mapView != null && googleMap != null) {
			// Any value other than standard, satellite or hybrid falls back to normal.
			Integer mapType = (Integer) dataContext.Get(
					"map.type",
					Integer.valueOf(BxConstants.MAP_TYPE_VALUE_STANDARD));

			switch (mapType) {
			case BxConstants.MAP_TYPE_VALUE_STANDARD:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case BxConstants.MAP_TYPE_VALUE_SATELLITE:
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case BxConstants.MAP_TYPE_VALUE_HYBRID:
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			default:
				// use default
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			}
		}
	}

	private LatLng GetMapCenter() {
		// Both coordinates must be present and valid. A null result makes SetZoomLevelAndCenter
		// fall back to the midpoint of the pins.
		LatLng center = null;
		String ltStr = (String) dataContext
				.Get("map.center.latitude");
		String lgStr = (String) dataContext
				.Get("map.center.longitude");
		if (!TextUtils.isEmpty(ltStr) && !TextUtils.isEmpty(lgStr)) {
			center = BxMapFactory.GetGeoPoint(ltStr, lgStr);
		}

		return center;
	}

	/**
	 * Positions the camera from the first usable source in this order: latitude and longitude
	 * span, region radius, zoom percentage, then pin bounds. The camera is then moved to the
	 * center, unless it is the pins' own midpoint just fitted.
	 */
	private void SetZoomLevelAndCenter(LatLng center) {
		if (mapView != null && googleMap != null) {

			// The zoom and center setup has to be done once when the activity
			// is fresh.
			if (GetScreenContext() != null
					&& GetScreenContext().getBoolean("activity_restarted", false)) {
				return;
			}

			// Retrieve values.
			String longitudeSpanStr = (String) dataContext
					.Get("map.region.longitude");
			String latitudeSpanStr = (String) dataContext
					.Get("map.region.latitude");
			Integer regionRadius = (Integer) dataContext
					.Get("map.region.radius");
			Integer zoomLevel = (Integer) dataContext
					.Get("map.zoom");

			BxIdentityService identityService = BxServiceFactory
					.GetIdentityService();
			// Example: a 720 by 1280 screen with an unmeasured flipper of width 0 falls back to
			// 720 and 1280. Sizes larger than the longer screen side are replaced in the same way.
			int screenWidth = identityService.DeviceScreenWidth();
			int screenHeight = identityService.DeviceScreenHeight();
			
			int baseWidth = screenWidth;
			int baseHeight = screenHeight;
			if (viewFlipper != null) {
				baseWidth = viewFlipper.getWidth();
				baseHeight = viewFlipper.getHeight();
			}
			if (baseWidth <= 0 || baseWidth > Math.max(screenWidth, screenHeight)) {
				baseWidth = screenWidth;
			}
			if (baseHeight <= 0 || baseHeight > Math.max(screenWidth, screenHeight)) {
				baseHeight = screenHeight;
			}

			// Padding is subtracted so the bounds are fitted to the drawable map area.
			int width = (baseWidth
					- mapView.getPaddingLeft() - mapView.getPaddingRight());
			int height = (baseHeight
					- mapView.getPaddingTop() - mapView.getPaddingBottom());

			if (headerView != null) {
				int headerHeight = headerView.getHeight();
				// An unmeasured header, or one as tall as the map, is replaced by its background's
				// converted intrinsic height, or by 0. The header height is subtracted only if
				// some height remains; for example, 1280 minus 96 gives 1184.
				if (headerHeight <= 0 || headerHeight >= height) {
					headerHeight = 0;
					Drawable headerBackground = headerView.getBackground();
					if (headerBackground != null) {
						int headerBgHeight = headerBackground
								.getIntrinsicHeight();
						if (headerBgHeight > 0) {
							headerHeight = BxGraphicsUtils
									.ConvertDipsToDevicePixels(headerBgHeight,
											true);
						}
					}
				}
				if (height - headerHeight > 0) {
					height -= headerHeight;
				}
			}
			
			// The bounds of all placed markers serve both as the center fallback and as the last
			// zoom source.
			LatLngBounds markerBounds = null;
			if (markers != null && markers.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : markers.keySet()) {
					builder.include(marker.getPosition());
				}
				markerBounds = builder.build();
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG,
							"Markers bounds computated: " + markerBounds);
				}
			}
			
			boolean calculatedCenter = false;
			if (center == null && markerBounds != null) {
				LatLng northeast = markerBounds.northeast;
				LatLng southwest = markerBounds.southwest;
				
				// Example: pins at (44, 8) and (46, 12) give a center of (45, 10).
				double latitude = (northeast.latitude + southwest.latitude) / 2;
				double longitude = (northeast.longitude + southwest.longitude) / 2;
				
				center = new LatLng(latitude, longitude);
				calculatedCenter = true;
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG,
							"Map center not defined. Computated from map pins: " + center);
				}
			}			
			
			boolean zoomSet = false;
			boolean centerSet = false;
			
			// Each span is added on both sides of the center, so the fitted area is twice the
			// span. Center (45, 10) with latitude span 1 and longitude span 2 gives bounds from 44
			// to 46 by 8 to 12.
			if (!TextUtils.isEmpty(longitudeSpanStr)
					&& !TextUtils.isEmpty(latitudeSpanStr) && center != null) {
				Double longitudeSpan = BxMapFactory
						.ParseAsDoubleLocationString(longitudeSpanStr);
				Double latitudeSpan = BxMapFactory
						.ParseAsDoubleLocationString(latitudeSpanStr);
				if (longitudeSpan != null && latitudeSpan != null
						&& longitudeSpan >= MIN_LONG_VALUE
						&& longitudeSpan <= MAX_LONG_VALUE
						&& latitudeSpan >= MIN_LAT_VALUE
						&& latitudeSpan <= MAX_LAT_VALUE) {
					
					LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
					
					double latitude = center.latitude + latitudeSpan;
					double longitude = center.longitude;
					boundsBuilder.include(new LatLng(latitude, longitude));
										
					latitude = center.latitude - latitudeSpan;
					longitude = center.longitude;
					boundsBuilder.include(new LatLng(latitude, longitude));
										
					latitude = center.latitude;
					longitude = center.longitude + longitudeSpan;
					boundsBuilder.include(new LatLng(latitude, longitude));
										
					latitude = center.latitude;
					longitude = center.longitude - longitudeSpan;
					boundsBuilder.include(new LatLng(latitude, longitude));
					
					// Passing explicit width and height lets newLatLngBounds be applied before the
					// map view has been laid out.
					LatLngBounds latLngBounds = boundsBuilder.build();

					// Centering camera to bounds
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
							latLngBounds, width, height, 0));
					
					zoomSet = true;

				} else {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG,
								"Map zoom span values are not correct. Ignoring map zoom span.");
					}
				}
			}

			// A radius below 10000 meters becomes offsets on a sphere of 6378137 m. For example,
			// 1000 m gives about 0.009 degrees of latitude, and about 0.018 degrees of longitude
			// at latitude 60, where the cosine halves the east-west scale.
			if (!zoomSet && regionRadius != null && regionRadius > 0 && center != null) {
				int offsetMeters = regionRadius;
				if (offsetMeters > 0 && offsetMeters < 10000) { // radius
					
					// Offsets in radians on a sphere with the earth's equatorial radius.
					double deltaLatitudeN = offsetMeters / 6378137.0;
					double deltaLongitudeE = offsetMeters / (6378137.0 * Math.cos(Math.toRadians(center.latitude)));
					double deltaLatitudeS = - offsetMeters / 6378137.0;
					double deltaLongitudeW = - offsetMeters / (6378137.0 * Math.cos(Math.toRadians(center.latitude)));
					
					LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
					
					double latitude = center.latitude + Math.toDegrees(deltaLatitudeN);
					double longitude = center.longitude;					
					boundsBuilder.include(new LatLng(latitude, longitude));
					
					latitude = center.latitude + Math.toDegrees(deltaLatitudeS);
					longitude = center.longitude;					
					boundsBuilder.include(new LatLng(latitude, longitude));
										
					latitude = center.latitude;
					longitude = center.longitude + Math.toDegrees(deltaLongitudeE);
					boundsBuilder.include(new LatLng(latitude, longitude));
										
					latitude = center.latitude;
					longitude = center.longitude + Math.toDegrees(deltaLongitudeW);					
					boundsBuilder.include(new LatLng(latitude, longitude));
					
					LatLngBounds latLngBounds = boundsBuilder.build();

					// Centering camera to bounds
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
							latLngBounds, width, height, 0));
					
					zoomSet = true;
				} else {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG,
								"Zoom redion radius meters value is not correct. Ignoring...");
					}
				}
			}
			
			// The percentage maps linearly onto 0 to 21, is rounded, then clamped to 2 to 21. So
			// 50 gives 11 (10.5 rounded up), 5 gives 1, which is raised to 2, and 100 gives 21;
			// values outside 0 to 100 are only logged.
			if (!zoomSet && zoomLevel != null) {
				if (zoomLevel >= 0 && zoomLevel <= 100) {
					Float mapZoomLevel = Float.valueOf(Math.round(MAX_MAP_ZOOM_LEVEL * ((double) zoomLevel / 100)));
					if (mapZoomLevel < MIN_MAP_ZOOM_LEVEL) {
						mapZoomLevel = Float.valueOf(MIN_MAP_ZOOM_LEVEL);
					} else if (mapZoomLevel > MAX_MAP_ZOOM_LEVEL) {
						mapZoomLevel = Float.valueOf(MAX_MAP_ZOOM_LEVEL);
					}
					googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoomLevel));
					zoomSet = true;
				} else {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG,
								"Zoom level value is not correct. Ignoring...");
					}
				}
			}
			
			if (!zoomSet && markerBounds != null) {
				// Increase markers bounds a little bit...
				// because they ending at the pin's center point. The "pin tip"
				// must be also inside the viewport.
				LatLng northeast = markerBounds.northeast;
				LatLng southwest = markerBounds.southwest;
				
				// A delta of 1/3600 of a degree is added on each side, and the same delta is used
				// for longitude.
				double delta = 0.0002777777777777778; // ~ 30 meters
				LatLng newNortheast = new LatLng(northeast.latitude + delta, northeast.longitude + delta);
				LatLng newSouthwest = new LatLng(southwest.latitude - delta, southwest.longitude - delta);
				LatLngBounds bounds = new LatLngBounds(newSouthwest, newNortheast);					
				
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));
				
				// Prevent setting center to map if it is calculated as 
				// average from markers locations. Avoiding such situation the 
				// calculated center hardly match to the zoomed markers bounds and the
				// zoom may cannot be correctly set from mobile perspective.
				if (calculatedCenter) {
					centerSet = true;
				}
			}
			
			// Without any center the map is not moved here, although a zoom percentage may already
			// have been applied.
			if (center == null && BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG,
						"Cannot set map zoom - no map center defined and markers missing.");
			}

			// An explicit center always ends up in the middle, keeping the zoom just set. After a
			// span or radius fit, this repeats the center already fitted.
			if (center != null && !centerSet) {
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG, "Centering map to: " + center);
				}
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
			}
		}
	}

	private String GetMapsAPIKey() {
		// Reads the key from the application's manifest meta-data. It is null when the meta-data
		// or the key is absent, and Delegate only logs that case.
		String apiKey = null;
		try {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				apiKey = (String) bundle.get(META_DATA_KEY_GMAPS_V2);
			}

		} catch (PackageManager.NameNotFoundException e) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG,
						"Google Maps API V2 meta data with key information is missing in the AndroidManifest.xml file.", e);
			}
		}
		if (TextUtils.isEmpty(apiKey) && BxLogger.IsWarn()) {
			BxLogger.warn(LOG_TAG,
					"Google Maps API V2 key not found. Maps cannot be displayed.");
		}
		return apiKey;
	}

	/**
	 * Static helpers that turn text into map coordinates and log values that cannot be parsed.
	 */
	private static final class BxMapFactory {

		public static LatLng GetGeoPoint(String location) {
			LatLng point = null;
			if (!TextUtils.isEmpty(location)) {
				// To escape special characters within pattern, use
				// Pattern.quote(String) or Matcher.quoteReplacement(String)
				String[] pointsArr = location.split(Matcher.quoteReplacement(","));
				// Exactly two parts are required. For example, " 45.5 , 9.2 " is trimmed to 45.5
				// and 9.2, while "1,2,3" or "45" gives null.
				if (pointsArr != null && pointsArr.length == 2) {
					String ltStr = BxCommonUtils.SafeTrimString(pointsArr[0]);
					String lgStr = BxCommonUtils.SafeTrimString(pointsArr[1]);
					point = GetGeoPoint(ltStr, lgStr);
				}
			}
			return point;
		}

		private static LatLng GetGeoPoint(String ltStr, String lgStr) {
			LatLng point = null;
			Double latitude = ParseAsDoubleLocationString(ltStr);
			Double longitude = ParseAsDoubleLocationString(lgStr);

			// Unparsable parts are logged, while parsed values outside the coordinate limits
			// return null without a warning.
			if (latitude == null || longitude == null) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(
							LOG_TAG,
							"Could not create map geo point for data: "
									+ ltStr
									+ " , "
									+ lgStr);
				}
			} else {
				double lt = latitude;
				double lg = longitude;
				if (lt >= MIN_LAT_VALUE && lt <= MAX_LAT_VALUE
						&& lg >= MIN_LONG_VALUE && lg <= MAX_LONG_VALUE) {
					point = new LatLng(lt, lg);
				}
			}
			return point;
		}

		/**
		 * Returns null instead of throwing when the text is not a number.
		 */
		public static Double ParseAsDoubleLocationString(String localtion) {
			Double d;
			try {
				d = Double.valueOf(localtion);
			} catch (NumberFormatException e) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Incorrect double number value: "
							+ localtion, e);
				}
				d = null;
			}
			return d;
		}

		public static Integer ParseAsIntLocationString(String localtion) {
			Double degrees = ParseAsDoubleLocationString(localtion);
			return degrees != null ? Integer
					.valueOf((int) (degrees * 1E6)) : null;
		}
	}
}
