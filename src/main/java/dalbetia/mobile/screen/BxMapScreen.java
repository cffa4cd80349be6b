/*
 * Shows a map under an optional styled header, with one pin per RSS data-source item whose guid
 * holds a "latitude,longitude" pair. Prepare must run before Delegate, because Delegate reads the
 * data context and provider that Prepare stores. The first Delegate call builds the root layout,
 * header, map view and pin overlay. Every call rebuilds the overlay list, map type, zoom and
 * centre from data-context keys, with zoom and centring posted on short delays. Tapping a pin
 * focuses it and opens a dialog whose "View" button leaves the screen; Exit cleans up and
 * unregisters the provider.
 */
package dalbetia.mobile.screen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import dalbetia.mobile.BxConstants;
import dalbetia.mobile.activity.BxMapActivity;
import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxDownloadService;
import dalbetia.mobile.service.BxPropertyService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.view.BxHeaderView;
import dalbetia.mobile.view.BxMapView;
import dalbetia.mobile.view.BxViewFactory;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

@Deprecated
public class BxMapScreen extends BxMapActivity implements BxClassicScreenDelegate {
	
	private static final String LOG_TAG = "BxMapScreen";
    private static final int MAX_MAP_ZOOM_LEVEL = 21;
    private static final int MIN_MAP_ZOOM_LEVEL = 1;
    
    /**
     * Static, so shared by every instance in the process: the zoom level of the first map view
     * built, captured once and applied before any configured zoom.
     */
    private static Integer defaultZoomLevel = null;
	
	private BxPropertyService propertyService = BxServiceFactory.GetPropertyService();
    private BxResourceService resourceService = BxServiceFactory.GetResourceService();
    private BxDataContext dataContext;
    
    /**
     * Set in Prepare and nulled in Exit; every later use checks for null and asks it for the data
     * source again instead of caching it.
     */
    private BxDataSourceProvider<BxDataSource<BxRssItem>> dataSourceProvider;
    
    protected BxHeaderView headerView;
    protected BxMapView mapView;
    
    private RelativeLayout screenRootLayout;
    private MyLocationOverlay myLocationOverlay;
    
    /**
     * Stays null when the provider has no data source or the data context lacks
     * "google.maps.pin.marker.bg"; the map then shows only the device-location overlay.
     */
    private BxMapOverlay mapOverlay;
    
    @Override
	public void Introduce(BxDataContext dataContext, BxScreenListener listener) {
		super.Introduce(dataContext, listener);
	}

	@Override
	public void Prepare (BxDataContext dataContext) 
	{
		this.dataContext = dataContext;
		
		this.dataSourceProvider  = BxDataSourceProviderFactory.CreateDataSourceProvider(this.dataContext);
		this.dataSourceProvider.GetDataSource();
	}
	
