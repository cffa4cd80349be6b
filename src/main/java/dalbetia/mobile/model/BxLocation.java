/*
 * Holds a geographic position as latitude and longitude, together with integer mobile country and
 * network codes, in a serializable bean whose fields stay zero until set.
 */
package dalbetia.mobile.model;

import dalbetia.mobile.util.BxLogger;

public class BxLocation implements BxPersistAware {

	private static final long serialVersionUID = -8521331276268851412L;

	private double latitude;
	private double longitude;
	private int mobileCountryCode;
	private int mobileNetworkCode;

	public double GetLatitude() {
		return latitude;
	}

	public void SetLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double GetLongitude() {
		return longitude;
	}

	public void SetLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int GetMobileCountryCode() {
		return mobileCountryCode;
	}

	public void SetMobileCountryCode(int mobileCountryCode) {
		this.mobileCountryCode = mobileCountryCode;
	}

	public int GetMobileNetworkCode() {
		return mobileNetworkCode;
	}

	public void SetMobileNetworkCode(int mobileNetworkCode) {
		this.mobileNetworkCode = mobileNetworkCode;
	}

	@Override
	public String toString() {
		// Field values appear only in debug mode; otherwise Object's default form is returned.
		// Equality is inherited from Object, so two locations with the same values are not equal.
		if(BxLogger.IsDebug())
		{
			return "Location: latitude=" + latitude + ";" + " longitude=" + longitude + ";"
					+ " MCC=" + mobileCountryCode + ";" + " MNC=" + mobileNetworkCode
					+ ";";
		}
		else
		{
			return super.toString();
		}

	}

}
