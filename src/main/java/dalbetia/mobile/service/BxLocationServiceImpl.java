/*
 * Keeps the most recent location reading and builds location snapshots that also carry mobile
 * network codes. InitService chooses a provider, seeds the fields from its last known location,
 * and, when the application enables location, registers a listener on the main looper. Each
 * listener callback overwrites the shared fields. GetLocation copies latitude and longitude only
 * when updates were registered, and adds country and network codes parsed from the network
 * operator string. The fields are written on the main looper thread and read by GetLocation
 * callers without locking.
 */
package dalbetia.mobile.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.model.BxLocation;
import dalbetia.mobile.util.BxLogger;

import java.util.List;

class BxLocationServiceImpl extends BxBaseService implements BxLocationService
{
    private static final String LOG_TAG = "BxLocationService";
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;
    /**
     * GPS is the default provider and the one CurrentLocation looks for first.
     */
    private static final String PREFERRED_LOCATION_PROVIDER_NAME = LocationManager.GPS_PROVIDER;
    /**
     * Replaced by CurrentLocation with the provider actually chosen, before updates are requested.
     */
    private String locationProviderName = PREFERRED_LOCATION_PROVIDER_NAME;
    /**
     * Passed as the minimum time between updates.
     */
    private int interval = BxConstants.DEFAULT_LOCATION_UPDATE_PERIOD;
    private volatile LocationListener locationListener;
    private double heading;
    private double altitude;
    private String satCountStr;
    private float accuracy;
    private double longitude;
    private double latitude;
    private double speed;
    private static final String SATELLITES = "satellites";
    /**
     * Set only after updates were registered; GetLocation uses it to decide whether to include
     * coordinates.
     */
    private boolean isLocationServiceAvailable = false;