	@Override
	public void Delegate(boolean isFirstTime)
	{	
		// Create the main layout view holder.
		// This is the main view with a relative layout that will hold the map view.
		// This view is the only one that is shown on the screen ( packed inside setContentView method call ).
		if (isFirstTime) {
			// Built only on the first call; later calls reuse it, so the background step below can
			// restyle the existing layout.
			this.screenRootLayout = new RelativeLayout(this);
		}
		
		Drawable backgroundDrawable = (Drawable)this.dataContext.Get("bg");
		// Sets the root layout background, check for not null.
		if (backgroundDrawable != null && this.screenRootLayout != null){
			this.screenRootLayout.setBackgroundDrawable(backgroundDrawable);
		}
		
		// first time screen drawing.
		if (isFirstTime) {
			// building the map header view.
	     	this.headerView = BxViewFactory.Util.CreateFromDataAndActivityContext(this.dataContext, this, this, null, BxServiceFactory.GetScreenService()).CreateStyledHeader("header");
	     	if (this.headerView != null) {
	     		// The title is replaced only when a data source exists and its title is non-empty;
	     		// otherwise the header keeps whatever title its style gave it.
	     		if (this.dataSourceProvider != null && this.dataSourceProvider.HasDataSource() && !TextUtils.isEmpty(this.dataSourceProvider.GetDataSource().GetTitle())) {
	     			this.headerView.SetTitle(this.dataSourceProvider.GetDataSource().GetTitle());
	     		}
	     		
	     		int headerHeight = LayoutParams.WRAP_CONTENT;
	     		
	     		Drawable backgtroundDrawable = this.headerView.getBackground();
	     		int headerBgHeight = backgtroundDrawable.getIntrinsicHeight();
	     		// The background's intrinsic height is read as dips and converted to pixels, e.g.
	     		// 44 becomes about 66 on a 1.5-density screen; drawables without an intrinsic size
	     		// report -1, so the header falls back to WRAP_CONTENT.
	     		if (headerBgHeight > 0) {
	     			headerHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(headerBgHeight, true);
	     		}
	     		
			 	LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
			 	this.screenRootLayout.addView(this.headerView, headerLayoutParams);		 	
	     	}
	     		
	     	// create the map view and provide him the maps Google API key.
	     	String apiKey = GetMapsAPIKey();
	     	// A missing key is only logged; the map view is still created with the empty or null
	     	// key.
	     	if ( TextUtils.isEmpty(apiKey) ){
	     		BxLogger.error(LOG_TAG, "Google maps api key not found!"); 
	     	}
			this.mapView = new BxMapView(this,  apiKey);
		
			// set map view options.
			this.mapView.setFocusable(true);
			this.mapView.setFocusableInTouchMode(true);
			this.mapView.setClickable(true);
			this.mapView.setBuiltInZoomControls(true);
		
		 	if ( this.dataSourceProvider != null && this.dataSourceProvider.HasDataSource() ) {
		 		Drawable mapsNormalPinDrawable   = (Drawable) this.dataContext.Get("google.maps.pin.marker.bg");
		 		Drawable mapsHighlightedPinDrawable   = (Drawable) this.dataContext.Get("google.maps.pin.marker.hi.bg");
		 		
		 		Drawable mapPinDrawable = mapsNormalPinDrawable;
		 		if (mapPinDrawable == null &&  BxLogger.IsError()){
		 			BxLogger.error(LOG_TAG, "No default map pin image available.");
		 		}
		 		
		 		if (mapPinDrawable != null){
		 			// Without its own highlight image, a focused pin reuses the normal pin image,
		 			// so the overlay never receives a null highlight drawable from here.
		 			if (mapsHighlightedPinDrawable == null) {
		 				mapsHighlightedPinDrawable = mapPinDrawable;
		 				if ( BxLogger.IsWarn()){
		 					BxLogger.error(LOG_TAG, "No default map pin hightlighted image available. Default pin image will be used.");
		 				}
		 			}
		 			// The overlay reads all pin items from the data source in its constructor, so
		 			// they exist before the map is shown.
		 			this.mapOverlay = new BxMapOverlay(mapPinDrawable, this, this.dataSourceProvider.GetDataSource(), mapsHighlightedPinDrawable);
		 		}
		 		else {
		 			if ( BxLogger.IsError()){
		 				BxLogger.error(LOG_TAG, "The map will be shown but no pin data information will get displayed because 'google.maps.pin.marker.bg' key is not defined in the dataContext.");
		 			}
		 		}
		 	}
		 	
		 	// Pack the map view inside the main layout.
		    LayoutParams mapLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    // With a header the map is laid out below it; without one the map fills the whole root
		    // layout.
		    if (this.headerView != null){
 	 	        mapLayoutParams.addRule(RelativeLayout.BELOW, this.headerView.getId());
		    }
		    this.screenRootLayout.addView(this.mapView, mapLayoutParams);
		    
		    // Save the default map zoom level.
		    if ( defaultZoomLevel == null ) {
		    	// Read right after the first map view is created, before SetZoomLevel changes it,
		    	// so it holds the map's initial zoom.
		    	defaultZoomLevel = this.mapView.getZoomLevel();
		    }

		    // Set the screen content view to the root layout.
		    super.setContentView(this.screenRootLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// When the view is created map center controller becomes available.
		if ( this.mapView != null ){
			final MapController mapController = this.mapView.getController();
		
			// Maps view type selection ( satellite, normal, etc.. )
			SetMapViewType();
		
		    // map view items cleaning 
		    this.mapView.getOverlays().clear();
		    
		    // A new location overlay is made on every call; the overlays were cleared just before,
		    // so the old one and the pin overlay are not added twice.
		    this.myLocationOverlay = new MyLocationOverlay(this, this.mapView);
		    this.myLocationOverlay.enableMyLocation();
		    this.myLocationOverlay.enableCompass();
		    
		    this.mapView.getOverlays().add(this.myLocationOverlay);
		    
		    if (this.mapOverlay != null)        	this.mapView.getOverlays().add(this.mapOverlay);
		    
		    // Try to find our center location.
	    	final GeoPoint center = GetMapCenter();
	    	
	    	// Try to find out our zoom level span.
	    	SetZoomLevel(center);
	    	
	    	// Activate map center to current device location if needed.
	    	Boolean centerUser = (Boolean)this.dataContext.Get("map.center.showuser", Boolean.FALSE);
	    	// myLocationOverlay was assigned just above, so the choice rests on the flag and the
	    	// centre: flag off with a centre animates there after 750 ms, flag on waits for the
	    	// first location fix, and flag off without a centre leaves the map where it is.
	    	if ( (!centerUser || this.myLocationOverlay == null ) && center != null)  {
	    		// Addjust a delay here because of map loading time that we must take into account.
		    	this.mapView.postDelayed(new Runnable() {
					public void run() {
						mapController.animateTo(center);
					}
		    	}, 750);
	        }
	    	else if (centerUser && this.myLocationOverlay != null) {
	    		// Put my location to the center of the map view.
	    		this.myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
				    	// The first fix can still leave no readable location, so the map only
				    	// moves when one is available.
				    	GeoPoint myLocation = myLocationOverlay.getMyLocation();	
						if (myLocation != null){
							mapController.animateTo(myLocation);
						}
				    }
				});
	    	}
		    // Runs after every call's map setup, first or not.
		    super.Delegate(isFirstTime);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Location and compass updates stop while paused; only a later Delegate call, which makes
		// a fresh overlay, turns them back on.
		if (this.myLocationOverlay != null){
	    	this.myLocationOverlay.disableMyLocation();
	    	this.myLocationOverlay.disableCompass();
	    }
	}
	
	
	/**
     * Implement custom maps zoom level span.
     */
    private void SetZoomLevel(final GeoPoint center)
    {
    	// Delay zooming until the map is loaded.
    	this.mapView.postDelayed(new Runnable() {
			// Runs 500 ms after posting, before the 750 ms centring runnable that Delegate posts.
			public void run() {
				MapController mapController = mapView.getController();
				// Starting from the saved default gives each configured zoom the same base level
				// on every call.
				if (defaultZoomLevel != null) {
					mapController.setZoom(defaultZoomLevel);
				}
				
		    	Integer deltaX = (Integer)dataContext.Get("map.delta.x");
		    	Integer deltaY = (Integer)dataContext.Get("map.delta.y");
		    	Integer zoomLevel = (Integer)dataContext.Get("map.zoom");
		    	// Priority is "map.zoom", then the legacy delta pair, then the spans of the pin
		    	// overlay; when none applies, only the default zoom remains.
		    	if (zoomLevel != null)
		    	{	
		    		// Apply and check for borders.
		    		double percent = zoomLevel.intValue() / 100.0;
		    		// "map.zoom" is a percentage of the maximum level: 50 gives 21 × 0.5 = 10.5,
		    		// rounded to 11; 0 gives 0, raised to 1; 150 gives 31.5, rounded to 32, cut to
		    		// 21.
		    		int newZoomValue = (int) Math.round(MAX_MAP_ZOOM_LEVEL * percent);
		    		if (newZoomValue < MIN_MAP_ZOOM_LEVEL){
		    			newZoomValue = MIN_MAP_ZOOM_LEVEL;
		    		}
		    		else if (newZoomValue > MAX_MAP_ZOOM_LEVEL){
		    			newZoomValue = MAX_MAP_ZOOM_LEVEL;
		    		}
		    		mapController.setZoom(newZoomValue);
		    	}
		    	else if (deltaX != null  && deltaY != null) {
		    		// Legacy zoom defined by the "map.delta.x" / "map.delta.y" properties; "map.zoom" is preferred.
		    		if (BxLogger.IsWarn()){
		    			BxLogger.warn(LOG_TAG, "Using legacy zoom funtionality. We should use 'map.zoom' manifest property because this is the most consisted one.");
		    		}
		    		
			        // The delta values go to zoomToSpan unchanged as latitude and longitude spans
			        // in microdegrees.
			        mapController.zoomToSpan(deltaX.intValue(), deltaY.intValue());
			    }
		    	else {
		    		// If there is no manifest map zoom information available then use BxMapOverlay min/max calculation information.
		    		Integer overlayLatE6 = null;
		    		Integer overlayLonE6 = null;
		    		if (mapOverlay != null){
		    			overlayLatE6 = mapOverlay.getLatSpanE6();
		    			overlayLonE6 = mapOverlay.getLonSpanE6();
		    		}
		    		// The spans come from the overlay's populated items; without an overlay the
		    		// default zoom stays in effect.
		    		if ((null != overlayLatE6) && (null != overlayLonE6)){
		    			mapController.zoomToSpan(overlayLatE6, overlayLonE6);
		    		}
		    	}			
			}
    	}, 500);
	}
	
