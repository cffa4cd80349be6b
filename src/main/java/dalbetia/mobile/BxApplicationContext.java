/*
 * Holds app-wide key/value state in one Bundle behind a lazily created singleton, with typed put
 * methods, an unchecked generic get and a flag that decides whether boot checks for a new version.
 * The constructor reads a string resource through BxApplication, so the context must not be
 * requested before the application instance exists.
 */
package dalbetia.mobile;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

public final class BxApplicationContext {

	private static volatile BxApplicationContext	instance	= null;

	private final Bundle	data;

	/**
	 * @return the data
	 */
	public Bundle GetData() {
		return data;
	}

	private BxApplicationContext() {
		this.data = new Bundle();
		
		BxApplication bxApplication = BxApplication.GetInstance();
		String internalSkipVersionCheckStr = bxApplication.getString(R.string.skipNewVersionCheck);
		// The flag is stored only when the resource is non-empty; parseBoolean gives true only for
		// "true" in any letter case, so a value such as "yes" stores false.
		if (!TextUtils.isEmpty(internalSkipVersionCheckStr)) {
			boolean skipVersionCheck = Boolean.parseBoolean(internalSkipVersionCheckStr.trim());
			this.PutBoolean("boot:skip_new_version_check", skipVersionCheck);
		}
	}

	public static BxApplicationContext GetInstance() {
		// Double-checked locking; the volatile field makes the fully built instance visible to
		// other threads.
		if (BxApplicationContext.instance == null) {
			synchronized (BxApplicationContext.class) {
				if (BxApplicationContext.instance == null) {
					BxApplicationContext.instance = new BxApplicationContext();
				}
			}
		}

		return BxApplicationContext.instance;
	}

	/**
	 * The cast is unchecked; asking for the wrong T fails with ClassCastException at the caller.
	 */
	public <T> T Get(String key) {
		return (T) this.data.get(key);
	}

	public <T> T Get(String key, T defaultValue) {
		T value = (T) this.data.get(key);
		// A key stored with a null value also yields the default.
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	public void PutBoolean(String key, boolean value) {
		this.data.putBoolean(key, value);
	}

	public void PutInt(String key, int value) {
		this.data.putInt(key, value);
	}

	public void PutLong(String key, long value) {
		this.data.putLong(key, value);
	}

	public void PutFloat(String key, float value) {
		this.data.putFloat(key, value);
	}

	public void PutDouble(String key, double value) {
		this.data.putDouble(key, value);
	}

	public String GetString(String key) {
		return this.data.getString(key);
	}

	public void PutString(String key, String value) {
		this.data.putString(key, value);
	}

	public void PutSerializable(String key, Serializable value) {
		this.data.putSerializable(key, value);
	}

	/**
	 * The check is skipped only when the "skipNewVersionCheck" string resource is set to true.
	 * @return TRUE or FALSE.
	 */
	public boolean CheckForNewVersion() {
		// When no flag is stored, the FALSE default makes this return true.
		return !Boolean.TRUE.equals(this.Get("boot:skip_new_version_check", Boolean.FALSE));
	}
}
