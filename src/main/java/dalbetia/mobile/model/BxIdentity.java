/*
 * Holds identifiers and descriptive strings for the current device in a serializable bean of eight
 * string fields, each set and read through a plain getter and setter pair. Equality and hashing
 * compare all eight fields by value and treat two nulls as equal, so two separately filled
 * instances that describe the same device match. The string form shows the field values only while
 * debug logging is on.
 */
package dalbetia.mobile.model;

import dalbetia.mobile.util.BxLogger;

/**
 * Class containing all the identity info about current device.
 *
 */
public class BxIdentity implements BxPersistAware {

	private static final long serialVersionUID = -5253207808315896839L;

	/**
	 * Every field starts as null, and the setters accept null; nothing checks the format or length
	 * of a value.
	 */
	private String deviceID;
	private String deviceName;
	private String deviceModel;
	private String deviceModelName;
	private String deviceRevision;
	private String deviceIMEI;
	private String MSISDN;
	private String deviceMajorOSRevision;

	public String GetDeviceID() {
		return deviceID;
	}

	public void SetDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String GetDeviceName() {
		return deviceName;
	}

	public void SetDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String GetDeviceModel() {
		return deviceModel;
	}

	public void SetDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String GetDeviceModelName() {
		return deviceModelName;
	}

	public void SetDeviceModelName(String deviceModelName) {
		this.deviceModelName = deviceModelName;
	}

	public String GetDeviceRevision() {
		return deviceRevision;
	}

	public void SetDeviceRevision(String deviceRevision) {
		this.deviceRevision = deviceRevision;
	}

	public String GetDeviceIMEI() {
		return deviceIMEI;
	}

	public void SetDeviceIMEI(String deviceIMEI) {
		this.deviceIMEI = deviceIMEI;
	}

	public String GetMSISDN() {
		return MSISDN;
	}

	public void SetMSISDN(String MSISDN) {
		this.MSISDN = MSISDN;
	}

	public String GetDeviceMajorOSRevision()
	{
		return this.deviceMajorOSRevision;
	}
	
	public void SetDeviceMajorOSRevision(String revision)
	{
		this.deviceMajorOSRevision = revision;
	}
	
	
	/**
	 * Folds in the same eight fields that equals compares, so equal instances always hash alike,
	 * and a null field adds zero. With every field null the result is 31 to the eighth power
	 * wrapped to int, which is -1807454463. Changing any field after the instance is stored in a
	 * hash-based collection changes this value.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((MSISDN == null) ? 0 : MSISDN.hashCode());
		result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
		result = prime * result + ((deviceIMEI == null) ? 0 : deviceIMEI.hashCode());
		result = prime * result
				+ ((deviceMajorOSRevision == null) ? 0 : deviceMajorOSRevision.hashCode());
		result = prime * result + ((deviceModel == null) ? 0 : deviceModel.hashCode());
		result = prime * result + ((deviceModelName == null) ? 0 : deviceModelName.hashCode());
		result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
		result = prime * result + ((deviceRevision == null) ? 0 : deviceRevision.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes instead of using instanceof, so an instance of a subclass
		// never equals a plain BxIdentity.
		if (getClass() != obj.getClass())
			return false;
		BxIdentity other = (BxIdentity) obj;
		// Each pair of fields matches when both are null or both hold equal strings; the first
		// mismatch returns false.
		if (MSISDN == null) {
			if (other.MSISDN != null)
				return false;
		} else if (!MSISDN.equals(other.MSISDN))
			return false;
		if (deviceID == null) {
			if (other.deviceID != null)
				return false;
		} else if (!deviceID.equals(other.deviceID))
			return false;
		if (deviceIMEI == null) {
			if (other.deviceIMEI != null)
				return false;
		} else if (!deviceIMEI.equals(other.deviceIMEI))
			return false;
		if (deviceMajorOSRevision == null) {
			if (other.deviceMajorOSRevision != null)
				return false;
		} else if (!deviceMajorOSRevision.equals(other.deviceMajorOSRevision))
			return false;
		if (deviceModel == null) {
			if (other.deviceModel != null)
				return false;
		} else if (!deviceModel.equals(other.deviceModel))
			return false;
		if (deviceModelName == null) {
			if (other.deviceModelName != null)
				return false;
		} else if (!deviceModelName.equals(other.deviceModelName))
			return false;
		if (deviceName == null) {
			if (other.deviceName != null)
				return false;
		} else if (!deviceName.equals(other.deviceName))
			return false;
		if (deviceRevision == null) {
			if (other.deviceRevision != null)
				return false;
		} else if (!deviceRevision.equals(other.deviceRevision))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Outside debug mode this returns Object's default class-name-and-hash form, so the field
		// values do not appear in the result.
		if(BxLogger.IsDebug()){
			return "BxIdentity [deviceID=" + deviceID + ", deviceName=" + deviceName
					+ ", deviceModel=" + deviceModel + ", deviceModelName=" + deviceModelName
					+ ", deviceRevistion=" + deviceRevision + ", deviceMajorOSRevision="
					+ deviceMajorOSRevision + ", deviceIMEI=" + deviceIMEI + ", MSISDN=" + MSISDN
					+ "]";
		}
		else
		{
			return super.toString();
		}

	}

}