	/**
	 * Set Google maps view type.
	 */
	private void SetMapViewType()
	{
		// Defaults to the standard, non-satellite map. Unknown values also give a non-satellite map.
		Integer mapType = (Integer)this.dataContext.Get("map.type", Integer.valueOf(BxConstants.MAP_TYPE_VALUE_STANDARD));
	    
	    // A "map.type" of STANDARD or any unlisted value gives the plain map; SATELLITE and HYBRID
	    // both switch satellite imagery on.
	    switch (mapType) {
			case BxConstants.MAP_TYPE_VALUE_STANDARD:
				this.mapView.setSatellite(false);
				break;
			case BxConstants.MAP_TYPE_VALUE_SATELLITE:
				this.mapView.setSatellite(true);
	    		break;
	    	case BxConstants.MAP_TYPE_VALUE_HYBRID:
	    		this.mapView.setSatellite(true);
	    		
	    		// TODO: Implement hybrid type.
	    		
	    		break;
	    	default:
	    		this.mapView.setSatellite(false);
	    }
	}

	
	/**
	 * Get the map default center point.
	 */
	private GeoPoint GetMapCenter()
	{
		GeoPoint center = null;
		
		String ltStr = (String)dataContext.Get("map.center.latitude");
		String lgStr  = (String)dataContext.Get("map.center.longitude");
	    
		// Both coordinates are needed; text that does not parse gives null, which falls through to
		// the overlay's centre.
		if (ltStr != null && lgStr != null)
		{
			center = BxMapFactory.GetGeoPoint(ltStr, lgStr);
		}
		
		// The overlay's centre is the middle of the bounds of its pins, so with neither source the
		// result is null and Delegate skips fixed centring.
		if (center == null && this.mapOverlay != null){
			// Get map center based on overlay max/min coordinates.
			center = this.mapOverlay.getCenter();
		}
		
		return center;
	}
	