    @Override
    void InitService()
    {
        if (!IsInitialized())
        {
            telephonyManager = (TelephonyManager) BxApplication.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);
            locationManager = (LocationManager) BxApplication.GetInstance().getSystemService(Context.LOCATION_SERVICE);
            // Fixes are followed only when the application turns location on and a provider is
            // there; without the location permission the snapshot stays without coordinates.
            try
            {
                // Short-circuit order matters: CurrentLocation, which picks the provider and seeds
                // the fields, runs only when the application enabled location, with false as the
                // default.
                if (BxApplicationContext.GetInstance().Get("location_service_enabled", Boolean.FALSE) && CurrentLocation())
                {
                    // A minimum distance of 0 means only the time interval limits updates. The
                    // main looper delivers callbacks on the main thread whichever thread runs
                    // InitService.
                    locationManager.requestLocationUpdates(locationProviderName, interval, 0, GetLocationListener(), Looper.getMainLooper());
                    // Set only after the request returns; a SecurityException thrown by it skips
                    // this and leaves coordinates out of every snapshot.
                    isLocationServiceAvailable = true;
                }
            }
            catch (SecurityException e)
            {
                BxLogger.warn(LOG_TAG, "No permission to get the location.", e);
            }
            super.InitService();
        }
    }

    @Override
    public BxLocation GetLocation()
    {
        BxLogger.debug(LOG_TAG, "Getting location...");
        // A fresh object on every call; latitude and longitude keep the BxLocation defaults when
        // location is unavailable.
        BxLocation location = new BxLocation();
        if (isLocationServiceAvailable)
        {
            location.SetLatitude(this.GetLatitude());
            location.SetLongitude(this.GetLongitude());
        }
        
        final String mccMncTuple = telephonyManager.getNetworkOperator();
        // The operator string is a three-digit country code followed by the network code. The
        // length must exceed 3 so the network part is not empty: "310260" gives 310 and 260.
        if (mccMncTuple != null && mccMncTuple.length() > 3)
        {
            // Both codes start at 0, so a failed parse still sets them. For "310ab" the country
            // code 310 is kept and the network code stays 0.
            int mcc=0, mnc=0;
        
            try
            {
                mcc = Integer.valueOf(mccMncTuple.substring(0, 3));
                mnc = Integer.valueOf(mccMncTuple.substring(3));
            }
            catch (NumberFormatException e)
            {
                BxLogger.warn(LOG_TAG, "Could not extract MCC and MNC from MCCMNC tuple: " + mccMncTuple, e);
            }

            location.SetMobileCountryCode(mcc);
            location.SetMobileNetworkCode(mnc);            
        }

        BxLogger.debug(LOG_TAG, "Received location: " + location);
        return location;
    }
    
    private boolean CurrentLocation()
    {
        boolean retval = true;

        // Asks only for enabled providers, so a disabled GPS is not chosen.
        final List<String> providers = locationManager.getProviders(true);
         
        if (providers != null && providers.size() > 0)
        {
            boolean isPreferredProviderAvailable = false;
            
            for (final String currProvider : providers)
            {
                // The match ignores case, but the provider's own spelling is stored for later
                // calls.
                if (PREFERRED_LOCATION_PROVIDER_NAME.equalsIgnoreCase(currProvider))
                {
                    this.locationProviderName = currProvider;
                    isPreferredProviderAvailable = true;
                    break;
                }
            }
            
            if (!isPreferredProviderAvailable)
            {
                // Without GPS, the first enabled provider in list order is used.
                this.locationProviderName = providers.get(0);
                BxLogger.info(LOG_TAG, String.format("Preferred location provider '%s' not available. Using first detected location provider: %s", 
                                            PREFERRED_LOCATION_PROVIDER_NAME, this.locationProviderName));
            }

            // The last known location may be null; UpdateLocationData ignores null, so the fields
            // keep their earlier values, zero on first use.
            this.UpdateLocationData(this.locationManager.getLastKnownLocation(this.locationProviderName));

            final LocationProvider locationProvider = this.locationManager.getProvider(this.locationProviderName);
            // True is returned only when the chosen provider object can be obtained; otherwise no
            // updates are requested.
            if (locationProvider == null)
            {
                retval = false;
                BxLogger.warn(LOG_TAG, "Could not get location provider: " + this.locationProviderName + ". No location service is running.");
            }
            
            return retval;            
        }
        else
        {
            BxLogger.warn(LOG_TAG, "No location providers available on the system. Cannot start location resolving procedure...");
        }
        
        // Reached when the provider list is null or empty.
        return false;
    }

    /**
     * The listener is created once, under a double-checked lock on this object, and reused, so
     * repeated registrations share one instance.
     */
    private LocationListener GetLocationListener()
    {
        if (this.locationListener == null)
        {
            synchronized (this)
            {
                if (this.locationListener == null)
                {
                    this.locationListener = 
                    new LocationListener()
                    {
                        @Override
                        public void onLocationChanged(final Location location)
                        {
                            // Each new reading overwrites all stored fields.
                            UpdateLocationData(location);
                        }

                        @Override
                        public void onProviderDisabled(final String provider)
                        {
                        }

                        @Override
                        public void onProviderEnabled(final String provider)
                        {
                        }

                        @Override
                        public void onStatusChanged(final String provider, final int status,
                                final Bundle extras)
                        {
                        }
                    };
                }
            }
        }
            
        return this.locationListener;
    }
    
    private void UpdateLocationData(final Location location)
    {
        if (location != null)
        {
            BxLogger.debug(LOG_TAG, "Updating current location...");
            this.SetHeading(location.getBearing());
            this.SetLongitude(location.getLongitude());
            this.SetLatitude(location.getLatitude());
            this.SetAltitude(location.getAltitude());
            this.SetSpeed(location.getSpeed());
            // Extras are optional. When the bundle is absent, the previous satellite count stays;
            // when the bundle lacks the key, the count is set to null.
            Bundle locatoinExtras = location.getExtras();
            if (locatoinExtras != null)
            {
                // Providers give the count as a number.
                Object satCount = locatoinExtras.get(SATELLITES);
                // The count is stored as text whatever its stored type: a count of 7 becomes "7".
                this.SetSatCount(satCount != null ? String.valueOf(satCount) : null);
            }
            this.SetAccuracy(location.getAccuracy());
        }
    }

    /**
     * @return the heading
     */
    private double GetHeading()
    {
        return heading;
    }

    /**
     * @param heading
     *            the heading to set
     */
    private void SetHeading(final double heading)
    {
        this.heading = heading;
    }

    /**
     * @return the altitude
     */
    private double GetAltitude()
    {
        return altitude;
    }

    /**
     * @param altitude
     *            the altitude to set
     */
    private void SetAltitude(final double altitude)
    {
        this.altitude = altitude;
    }

    /**
     * @return the satCount
     */
    private String GetSatCount()
    {
        return this.satCountStr;
    }

    /**
     * @param satCountStr
     *            the satCount to set
     */
    private void SetSatCount(final String satCountStr)
    {
        this.satCountStr = satCountStr;
    }

    /**
     * @return the accuracy
     */
    private float GetAccuracy()
    {
        return accuracy;
    }

    /**
     * @param accuracy
     *            the accuracy to set
     */
    private void SetAccuracy(final float accuracy)
    {
        this.accuracy = accuracy;
    }

    /**
     * @return the latitude
     */
    private double GetLatitude()
    {
        return latitude;
    }

    /**
     * @param latitude
     *            the latitude to set
     */
    private void SetLatitude(final double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    private double GetLongitude()
    {
        return longitude;
    }

    /**
     * @param longitude
     *            the longitude to set
     */
    private void SetLongitude(final double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * @return the speed
     */
    private double GetSpeed()
    {
        return speed;
    }

    /**
     * @param speed
     *            the speed to set
     */
    private void SetSpeed(final double speed)
    {
        this.speed = speed;
    }
    
}
