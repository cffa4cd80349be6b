/*
 * Declares one call that returns a snapshot of the device's location.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.BxLocation;

public interface BxLocationService
{    
    BxLocation GetLocation();
}