	/**
	 * Get maps API key.
	 */
	private String GetMapsAPIKey()
	{
		String key = (String) this.dataContext.Get("google.maps.api.key");
		if (key == null) {
			BxLogger.warn(LOG_TAG, "Google maps api key not found in the datacontext!");
			
			// Falls back to the global settings property; the result can still be null when
			// neither source has the key.
			BxPropertyValue keyPropertyValue = this.propertyService.GetPropertyValue("urn:bx:merlin:svc:globalsettings", "google.maps.api.key");
			if (keyPropertyValue != null) {
				key = (String)keyPropertyValue.GetValue();
			}
		}
		return key;
	}
	
	@Override
	public boolean Exit () {
		if (this.dataSourceProvider != null) {
			if (this.dataSourceProvider.HasDataSource()) {
				// The data source is cleaned up before its provider is removed from the factory;
				// nulling the field makes a second Exit skip this block.
				this.dataSourceProvider.GetDataSource().CleanUp();
			}
		
			BxDataSourceProviderFactory.RemoveDataSourceProvider(this.dataSourceProvider.GetProviderId());
			this.dataSourceProvider = null;
		}
		
		return super.Exit();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private static final class BxMapFactory {
		
		public static GeoPoint GetGeoPoint(String location) {
			if (location != null) {
				// Splits on a plain comma and needs exactly two parts: "45.5, -73.6" gives two
				// trimmed parts, "1,2,3" gives null, and "45.5," gives one part (split drops
				// trailing empty strings) and so also null.
				String[] pointsArr = location.split(Matcher.quoteReplacement(","));
				if (pointsArr != null && pointsArr.length == 2) {
					String ltStr = BxCommonUtils.SafeTrimString(pointsArr[0]);
					String lgStr = BxCommonUtils.SafeTrimString(pointsArr[1]);
					return GetGeoPoint(ltStr, lgStr);
				}
			}
			
			return null;
		}
		
		/**
		 * Any coordinate that throws NumberFormatException yields null after a warning, so the pin
		 * or centre is skipped.
		 */
		private static GeoPoint GetGeoPoint(String ltStr, String lgStr) {
			int lt;
			int lg;

			try {
				lt = ParseLocationString(ltStr);
				lg = ParseLocationString(lgStr);
			} catch (NumberFormatException e) {
				BxLogger.warn(LOG_TAG, "Could not create map geo point for data: "+ltStr+" , "+lgStr);
				return null;
			}

			return new GeoPoint(lt, lg);
		}
	
		public static int ParseLocationString(String localtion){
			double point = Double.parseDouble(localtion);
			// Degrees become integer microdegrees, truncated toward zero: "45.5" gives 45500000.
			return (int)(point * 1E6);
		}
	}
	
	/**
	 * Carries the RSS item behind each pin so a tap can open the item's dialog.
	 */
	private class BxOverlayItem extends OverlayItem {
		private final BxRssItem rssItem;
		private final BxMapOverlay mapOverlay;
		
		public BxOverlayItem(GeoPoint point, BxRssItem rssItem, BxMapOverlay mapOverlay) {
			super(point, rssItem.GetTitle(), rssItem.GetDescription());
			this.mapOverlay  = mapOverlay;
			this.rssItem = rssItem;
			
			// Runs in the constructor, so each item's own marker, if any, is set before the
			// overlay is populated.
			this.UpdateMarker();
		}
		
		/**
		 * The state bitset passed in only reaches the superclass; the drawn state is chosen by
		 * whether this item holds the overlay's focus.
		 */
		@Override
		public Drawable getMarker(int  stateBitset){
		    Drawable markerDrawable = super.getMarker(stateBitset);
		    // Items without their own marker use the overlay defaults: the highlighted pin when
		    // focused, else the normal pin.
		    if (markerDrawable == null) {
		     if (this.equals(mapOverlay.getFocus())) {
		      markerDrawable = mapOverlay.defaultHiDrawbale;
		     }
		     if (markerDrawable == null) {
		         markerDrawable = mapOverlay.defaultMarker;
		     }
		    }
		     
		    // A focused item's drawable gets state 4 and then state_focused; any other item is
		    // reset with state 0.
		    if (markerDrawable != null) {
		     if (this.equals(mapOverlay.getFocus())) {
		      OverlayItem.setState(markerDrawable, 4);
		      markerDrawable.setState(new int[] { android.R.attr.state_focused });
		     }
		     else {
		      OverlayItem.setState(markerDrawable, 0);
		     }
		    }
		    
		    return markerDrawable;
		  }
		
		private void UpdateMarker() {
			String normalUrl = GetCellNormalImageUrl();
    		String hiUrl     = GetCellHighlightImageUrl();
    		// Without a thumbnail URL the marker stays unset and getMarker uses the overlay
    		// defaults; a URL that resolves to no image sets a null marker, with the same result.
    		if (normalUrl != null) {
    			Drawable normalDrawable = (Drawable)resourceService.GetLocalResource(normalUrl, "image");
    			Drawable hiDrawable = (Drawable)resourceService.GetLocalResource(hiUrl, "image");
    			
    			StateListDrawable stateListDrawable = null;
    			if (normalDrawable != null) {
	    			stateListDrawable = new StateListDrawable();
	    			stateListDrawable.addState(new int[] { }, normalDrawable);    			
					// A missing highlighted image falls back to the normal one, so selected and
					// pressed states always have a drawable.
					if (hiDrawable == null) {
						hiDrawable = normalDrawable;
					}
					stateListDrawable.addState(new int[] { android.R.attr.state_selected }, hiDrawable);
					stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, hiDrawable);
    			}
    			
    			this.setMarker(stateListDrawable);
    		}
		}
		
		public BxRssItem GetRssItem() {
			return this.rssItem;
		}
		
		private String GetCellNormalImageUrl() {			
			String imageUrl = null;			
			BxRssItem.BxRssMediaItem thumbnail = this.rssItem.GetThumbnail();
			if (thumbnail != null) {
				imageUrl = thumbnail.GetUrl();
			}
			
			return imageUrl;
		}

		private String GetCellHighlightImageUrl() {
			String imageHiUrl = null;				
			// Only clickable media thumbnails carry a selected-image URL; other thumbnails give
			// null.
			if (this.rssItem.GetThumbnail() instanceof BxRssItem.BxRssClickableMediaItem) {
				BxRssItem.BxRssClickableMediaItem thumbnail = (BxRssItem.BxRssClickableMediaItem)this.rssItem.GetThumbnail();
				if (thumbnail != null) {
					imageHiUrl = thumbnail.GetSelectedUrl();
				}
			}
			
			return imageHiUrl;
		}
	}
	
	/**
	 * Owns one dialog that every pin tap reuses; show swaps in the tapped item.
	 */
	private class MapPinAction {
		private final AlertDialog infoDialog;
		private final DialogInterface.OnClickListener positiveListener;
		private BxRssItem rssItem;
		
		protected MapPinAction() {
			Activity activityContext;
			// When the screen runs as a child of an ActivityGroup, the dialog is built on the
			// group activity instead of this one.
			if(getParent() instanceof ActivityGroup) {
				activityContext = getParent();
			}
			else {
				activityContext = BxMapScreen.this;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			
			// Made once; it reads the rssItem field when clicked, so it acts on the item most
			// recently passed to show.
			this.positiveListener =  new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					if (rssItem != null) {
						String actionLink = rssItem.GetLink();
						if (actionLink != null) {
			    			Bundle screenDataSet = new Bundle();
			    			String actionCommand = actionLink;
			    			// A valid URL is turned into a context-dependent GET URL and sent as
			    			// the "next" command with the URL in the bundle.
			    			if (BxUrlUtils.IsValidURL(actionLink)) {
			    				BxDownloadService downloadService = BxServiceFactory.GetDownloadService();
			    				actionLink = downloadService.BuildUrlContextDependant(actionLink, null, "GET", dataContext);
			    				actionCommand = "next";
			    				screenDataSet.putString("URL", actionLink);
			    			}
			    			else {
			    				BxLogger.debug(LOG_TAG, "Not valid URL set as an action URL for a cell: "+actionLink);
			    				
			    				// Any other link, e.g. "urn:..." text, is used unchanged as the
			    				// command; non-"urn:" text only adds a warning.
			    				if (!actionLink.toLowerCase(Locale.getDefault()).startsWith("urn:")) {
				    				BxLogger.warn(LOG_TAG, "actionLink '"+ actionLink +"' is not a valid URL and does not start with dalbetia cuctom command prefix 'urn:'. Anyway the data will be used as a custom command action.");
				    			}
			    			}
			    			
							// Leave ends this screen with the command and bundle built above.
							BxScreenResult result = new BxScreenResult(actionCommand, screenDataSet);
							Leave(result);
						}
					}
				}
			};
			
			// "Close" has no listener, so it only dismisses the dialog.
			builder.setNegativeButton("Close", null);
			builder.setCancelable(true);
			
			this.infoDialog = builder.create();
		}
		
		public void show(BxRssItem rssItem) {
			this.rssItem = rssItem;
			if (this.rssItem != null) {
				this.infoDialog.setTitle(this.rssItem.GetTitle());
				
				// getButton returns null until the dialog has been created. Once created, the
				// dialog keeps its button view: it takes the label here and the listener from
				// setButton, and later shows only toggle its visibility.
				Button positiveButton = this.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// getButton returns null until the dialog has been shown once, so the label and
				// visibility are set on the button only when it exists.
				if (this.rssItem.GetLink() != null) { 					
					// Set more actions here if needed ( Android dialogs have maximum 3 options. )
					this.infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View", this.positiveListener);
					if (positiveButton != null) {
						positiveButton.setText("View");
						positiveButton.setVisibility(View.VISIBLE);
					}
				}
				else if (positiveButton != null) {
					positiveButton.setVisibility(View.GONE);
				}
				
				this.infoDialog.show();
			}
		}
	}
	
	/**
	 * Keeps the pins in a list the superclass reads through size and createItem; it also owns the
	 * fallback drawables and the dialog action.
	 */
	private class BxMapOverlay extends ItemizedOverlay<BxOverlayItem> {
		private final List<BxOverlayItem> items = new LinkedList<BxOverlayItem>();
		
		private final Context context;
		private final Drawable defaultMarker;
		private final Drawable defaultHiDrawbale;
		private MapPinAction pinAction;
		
		public BxMapOverlay(Drawable defaultMarker, Context context, BxDataSource<BxRssItem> dataSource, Drawable hiDrawable) {
			// boundCenterBottom sets the drawable bounds so the bottom centre of the pin image
			// sits on the geo point.
			super(boundCenterBottom(defaultMarker));
			
			// The stored defaults get the same bounds, so the drawables getMarker falls back to
			// line up with the pins.
			this.defaultMarker = boundCenterBottom(defaultMarker);
			this.defaultHiDrawbale = boundCenterBottom(hiDrawable);
			this.context = context;
			
			this.setDrawFocusedItem(true);
			this.AddOverlayItems(dataSource);
		}
		
		public void AddOverlayItems(BxDataSource<BxRssItem> dataSource) {
			if (dataSource == null) {
				String msgStr = "Map pins data collectiong must not be null.";
				BxLogger.warn(LOG_TAG, msgStr);
				throw new IllegalArgumentException(msgStr);
			}
			
			// Clears before reading, so calling it again replaces the pins; items whose guid does
			// not parse to a point are skipped.
			this.items.clear();
			for (BxRssItem bxRssItem : dataSource) {
				GeoPoint point = BxMapFactory.GetGeoPoint(bxRssItem.GetGuid());
				if (point != null) {
					this.AddOverlayItem(new BxOverlayItem(point, bxRssItem, this));
				}
			}
		}
		
		private boolean AddOverlayItem(BxOverlayItem item) {
			boolean result = this.items.add(item);
			// populate runs after every add so the superclass's item cache matches the list before
			// the map draws or hit-tests it.
			this.populate();
			
			// The dialog action is created with the first pin, so an overlay with no pins never
			// builds one.
			if (result && this.pinAction == null){
				this.pinAction = new MapPinAction();
			}
			
			return result;
		}
		
		@Override
		protected BxOverlayItem createItem(int i) {
			return this.items.get(i);
		}

		@Override
		public int size() {
			return this.items.size();
		}
		
		@Override
		protected boolean onTap(int index) {
			super.onTap(index);
			BxOverlayItem currOveraly = getItem(index);
			
			// Focusing the tapped item makes getMarker draw it with the highlighted, focused
			// drawable.
			setFocus(currOveraly);
			
			BxRssItem rssItem = currOveraly.GetRssItem();
			if (rssItem == null) {
				return false;
			}
			
			// The action exists because a tapped pin means at least one item was added.
			this.pinAction.show(rssItem);
			
			return true;
		}
	}
}
